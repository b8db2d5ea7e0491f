/*
 * Adds nothing to ASTypeHelper: the constructor passes the model, build context, package map and
 * context type straight through, giving the service templates a helper type of their own.
 */
package fiber.gen.as.wrapper;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.type.StructuredType;
import fiber.gen.as.ASTypeHelper;

import java.util.Map;

/**
 * The type helper of the service wrapper templates; ASServiceGenerator creates one per class.
 */
public class ASServiceGenTypeHelper extends ASTypeHelper
{
  public ASServiceGenTypeHelper(Model model, BuildContext buildContext, Map<String, String> packageMap, StructuredType contextType)
  {
    super(model, buildContext, packageMap, contextType);
  }
}
