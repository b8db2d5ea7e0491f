/*
 * Overrides only addImport, forcing the qualify flag to true whatever the caller passes, so every
 * type name the helper writes comes out qualified.
 */
package fiber.gen.java;

import fiber.core.api.Model;

/**
 * Writes FML types as Java types like JavaTypeHelper, but with every class fully qualified and
 * nothing imported.
 */
public class FullyQualifiedTypeHelper extends JavaTypeHelper
{
   public FullyQualifiedTypeHelper(Model model)
   {
      super(model);
   }

   @Override
   public String addImport(String qualifiedName, boolean qualify)
   {
      return super.addImport(qualifiedName, true);
   }
}
