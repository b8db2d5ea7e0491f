/*
 * Runs the FiberGen command line over a table of jobs and checks the result flag, the errors
 * collected in a RecordingBuildContext, the exact set of files written, and optionally one file's
 * text. It then drives the fibergen Ant task twice into one output directory and checks the
 * combined files, and that errors surface as BuildException. Each run gets a fresh JUnit temp
 * directory, and written() compares what ends up under com/example/shop.
 */
package fiber.gen.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fiber.core.impl.RecordingBuildContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * FiberGen's jobs and errors as the command line runs them on the README's example model, and the
 * fibergen Ant task with its attributes. The sap rows need the stand-ins of stubs/ on the class path.
 */
class FiberGenTest {

	/**
	 * The leading space lets rows append it straight after a switch, so "-gen java" + MODEL splits
	 * into the tokens -gen, java, examples/model.fml.
	 */
	static final String MODEL = " examples/model.fml";
	static final String JAVA = "Cart.java Customer.java Purchase.java PurchaseLine.java service/ShopService.java service/ShopServiceBase.java";
	static final String VALUE_OBJECTS = "Address Cart Customer Purchase PurchaseLine PurchaseSummary";

	/** The ActionScript pair (T.as and _Super_T.as) of each name. */
	static String as(String names) {
		// For example, "Cart Customer" becomes "Cart.as _Super_Cart.as Customer.as
		// _Super_Customer.as".
		return Arrays.stream(names.split(" ")).map(n -> n + ".as _Super_" + n + ".as").collect(Collectors.joining(" "));
	}

	/** Rows: arguments (after -o out), result, files written under com/example/shop, file and text it holds, error. */
	static Stream<Arguments> jobs() {
		// Rows with an error expect no files, except the last: Customer.java is still written
		// although Nobody fails and run returns false.
		return Stream.of(
			Arguments.of("-v -gen java" + MODEL, true, JAVA, null, null, null),
			Arguments.of("-gen as" + MODEL, true, as(VALUE_OBJECTS + " ShopService"), "Customer.as", "alias=\">Customer\"", null),
			Arguments.of("-gen gravity" + MODEL, true, as(VALUE_OBJECTS + " ShopService"), "Customer.as", "alias=\"com.example.shop.Customer\"", null),
			Arguments.of("-gen sap" + MODEL, true, JAVA, null, null, null),
			Arguments.of("-gen sap -e Customer -s ShopService" + MODEL, true, "Customer.java service/ShopService.java service/ShopServiceBase.java", null, null, null),
			Arguments.of("-gen fiber.gen.as.vo.ASValueObjectGenerator" + MODEL, true, as(VALUE_OBJECTS), null, null, null),
			Arguments.of("-gen java -e Customer -t examples/templates" + MODEL, true, "Customer.java", "Customer.java",
				"// Customer.java, generated from the model Shop by examples/templates/JavaBean.ftl\npackage com.example.shop;", null),
			Arguments.of("-gen java.lang.String" + MODEL, false, "", null, null, "The class java.lang.String implements neither"),
			Arguments.of("-gen java nowhere.fml", false, "", null, null, "Unable to find the model file nowhere.fml"),
			Arguments.of("-gen java -x" + MODEL, false, "", null, null, "unknown switch: -x"),
			Arguments.of("-gen java -e Nobody -e Customer" + MODEL, false, "Customer.java", null, null, "Cannot find the entity Nobody"));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("jobs")
	void fiberGenRunsEachJobAndReportsEachError(String args, boolean ok, String files, String file, String text, String error,
			@TempDir Path out) throws IOException {
		// The output switch always comes first, and the row's arguments follow in their order
		// after splitting on single spaces.
		List<String> argv = new ArrayList<String>(List.of("-o", out.toString()));
		argv.addAll(List.of(args.split(" ")));
		FiberGen fiberGen = new FiberGen();
		RecordingBuildContext context = new RecordingBuildContext();
		fiberGen.setBuildContext(context);

		// The collected errors serve as the failure message, so a wrong result shows what was
		// reported.
		assertEquals(ok, fiberGen.run(argv.toArray(new String[0])), context.errors.toString());
		if (error == null) {
			// A successful row must report no errors at all, even with -v.
			assertEquals(List.of(), context.errors);
		} else {
			// Only a fragment of the message is matched, so rows can leave out model paths and
			// trailing text.
			assertTrue(context.errors.toString().contains(error), context.errors.toString());
		}
		// The empty-string guard matters because "".split(" ") yields one empty token, which would
		// expect a file named "". Set.of throws on duplicate names, so a row must list each file
		// once.
		assertEquals(new TreeSet<String>(files.isEmpty() ? Set.of() : Set.of(files.split(" "))), written(out));
		if (file != null) {
			// The file is resolved under com/example/shop, like the names in the files column.
			String written = Files.readString(out.resolve("com/example/shop").resolve(file));
			assertTrue(written.contains(text), written);
		}
	}

	@Test
	void antTaskRunsWithItsAttributesAndAnErrorFailsTheBuild(@TempDir Path out) throws IOException {
		// The entity list is comma and space separated, and only those two entities become Java
		// files.
		FiberGenTask java = task(out, "java", "examples/model.fml");
		java.setEntities("Customer, Purchase");
		java.setTemplateDir("examples/templates");
		java.setVerbose(true);
		java.execute();
		// Both tasks write into the same directory, so the assertion below checks the union: the
		// Java beans plus only the chosen view and service in ActionScript.
		FiberGenTask as = task(out, "as", "examples/model.fml");
		as.setViews("PurchaseSummary");
		as.setServices("ShopService");
		as.execute();
		assertEquals(new TreeSet<String>(Set.of("Customer.java", "Purchase.java", "PurchaseSummary.as", "_Super_PurchaseSummary.as",
			"ShopService.as", "_Super_ShopService.as")), written(out));
		// The header shows that the bean came from examples/templates rather than the default
		// template.
		assertTrue(Files.readString(out.resolve("com/example/shop/Purchase.java")).startsWith("// Purchase.java, generated"));

		FiberGenTask unknown = task(out, "java", "examples/model.fml");
		unknown.setEntities("Nobody");
		// The task's message is compared exactly, including the ERROR prefix and the model path.
		assertEquals("ERROR : Cannot find the entity Nobody in the model examples/model.fml",
			assertThrows(BuildException.class, unknown::execute).getMessage());
		// A failure the generator reports to its own context, not to the task's, fails the build too.
		FiberGenTask invalid = task(out, "as", "src/test/resources/as-keyword.fml");
		assertThrows(BuildException.class, invalid::execute);
	}

	private static FiberGenTask task(Path out, String generator, String model) {
		FiberGenTask task = new FiberGenTask();
		task.setModel(model);
		task.setOutputDir(out.toString());
		task.setGenerator(generator);
		return task;
	}

	/** The files under out/com/example/shop, relative to it. */
	private static Set<String> written(Path out) throws IOException {
		Path dir = out.resolve("com/example/shop");
		if (!Files.isDirectory(dir)) {
			return new TreeSet<String>();
		}
		try (Stream<Path> files = Files.walk(dir)) {
			// Paths are made relative to com/example/shop, so nested files appear as
			// service/ShopService.java.
			return files.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString()).collect(Collectors.toCollection(TreeSet::new));
		}
	}
}
