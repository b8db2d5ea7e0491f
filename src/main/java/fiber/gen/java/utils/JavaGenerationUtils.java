/*
 * Gives templates a choice between two type helpers and a list of derived properties. The
 * generator must inject both helpers through the setters before templates call getTypeHelper.
 * Until then the fields are null, and getTypeHelper would return null.
 */
package fiber.gen.java.utils;

import fiber.core.api.Model;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.type.StructuredType;
import fiber.gen.java.FullyQualifiedTypeHelper;
import fiber.gen.java.JavaTypeHelper;
import fiber.gen.util.GenerationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The "util" context variable of the Java class templates, holding the type helpers of the class
 * being generated; its static members (buildPackageMap among them) serve the generators.
 */
public class JavaGenerationUtils extends GenerationUtils
{
   /**
    * Also read directly by subclasses such as JavaServiceGenerationUtils, which bypass
    * getTypeHelper.
    */
   protected JavaTypeHelper typeHelper;
   protected FullyQualifiedTypeHelper fullyQualifiedTypeHelper;

   public void setTypeHelper(JavaTypeHelper typeHelper)
   {
      this.typeHelper = typeHelper;
   }

   public void setFullyQualifiedTypeHelper(FullyQualifiedTypeHelper fullyQualifiedTypeHelper)
   {
      this.fullyQualifiedTypeHelper = fullyQualifiedTypeHelper;
   }

   /**
    * @return the fully qualified type helper when an entity of the model is named like a class of
    *         java.util or java.util.stream, whose classes the Java templates import, so that no
    *         import clashes with the class being written or with a model type it uses; else the
    *         type helper
    */
   public JavaTypeHelper getTypeHelper(Model model)
   {
      // Each entity name is tried as a class in java.util and java.util.stream. One entity named,
      // for example, "List" or "Collectors" switches the whole generated class to fully qualified
      // names.
      for (Entity entity : model.getEntities())
      {
         for (String jdkPackage : List.of("java.util.", "java.util.stream."))
         {
            try
            {
               // Passing false skips initialising the class. A null loader means the bootstrap
               // loader, which finds JDK classes.
               Class.forName(jdkPackage + entity.getName(), false, null);
               // The first match decides the result, and the remaining entities are not checked.
               return fullyQualifiedTypeHelper;
            }
            catch (ClassNotFoundException e)
            {
               // no class of that name there
            }
         }
      }
      // A model without entities always gets the plain helper.
      return typeHelper;
   }

   /**
    * @return the derived properties of the type, in declaration order
    */
   public List<DerivedProperty> getDerivedProperties(StructuredType type)
   {
      List<DerivedProperty> result = new ArrayList<DerivedProperty>();
      for (Property property : type.getProperties())
      {
         // Other property kinds are skipped, so a type without derived properties gives an empty
         // list.
         if (property instanceof DerivedProperty)
         {
            result.add((DerivedProperty) property);
         }
      }
      return result;
   }
}
