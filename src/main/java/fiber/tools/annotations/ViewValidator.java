package fiber.tools.annotations;

import fiber.core.api.entity.Entity;
import fiber.core.api.type.StructuredType;
import fiber.core.api.view.Source;
import fiber.core.api.view.View;
import fiber.core.impl.AbstractAnnotationValidator;

/**
 * Determines whether a model is correctly annotated for LCDS client-side
 * data management.
 * 
 */
public class ViewValidator extends AbstractAnnotationValidator {
    
    /** LCDS Validator ID. */
    public static final String ID = "fiber.tools.annotations.ViewValidator";

    /**
     * visitSource reads the view and the flag set by the latest visitView call.
     */
    private View currentView;
    private boolean currentViewIsLCDS = false;
    
    /**
     * {@inheritDoc}
     */
    public String getId() {
        return ID;
    }
    
    @Override
    public boolean visitView(View view) {
        currentView = view;
        // The flag is set before super.visitView so that it applies to sources visited under this
        // view.
        currentViewIsLCDS = isLCDSManaged(view);
        return super.visitView(view);
    }
    
    /**
     * If current view is LCDS managed, then its sources should be an LCDS managed entity.
     */
    @Override
    public boolean visitSource(Source source) {
    	if (currentViewIsLCDS){
    		// An entity source must be both persistent and LCDS-managed.
    		if (source.getType().isEntity()) {
    			Entity sourceEntity = (Entity) source.getType();
    			if (!sourceEntity.isPersistentEntity() || !isLCDSManaged(sourceEntity))
    				buildContext.error(source.getLocation(), "Source \"{0}\" must be a persistent LCDS-managed entity", source.getName());
    		}
    		else if (!source.getType().isStructuredType()){
    			// A non-structured built-in type is accepted unless it is the opaque type.
    			if (resolver.getBaseTypes().getOpaqueType().equals(source.getType()))
    				buildContext.error(source.getLocation(), "Source \"{0}\" cannot be of opaque type", source.getName());
    		}
    		else {
    			// A structured type that is not an entity is always rejected under an LCDS-managed
    			// view.
    			buildContext.error(source.getLocation(), "Source \"{0}\" must be a persistent LCDS-managed entity or a built in type", source.getName());
    		}
    	}
        // Reported errors do not change the return value, which is whatever the superclass
        // returns.
        return super.visitSource(source);
    }
    
    /**
     * Returns whether this structured type is configured to be an LCDS-managed type or not.
     * @param type The structured type.
     * @return True if it is LCDS-managed, false otherwise.
     */
    protected boolean isLCDSManaged(StructuredType type) {
        String serverType = type.getAnnotationItem("ServerProperties", "ServerType");
        // Only "LCDS" and "LCDS-introspected" count. An absent annotation gives false, because the
        // constant is on the left of equals.
        return "LCDS".equals(serverType) || "LCDS-introspected".equals(serverType);
    }
}
