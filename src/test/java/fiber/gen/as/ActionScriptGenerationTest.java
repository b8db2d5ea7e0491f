/*
 * Runs the ActionScript generators on as-shop.fml and checks the files they write into a temporary
 * directory. Each model type and service yields a _Super_ base class that is always regenerated
 * and a plain subclass that is written only when absent. The per-definition maps of generated and
 * potentially generated files record that difference. Other cases cover the Gravity variant, the
 * single-type and single-service generators with template overrides, and validation errors that
 * stop generation.
 */
package fiber.gen.as;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fiber.core.api.Model;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.RecordingBuildContext;
import fiber.gen.as.vo.ASValueObjectGenerator;
import fiber.gen.as.wrapper.ASServiceWrapperGenerator;
import fiber.tools.annotations.ClientSideValidator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ActionScript jobs on src/test/resources/as-shop.fml, as FiberGen drives their generators.
 */
class ActionScriptGenerationTest {

    /**
     * JUnit gives each test method a fresh empty directory, so files left by one test never affect
     * another.
     */
    @TempDir
    Path dir;

    private final RecordingBuildContext context = new RecordingBuildContext();

    private Model load(String name) {
        return new FmlModelPersistenceFactory().newModelLoader().loadModel(new File("src/test/resources/" + name), context);
    }

    /**
     * Checks each part as a substring. The failure message carries the whole file, so a mismatch
     * can be read off directly.
     */
    private void assertFile(String file, String... parts) throws IOException {
        String text = Files.readString(dir.resolve(file));
        for (String part : parts) {
            assertTrue(text.contains(part), file + " lacks " + part + ":\n" + text);
        }
    }

    /**
     * Sets the build context, loads and sets the model, then generates, using the collected errors
     * as the failure message. The files argument may be null when a test does not need the list.
     */
    private ASGenerator generateModel(ASGenerator generator, Set<String> files) {
        generator.setBuildContext(context);
        generator.setModel(load("as-shop.fml"));
        assertTrue(generator.generate(dir.toString(), files), context.errors.toString());
        return generator;
    }

    @Test
    void asGeneratorWritesTheValueObjectsAndServiceWrappersOfTheModel() throws IOException {
        Set<String> files = new TreeSet<String>();
        ASGenerator generator = generateModel(new ASGenerator(), files);
        // Order sits in the shop.orders package and so in a subdirectory, while the other types go
        // under shop. Product's implicit service also gets a wrapper pair.
        assertEquals(Set.of("shop/orders/_Super_Order.as", "shop/orders/Order.as", "shop/_Super_Line.as", "shop/Line.as",
            "shop/_Super_Product.as", "shop/Product.as", "shop/_Super_Address.as", "shop/Address.as",
            "shop/_Super_OrderView.as", "shop/OrderView.as", "shop/_Super_Sales.as", "shop/Sales.as",
            "shop/_Super_ProductService.as", "shop/ProductService.as"), files);
        // The map is keyed by definition name and holds paths relative to the output directory.
        assertEquals(Set.of("shop/orders/_Super_Order.as", "shop/orders/Order.as"), generator.getGeneratedFilesMap().get("Order"));
        assertEquals(dir.toString(), generator.getOutputPathForLastGeneration());

        // Derived properties become getters. The max-style inline function used by lastTitle is
        // checked only up to its opening call.
        assertFile("shop/orders/_Super_Order.as", "package shop.orders\n{\nimport mx.collections.ArrayCollection;\nimport shop.Address;\n",
            "public class _Super_Order\n", "public var id:int;", "public var total:Number;", "public var address:Address;",
            "public var lines:ArrayCollection;", "public function get lineCount():int\n    {\n        return this.lines.length;",
            "public function get twice():Number\n    {\n        return (this.total * 2);",
            "public function get lastTitle():String\n    {\n        return (function(a:Array):* { var m:* = null; for each "
                + "(var e:* in a) if (e != null && (m == null || e > m)) m = e; return m; })(");
        // The plain generator writes the alias text shown here, whereas the Gravity variant below
        // writes the Java class name.
        assertFile("shop/orders/Order.as", "[RemoteClass(alias=\">Order\")]\npublic class Order extends _Super_Order\n");
        assertFile("shop/_Super_OrderView.as", "package shop\n", "public var total:Number;");
        assertFile("shop/_Super_Sales.as", "import shop.orders.Order;", "Manages Order.", "The fillFunc function of Order.",
            "public function findOrders(customer:String):AsyncToken", "getOperation(\"findOrders\").send(customer);",
            "public function getOrder(id:int):AsyncToken");
        assertFile("shop/Sales.as", "public class Sales extends _Super_Sales");
        // the implicit service of the LCDS managed Product
        assertFile("shop/_Super_ProductService.as", "public function createProduct(product:Product):AsyncToken");
        // whose create function has no backing filter, so no DMS group
        ClientSideValidator validator = ClientSideValidator.getInstanceForModel(generator.model);
        // No data management info exists for createProduct, so no DMS group is written for it.
        assertNull(validator.getDataManagementInfo(validator.getImplicitServices().iterator().next().getFunction("createProduct")));
    }

    @Test
    void regenerationKeepsTheClassesThatExist() throws IOException {
        generateModel(new ASGenerator(), null);
        // Both files are overwritten between the runs. The child must survive untouched, while the
        // _Super_ file is written again.
        Files.writeString(dir.resolve("shop/orders/Order.as"), "// mine");
        Files.writeString(dir.resolve("shop/orders/_Super_Order.as"), "// stale");
        ASGenerator generator = generateModel(new ASGenerator(), null);
        assertEquals("// mine", Files.readString(dir.resolve("shop/orders/Order.as")));
        assertFile("shop/orders/_Super_Order.as", "public class _Super_Order");
        // On the second run only the base class counts as generated, yet both files stay in the
        // potentially generated map.
        assertEquals(Set.of("shop/orders/_Super_Order.as"), generator.getGeneratedFilesMap().get("Order"));
        assertEquals(Set.of("shop/orders/_Super_Order.as", "shop/orders/Order.as"), generator.getPotentiallyGeneratedFilesMap().get("Order"));
    }

    @Test
    void gravityRegistersTheJavaClassNames() throws IOException {
        generateModel(new GravityASGenerator(), null);
        assertFile("shop/orders/Order.as", "[RemoteClass(alias=\"com.shop.Order\")]\npublic class Order extends _Super_Order");
        assertFile("shop/orders/_Super_Order.as", "public var total:Number;");
        assertFile("shop/_Super_Sales.as", "public function getOrder(id:int):AsyncToken");
    }

    @Test
    void valueObjectGeneratorWritesTheNamedTypeWithTemplatesOverriddenByName() throws IOException {
        // A template directory holding a file named ValueObject.ftl replaces that one template.
        // The other templates fall back to the defaults, which is why _Super_Address keeps its
        // normal content.
        Path templates = Files.createDirectory(dir.resolve("templates"));
        Files.writeString(templates.resolve("ValueObject.ftl"), "custom ${type.name}");
        Model model = load("as-shop.fml");
        ASValueObjectGenerator generator = new ASValueObjectGenerator();
        generator.setBuildContext(context);
        generator.setModel(model);
        generator.setTemplatePath(templates.toString());
        generator.setStructuredType(model.getStructuredType("Address"));
        Set<String> files = new TreeSet<String>();
        assertTrue(generator.generate(dir.toString(), files), context.errors.toString());
        // Only the named type is written, as its pair of files.
        assertEquals(Set.of("shop/_Super_Address.as", "shop/Address.as"), files);
        assertFile("shop/_Super_Address.as", "public class _Super_Address\n{\n    public var street:String;\n}");
        assertEquals("custom Address", Files.readString(dir.resolve("shop/Address.as")));
    }

    @Test
    void serviceWrapperGeneratorWritesTheNamedService() throws IOException {
        Model model = load("as-shop.fml");
        ASServiceWrapperGenerator generator = new ASServiceWrapperGenerator();
        generator.setBuildContext(context);
        generator.setModel(model);
        generator.setService(model.getService("Sales"));
        Set<String> files = new TreeSet<String>();
        assertTrue(generator.generate(dir.toString(), files), context.errors.toString());
        assertEquals(Set.of("shop/_Super_Sales.as", "shop/Sales.as"), files);
        // The wrapper keeps the paging parameters of findPaged in its public signature.
        assertFile("shop/_Super_Sales.as", "package shop\n", "Manages Order.",
            "public function findPaged(customer:String, startIndex:int, numItems:int):AsyncToken");
    }

    @Test
    void clientSideValidatorFailsGenerationForKeywordFunctionNames() {
        ASGenerator generator = new ASGenerator();
        generator.setBuildContext(context);
        generator.setModel(load("as-keyword.fml"));
        // Validation errors make generate return false before anything is written for the
        // offending service.
        assertFalse(generator.generate(dir.toString(), null));
        String errors = context.errors.toString();
        assertTrue(errors.contains("illegal function \"new\""), errors);
        assertTrue(errors.contains("function named \"serviceControl\""), errors);
        assertFalse(Files.exists(dir.resolve("Keywords")));
    }
}
