/*
 * Builds the plug-in jar from compiled classes, starts an Xvfb on a free display and runs the
 * example launcher in a child JVM against it. The checks then read the launcher's log and the
 * generated workspace. The launcher gets the same orders model twice and then the broken one, and
 * its log lines are picked out by the line helper. Xvfb is destroyed in a finally, and the child
 * JVM is killed after its wait whether it ended or not.
 */
package com.adobe.model.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Runs the plug-in in an Eclipse workbench as README's Eclipse section does: the example launcher
 * in a child JVM under an Xvfb of its own, with the cleanup dialog. Its first model is generated
 * by the typed generator the example contributes, again after the example removed its last
 * entity (Note), then by the default ActionScript generator in a project of its own; a model with
 * an error gives markers and the message dialog.
 */
class PluginHostTest {
	@Test
	void generatesInTheWorkbench() throws Exception {
		File target = new File("target").getAbsoluteFile(), test = new File(target, "eclipse-test");
		File plugin = new File(test, "com.adobe.model.core.jar"), log = new File(test, "launcher.log");
		test.mkdirs();
		// The project's jar is made after the tests run: the same bundle from target/classes.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(plugin), new Manifest(new FileInputStream("src/main/bundle/MANIFEST.MF")));
				Stream<Path> files = Files.walk(Path.of("target/classes"))) {
			// The cast turns the stream's iterator into an Iterable, so the loop body can throw
			// the IOException of Files.copy, which a forEach lambda could not.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String name = Path.of("target/classes").relativize(file).toString().replace(File.separatorChar, '/');
				// The JarOutputStream constructor already wrote the manifest from src/main/bundle,
				// so the compiled copy is skipped to avoid a duplicate entry.
				if (!name.equals("META-INF/MANIFEST.MF")) {
					out.putNextEntry(new JarEntry(name));
					Files.copy(file, out);
				}
			}
		}
		// Counts up from display 90 past every display whose X socket exists, so a running X
		// server is never reused.
		int display = 90;
		while (new File("/tmp/.X11-unix/X" + display).exists()) {
			display++;
		}
		Process xvfb = new ProcessBuilder("Xvfb", ":" + display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp").redirectErrorStream(true)
				.redirectOutput(new File(test, "xvfb.log")).start();
		String output;
		try {
			// Waits at most 100 × 100 ms, about ten seconds, for the new socket; the loop just
			// ends if it never appears, and the launcher starts regardless.
			for (int i = 0; i < 100 && !new File("/tmp/.X11-unix/X" + display).exists(); i++) {
				Thread.sleep(100);
			}
			String models = "src/test/resources/com/adobe/model/core/";
			ProcessBuilder launcher = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfiber.target=" + target,
					"-Dfiber.plugin=" + plugin, "-Duser.home=" + test, "-Dswt.library.path=" + new File(test, "swt"), "-cp",
					new File(target, "host/org.eclipse.osgi-3.19.0.jar") + File.pathSeparator + new File(target, "test-classes"), "fiber.examples.eclipse.Launcher",
					"-dialog", models + "orders.fml", models + "orders.fml", models + "broken.fml").redirectErrorStream(true).redirectOutput(log);
			// The child draws on the new display, keeps HOME and user.home inside target, and gets
			// a disabled D-Bus session address.
			launcher.environment().put("DISPLAY", ":" + display);
			launcher.environment().put("HOME", test.getPath());
			launcher.environment().put("DBUS_SESSION_BUS_ADDRESS", "disabled:");
			Process process = launcher.start();
			try {
				// waitFor gives false after five minutes; destroyForcibly in the finally then ends
				// the child either way.
				assertTrue(process.waitFor(5, TimeUnit.MINUTES), "launcher still running");
			} finally {
				process.destroyForcibly();
			}
			output = Files.readString(log.toPath());
			assertEquals(0, process.exitValue(), output);
		} finally {
			xvfb.destroy();
		}
		assertTrue(output.contains("generator registered: fiber.examples.eclipse.java (Example Java generator) fiber.examples.eclipse.bundle.ExampleGenerator"), output);
		assertTrue(output.contains("validator registered: fiber.tools.annotations.LCESAnnotationValidator"), output);
		// CodeGenerationUtils' package map, and what ValidatorRepository knows of an entity's annotations.
		assertEquals("{Customer=com.example.orders, Note=com.example.orders, Order=com.example.orders}", line(output, "ActionScript package map: (.*)"));
		assertEquals("[AssemblerPackage, GenerateAssembler, Package]", line(output, "annotation group of Customer: JavaGeneration (.*)"));

		File workspace = new File(target, "eclipse/workspace");
		List<String> fiber = files(new File(workspace, "Fiber"), ".java"), orders = files(new File(workspace, "orders"), ".as");
		// Order.java present and Note.java absent shows the second run removed the dropped
		// entity's Java files, while the separately generated ActionScript project still has
		// Note.as.
		assertTrue(fiber.stream().anyMatch(f -> f.endsWith("/Order.java")) && fiber.stream().noneMatch(f -> f.endsWith("/Note.java")), fiber.toString());
		assertTrue(orders.stream().anyMatch(f -> f.endsWith("/Order.as")) && orders.stream().anyMatch(f -> f.endsWith("/Note.as")), orders.toString());
		// What the first run generated, a new wrapper reads back from the persistent properties.
		String java = "/Fiber/com/example/orders/";
		assertEquals("{Customer=[" + java + "Customer.java], Note=[" + java + "Note.java], Order=[" + java + "Order.java]}",
				line(output, "read back by a new wrapper: (.*)"));
		// The files of the removed entity: checked in the dialog, deleted on OK.
		assertEquals("Note", line(output, "entity removed: (.*)"));
		// Takes the bracketed list from the dialog line. Each checked /Fiber entry naming Note
		// must be logged as deleted and be gone from disk, and at least one such entry is
		// required; the character class stops each match at a comma or bracket.
		String dialog = line(output, "dialog FileSelectionForDeletionDialog .*: \\[(.*)\\]");
		Matcher checked = Pattern.compile("checked (/Fiber/[^,\\]]*Note[^,\\]]*)").matcher(dialog);
		assertTrue(checked.find(), dialog);
		do {
			assertTrue(output.contains("deleted: " + checked.group(1)), output);
			assertFalse(new File(workspace, checked.group(1)).exists());
		} while (checked.find());
		// The model an extension's validator rejects (LCESAnnotationValidator): its marker, and the message dialog closed.
		assertTrue(output.contains("marker: error on /broken line -1: The annotation \"db_update_mode\" must have a value"), output);
		assertTrue(output.contains("dialog MessageDialog"), output);
	}

	/**
	 * Separators are normalised to '/' so the endsWith checks hold on any platform;
	 * try-with-resources closes the walk stream.
	 */
	private static List<String> files(File dir, String suffix) throws Exception {
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			return files.map(p -> p.toString().replace(File.separatorChar, '/')).filter(p -> p.endsWith(suffix)).collect(Collectors.toList());
		}
	}

	/**
	 * Multiline mode anchors the pattern to one whole line, and only the first matching line's
	 * first group is returned; no match fails with the full output.
	 */
	private static String line(String output, String pattern) {
		Matcher matcher = Pattern.compile("(?m)^" + pattern + "$").matcher(output);
		assertTrue(matcher.find(), pattern + " in\n" + output);
		return matcher.group(1);
	}
}
