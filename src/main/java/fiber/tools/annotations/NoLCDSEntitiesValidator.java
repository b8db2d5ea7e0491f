package fiber.tools.annotations;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.entity.Entity;
import fiber.core.impl.AbstractAnnotationValidator;

/**
 * Used as a pre-build validator to make sure that the model does not contain any entities
 * backed by LCDS.
 * 
 */
public class NoLCDSEntitiesValidator extends AbstractAnnotationValidator implements AnnotationValidator {

    public static final String ID = "fiber.tools.annotations.NoLCDSEntitiesValidator";
    
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean visitEntity(Entity entity) {
        // The push and pop bracket this entity's check. The result is false only if an error was
        // reported in between.
        buildContext.pushErrorCount();
        String serverType = entity.getAnnotationItem("ServerProperties", "ServerType");
        // Server type values are matched exactly, including case.
        if ("LCDS".equals(serverType) || "LCDS-introspected".equals(serverType)) {
            buildContext.error(entity.getLocation(), "The model may not contain any LCDS backed entities.");
        }
        return buildContext.popErrorCount() == 0;
    }

}
