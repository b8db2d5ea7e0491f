/*
 * Runs the Java generation jobs (whole model, one entity bean, one service) into a temporary
 * directory and compiles the output with the system Java compiler. It then loads the classes
 * through a URLClassLoader and drives them by reflection, checking that derived properties compute
 * the expected values. It also checks the Java and runtime formatting of derived terms directly.
 * The helpers at the end compile, build beans through their setters and call methods by name.
 */
package fiber.gen.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fiber.core.api.Model;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.RecordingBuildContext;
import fiber.gen.java.bean.JavaBeanGenerator;
import fiber.gen.java.service.JavaServiceGenerator;
import fiber.runtime.gen.BaseRuntimeTermFormatter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three Java jobs run on real models: what they write, and that it compiles and computes.
 */
class JavaGenerationTest
{
   @TempDir
   Path out;

   /**
    * Holds the errors of every load and generation in a test, and each assertion prints them on
    * failure.
    */
   final RecordingBuildContext buildContext = new RecordingBuildContext();

   @Test
   void wholeModelJobWritesEveryEntityAndServiceThatCompileAndComputeTheirDerivedProperties() throws Exception
   {
      JavaGenerator generator = new JavaGenerator();
      generator.setBuildContext(buildContext);
      generator.setModel(load("examples/model.fml"));
      Set<String> files = new TreeSet<String>();

      assertTrue(generator.generate(out.toString(), files), buildContext.errors.toString());
      // The structured type and the view produce no files in this job. The service produces a Base
      // class and a child class under a service subpackage.
      assertEquals(Set.of("com/example/shop/Cart.java", "com/example/shop/Customer.java", "com/example/shop/Purchase.java",
            "com/example/shop/PurchaseLine.java", "com/example/shop/service/ShopServiceBase.java",
            "com/example/shop/service/ShopService.java"), files);
      assertEquals(Set.of("com/example/shop/service/ShopServiceBase.java", "com/example/shop/service/ShopService.java"),
            generator.getPotentiallyGeneratedFilesMap().get("ShopService"));
      assertEquals(out.toString(), generator.getOutputPathForLastGeneration());
      ClassLoader classes = compile(out);

      Object purchase = bean(classes, "com.example.shop.Purchase");
      // Properties are set through setters by their capitalised names, as "Quantity" calls
      // setQuantity.
      Object line1 = bean(classes, "com.example.shop.PurchaseLine", "Quantity", 3, "Price", 2.5);
      Object line2 = bean(classes, "com.example.shop.PurchaseLine", "Quantity", 1, "Price", 4.0);
      call(purchase, "setLines", List.of(line1, line2));
      // The expected total is 3 × 2.5 + 1 × 4.0 = 7.5 + 4.0 = 11.5.
      assertEquals(11.5, call(purchase, "getTotal"));

      Object cart = bean(classes, "com.example.shop.Cart", "Tags", List.of("y"));
      assertEquals("y", call(cart, "getFirstTag"));
      assertEquals(true, call(cart, "getHasGiftTag"));
   }

   @Test
   void entitiesNamedLikeImportedClassesAreWrittenFullyQualifiedAndCompile() throws Exception
   {
      JavaGenerator generator = new JavaGenerator();
      generator.setBuildContext(buildContext);
      generator.setModel(load("src/test/resources/fiber/gen/java/todo.fml"));

      assertTrue(generator.generate(out.toString(), null), buildContext.errors.toString());
      // An entity named List would clash with java.util.List, so the field type is written fully
      // qualified.
      assertTrue(Files.readString(out.resolve("Todo/List.java")).contains("private java.util.List<Todo.Item> items"));
      Object item = bean(compile(out), "Todo.Item", "Tags", List.of("b", "a"));
      // The result is "b" although "a" stands last in the list.
      assertEquals("b", call(item, "getLastTag"));
   }

   @Test
   void beanJobWritesTheNamedEntityWithMissingTestsAndItCompiles() throws Exception
   {
      Model model = load("src/test/resources/fiber/gen/java/beans.fml");
      JavaBeanGenerator generator = new JavaBeanGenerator();
      generator.setBuildContext(buildContext);
      generator.setModel(model);
      generator.setEntity(model.getEntity("Item"));
      Set<String> files = new TreeSet<String>();

      assertTrue(generator.generate(out.toString(), files), buildContext.errors.toString());
      assertEquals(Set.of("Beans/Item.java"), files);
      // Count is 2 and Labels is ["a"], with no price set yet.
      Object item = bean(compile(out), "Beans.Item", "Count", 2, "Labels", List.of("a"));
      assertEquals(false, call(item, "getPriced"));
      call(item, "setPrice", 1.5);
      assertEquals(true, call(item, "getPriced"));
      // After the price of 1.5 is set, value is 3.0, which is 2 × 1.5.
      assertEquals(3.0, call(item, "getValue"));
      assertEquals("a!", call(item, "getFirstLabel"));
   }

   @Test
   void serviceJobWritesASpringBeanAndKeepsTheEditedChildClass() throws Exception
   {
      Model model = load("examples/model.fml");
      Path child = out.resolve("com/example/shop/service/ShopService.java");
      Path parent = out.resolve("com/example/shop/service/ShopServiceBase.java");
      Set<String> files = new TreeSet<String>();
      JavaServiceGenerator generator = serviceGenerator(model);
      assertTrue(generator.generate(out.toString(), files), buildContext.errors.toString());
      assertEquals(out.toString(), generator.getOutputPathForLastGeneration());
      assertEquals(Set.of("com/example/shop/service/ShopServiceBase.java", "com/example/shop/service/ShopService.java"), files);
      assertTrue(Files.readString(child).contains("@org.springframework.stereotype.Service\npublic class ShopService extends ShopServiceBase"));

      // Puts an edit into the empty class body of the child and deletes the parent, so the second
      // run must rewrite only the parent.
      Files.writeString(child, Files.readString(child).replace("{\n}", "{\n   // edited\n}"));
      Files.delete(parent);
      JavaServiceGenerator again = serviceGenerator(model);
      // The overload without a file set is used here.
      assertTrue(again.generate(out.toString()));
      assertTrue(Files.readString(child).contains("// edited"));
      assertTrue(Files.exists(parent));
      assertEquals(Set.of("com/example/shop/service/ShopServiceBase.java"), again.getGeneratedFilesMap().get("ShopService"));
      assertEquals(2, again.getPotentiallyGeneratedFilesMap().get("ShopService").size());

      // The entities the functions take; Spring's annotation comes from the spring-context jar.
      JavaBeanGenerator beans = new JavaBeanGenerator();
      beans.setModel(model);
      for (String entity : List.of("Customer", "Purchase", "PurchaseLine"))
      {
         beans.setEntity(model.getEntity(entity));
         assertTrue(beans.generate(out.toString(), null));
      }
      // The classpath is made of the jar locations of the two Spring classes, so the generated
      // annotation resolves.
      compile(out, org.springframework.stereotype.Service.class, org.springframework.core.annotation.AliasFor.class);
   }

   @Test
   void managedEntityWithoutDatasourceFailsGeneration() throws Exception
   {
      Model model = load("src/test/resources/fiber/gen/java/managed.fml");
      JavaBeanGenerator generator = new JavaBeanGenerator();
      generator.setBuildContext(buildContext);
      generator.setModel(model);
      generator.setEntity(model.getEntity("Account"));

      // Generation fails with the datasource error and writes no file for the entity.
      assertFalse(generator.generate(out.toString(), null));
      assertTrue(buildContext.errors.toString().contains("The annotation \"datasource\" must be set"), buildContext.errors.toString());
      assertFalse(Files.exists(out.resolve("Managed/Account.java")));
   }

   @Test
   void derivedExpressionFormatsAsJavaAndAsRuntimeJava() throws Exception
   {
      Model model = load("examples/model.fml");
      // Resolving must succeed before the terms are formatted, and any errors become the failure
      // message.
      assertTrue(model.resolve(buildContext, false), buildContext.errors.toString());
      DerivedProperty amount = (DerivedProperty) model.getEntity("PurchaseLine").getChildByName("amount");
      JavaTypeHelper typeHelper = new JavaTypeHelper(model);

      // The int quantity is unboxed and cast to double, and the Double price is unboxed with
      // doubleValue().
      assertEquals("(((double) this.getQuantity().intValue()) * this.getPrice().doubleValue())",
            new JavaTermFormatter(typeHelper, model, buildContext).format(amount.getTerm()));
      // The runtime formatter marks each unboxing span with numbered start and end comments.
      assertEquals("(((((Integer) this.getQuantity())).doubleValue()) * "
            + "/*unboxingstart1*/((Double)/*unboxingend1*/this.getPrice()/*unboxingstart2*/).doubleValue()/*unboxingend2*/)",
            new BaseRuntimeTermFormatter(typeHelper, model, buildContext).format(amount.getTerm()));

      // unboxing is stripped from each reference of the coerced invocation, not from the first to the last
      Model beans = load("src/test/resources/fiber/gen/java/beans.fml");
      assertTrue(beans.resolve(buildContext, false), buildContext.errors.toString());
      DerivedProperty entries = (DerivedProperty) beans.getEntity("Item").getChildByName("pricedEntries");
      String runtime = new BaseRuntimeTermFormatter(new JavaTypeHelper(beans), beans, buildContext).format(entries.getTerm());
      assertTrue(runtime.contains("Double.valueOf(/*boxingend1*/(((((Integer) this.getCount())).doubleValue()) * this.getPrice())"), runtime);
   }

   /**
    * Builds a service generator for ShopService with Spring integration on, sharing the test's
    * build context.
    */
   private JavaServiceGenerator serviceGenerator(Model model)
   {
      JavaServiceGenerator generator = new JavaServiceGenerator();
      generator.setBuildContext(buildContext);
      generator.setSpringIntegration(true);
      generator.setModel(model);
      generator.setService(model.getService("ShopService"));
      return generator;
   }

   private Model load(String path)
   {
      // Uses the two-argument loadModel and fails the test at once, with the errors, if the model
      // is null.
      Model model = new FmlModelPersistenceFactory().newModelLoader().loadModel(new File(path), buildContext);
      assertTrue(model != null, buildContext.errors.toString());
      return model;
   }

   /**
    * Compiles every Java source under the directory into it.
    *
    * @return a class loader of the compiled classes
    */
   private static ClassLoader compile(Path dir, Class<?>... classPath) throws IOException
   {
      List<String> args;
      // The walk stream is closed by try-with-resources, which releases the directory handles it
      // holds.
      try (Stream<Path> sources = Files.walk(dir))
      {
         args = sources.map(Path::toString).filter(name -> name.endsWith(".java")).collect(Collectors.toList());
      }
      // Puts -d and -cp at the front of the source list. Each classpath entry is the code-source
      // location of a given class. With no classes, -cp gets an empty string.
      args.addAll(0, List.of("-d", dir.toString(), "-cp", Stream.of(classPath)
            .map(c -> c.getProtectionDomain().getCodeSource().getLocation().getPath()).collect(Collectors.joining(java.io.File.pathSeparator))));
      // Null streams make the compiler use the standard input, output and error streams, and 0
      // means it succeeded.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
      // The loader reads classes from the same directory the compiler wrote into.
      return new URLClassLoader(new URL[] { dir.toUri().toURL() });
   }

   /**
    * @return a new bean of the class, with the properties set through their setters (name, value,
    *         name, value...)
    */
   private static Object bean(ClassLoader classes, String className, Object... properties) throws Exception
   {
      Object bean = classes.loadClass(className).getConstructor().newInstance();
      // Arguments come in name and value pairs, so an odd count throws
      // ArrayIndexOutOfBoundsException on the last name.
      for (int i = 0; i < properties.length; i += 2)
      {
         call(bean, "set" + properties[i], properties[i + 1]);
      }
      return bean;
   }

   private static Object call(Object bean, String name, Object... args) throws Exception
   {
      // Takes the first public method, inherited ones included, that matches the name and the
      // number of arguments. Argument types are not compared.
      for (Method method : bean.getClass().getMethods())
      {
         if (method.getName().equals(name) && method.getParameterCount() == args.length)
         {
            // An exception thrown by the invoked method arrives wrapped in an
            // InvocationTargetException.
            return method.invoke(bean, args);
         }
      }
      throw new NoSuchMethodException(name);
   }
}
