package fiber.gen.java.utils;

import fiber.core.api.entity.DerivedProperty;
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
    * @return the derived properties of the type, in declaration order
    */
   public List<DerivedProperty> getDerivedProperties(StructuredType type)
   {
      List<DerivedProperty> result = new ArrayList<DerivedProperty>();
      for (Property property : type.getProperties())
      {
         if (property instanceof DerivedProperty)
         {
            result.add((DerivedProperty) property);
         }
      }
      return result;
   }
}
