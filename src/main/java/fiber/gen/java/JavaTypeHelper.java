/*
 * Turns model types into Java type names for generated source, and records every class a written
 * name depends on in one shared import map. format picks a primitive, List, entity class, Map,
 * String, Date or Object. formatBoxed wraps that result for use as a generic argument. Every
 * non-primitive class name passes through addImport, which fills the map that getImports reads
 * later. The map is never cleared, so getImports should run only after all format calls for a
 * class, and imports recorded for one class remain for the next class that uses the same helper.
 */
package fiber.gen.java;

import fiber.core.api.Definition;
import fiber.core.api.Model;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.gen.java.utils.JavaGenerationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Writes FML types as Java types and collects the imports the written names need, so that a
 * template can write its body first and its imports after. Numbers and booleans have an unboxed
 * (primitive) and a boxed form; collections are Lists of the boxed element type; entities are
 * their classes in the package the JavaGeneration annotations give (else the model name); other
 * structured types (value types, views) are maps of property name to value.
 */
public class JavaTypeHelper
{
   protected final Model model;
   /**
    * Holds only definitions whose own JavaGeneration group, or the model's, sets Package;
    * getPackageName falls back to the model name for all other definitions.
    */
   protected final Map<String, String> packageMap;
   /** Imported qualified names by simple name. */
   protected final Map<String, String> imports = new HashMap<String, String>();

   public JavaTypeHelper(Model model)
   {
      this.model = model;
      // Built once at construction, so Package annotations changed on the model afterwards are not
      // seen.
      packageMap = JavaGenerationUtils.buildPackageMap(model, "JavaGeneration");
   }

   /**
    * @return the Java type of an FML type, unboxed for numbers and booleans
    */
   public String format(Type type)
   {
      // Only the four numeric classes become primitives. After that come the collection, entity
      // and structured checks, and only then the expression matches, so any type that nothing
      // matches is written as Object.
      if (type instanceof IntegerType)
      {
         return "int";
      }
      else if (type instanceof LongType)
      {
         return "long";
      }
      else if (type instanceof FloatType)
      {
         return "float";
      }
      else if (type instanceof DoubleType)
      {
         return "double";
      }
      else if (type.isCollectionType())
      {
         // The element type is boxed because generic arguments cannot be primitives. A collection
         // of integers gives "List<Integer>". A nested collection recurses through formatBoxed and
         // gives "List<List<Integer>>".
         return addImport("java.util.List", false) + "<" + formatBoxed(((CollectionType) type).getElementType()) + ">";
      }
      else if (type.isEntity())
      {
         Definition entity = (Definition) type;
         // This may come back qualified when another class with the same simple name was recorded
         // first, for example an entity named Date after java.util.Date.
         return addImport(getPackageName(entity) + "." + entity.getName(), false);
      }
      else if (type.isStructuredType())
      {
         return addImport("java.util.Map", false) + "<String, Object>";
      }
      // Only types that none of the class and kind checks above matched reach this point.
      String expression = type.getExpression();
      if ("string".equals(expression))
      {
         return "String";
      }
      else if ("boolean".equals(expression) || "void".equals(expression))
      {
         // boolean is written unboxed here; formatBoxed turns it into "Boolean".
         return expression;
      }
      else if ("date".equals(expression))
      {
         return addImport("java.util.Date", false);
      }
      return "Object";
   }

   /**
    * @return the Java type of an FML type, boxed for numbers and booleans
    */
   public String formatBoxed(Type type)
   {
      String name = format(type);
      if (!isJavaUnboxedType(type))
      {
         return name;
      }
      // The wrapper name comes from the primitive name: "int" is special-cased to "Integer", and
      // the others are capitalised, so "long" gives "Long" and "boolean" gives "Boolean".
      return "int".equals(name) ? "Integer" : Character.toUpperCase(name.charAt(0)) + name.substring(1);
   }

   /**
    * @return true for the types written as Java primitives by format (numbers and booleans)
    */
   public boolean isJavaUnboxedType(Type type)
   {
      return type != null && (type.isNumericType() || "boolean".equals(type.getExpression()));
   }

   /**
    * Records an import of a class, unless asked to qualify it or its simple name already stands
    * for another imported class.
    *
    * @return the name to write: the simple name when imported, the qualified name otherwise
    */
   public String addImport(String qualifiedName, boolean qualify)
   {
      if (qualify)
      {
         return qualifiedName;
      }
      // lastIndexOf returns -1 for a name without a dot, so the whole name becomes the simple
      // name.
      String simpleName = qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
      // putIfAbsent keeps the first class recorded under a simple name. Recording "java.util.List"
      // and then "a.b.List" returns "List" and then "a.b.List".
      String imported = imports.putIfAbsent(simpleName, qualifiedName);
      return imported == null || imported.equals(qualifiedName) ? simpleName : qualifiedName;
   }

   /**
    * @return the recorded imports that a class in the package needs (not those of the package
    *         itself or java.lang), sorted
    */
   public List<String> getImports(String packageName)
   {
      TreeSet<String> result = new TreeSet<String>();
      for (String qualifiedName : imports.values())
      {
         int dot = qualifiedName.lastIndexOf('.');
         String importPackage = dot < 0 ? "" : qualifiedName.substring(0, dot);
         // Classes in the generated class's own package or in java.lang are left out of the
         // result, but they stay in the map, so their simple names remain taken.
         if (!importPackage.equals(packageName) && !importPackage.equals("java.lang"))
         {
            result.add(qualifiedName);
         }
      }
      // The TreeSet sorts the names alphabetically, and List.copyOf returns an unmodifiable list.
      return List.copyOf(result);
   }

   /**
    * @return the Java package of a definition's class: its JavaGeneration package, else the
    *         model's, else the model name
    */
   public String getPackageName(Definition definition)
   {
      String packageName = packageMap.get(definition.getName());
      return packageName != null ? packageName : model.getName();
   }
}
