/*
 * Adds a formatter for the parameter list of a service function to the Java template helpers. It
 * relies on the type helper injected through setTypeHelper.
 */
package fiber.gen.java.utils;

import fiber.core.api.service.Function;
import fiber.core.api.type.FunctionType;

/**
 * The "util" context variable of the Java service class templates.
 */
public class JavaServiceGenerationUtils extends JavaGenerationUtils
{
   /**
    * @return the Java parameter list of the function, for example "Customer customer, int count"
    */
   public String formatParameters(Function function)
   {
      FunctionType signature = function.getSignature();
      StringBuilder parameters = new StringBuilder();
      for (int i = 0; i < signature.getArity(); i++)
      {
         // Parameter types are written unboxed through format, which also records their imports on
         // the helper. The separator comes before every parameter except the first, so a function
         // with no parameters gives "".
         parameters.append(i == 0 ? "" : ", ").append(typeHelper.format(signature.getParameterType(i))).append(' ')
               .append(signature.getParameterName(i));
      }
      return parameters.toString();
   }
}
