package fiber.tools.annotations;

import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.impl.AbstractAnnotationValidator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Validates LiveCycle Enterprise Suite annotations (generate_type, db_update_mode, etc).
 *
 */
public class LCESAnnotationValidator extends AbstractAnnotationValidator {
    
    /** Unique ID for this annotation validator. */
    public static final String ID = "LIVECYCLE_ES_ANNOTATION_VALIDATOR";

    /** Valid model level LiveCycleES annotations. */
    protected static Set<String> validModelLCESAnnotations;
    /** Valid entity level LiveCycleES annotations. */
    protected static Set<String> validEntityLCESAnnotations;
    /** Valid database update modes (for the db_update_mode annotation). */
    protected static Set<String> validDbUpdateModes;
    
    /**
     * {@inheritDoc}
     */
    public String getId() {
        return ID;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean visitEntity(Entity entity) {
        // An entity without a LiveCycleES group passes with no checks.
        Map<String, String> lcesGroup = entity.getAnnotationGroup("LiveCycleES");
        if (lcesGroup == null) return true;
        
        // The checks are combined with &= so that every check runs and reports its own error
        // instead of stopping at the first failure.
        boolean valid = true;
        
        // generate_service
        valid &= validateValueIsBoolean(lcesGroup, "generate_service", entity.getLocation());

        // generate_type
        valid &= validateValueIsBoolean(lcesGroup, "generate_type", entity.getLocation());
        
        // Check LiveCycleES annotation group for invalid keys
        Set<String> invalidKeys = new HashSet<String>(lcesGroup.keySet());
        // Keys are compared case sensitively against the entity set. Any other key, including a
        // model-level key, is reported as unrecognized.
        invalidKeys.removeAll(getValidEntityAnnotations());
        if (invalidKeys.size() != 0) {
            buildContext.error(entity.getLocation(), 
                "The annotation(s) {0} are unrecognized. Allowed annotations are: {1}", 
                invalidKeys, getValidEntityAnnotations());
            valid = false;
        }
        return valid;
    }
    
    @Override
    public boolean visitModel(Model model) {
        
        Map<String, String> lcesGroup = model.getAnnotationGroup("LiveCycleES");
        if (lcesGroup == null) // LiveCycleES group not found
            return true;
        
        boolean valid = true;
        
        // deploy_to_lcds
        valid &= validateValueIsBoolean(lcesGroup, "deploy_to_lcds", model.getLocation());
        
        // generate_lc_component
        valid &= validateValueIsBoolean(lcesGroup, "generate_lc_component", model.getLocation());
        
        // hibernate_force_eager_fetch
        valid &= validateValueIsBoolean(lcesGroup, "hibernate_force_eager_fetch", model.getLocation());

        // data_type_id must be unique
        valid &= validateValueIsUnique(model, "LiveCycleES", "data_type_id", false);
        
        // data_type_title must be unique
        valid &= validateValueIsUnique(model, "LiveCycleES", "data_type_title", false);
        
        // service_name must be unique
        valid &= validateValueIsUnique(model, "LiveCycleES", "service_name", true);
        
        // db_update_mode must be a known mode if provided
        String dbUpdateMode = lcesGroup.get("db_update_mode");
        // Only db_update_mode is trimmed and upper-cased before checking, so " update " is
        // accepted. Other values are checked as written.
        if (dbUpdateMode != null) {
            dbUpdateMode = dbUpdateMode.trim().toUpperCase();
            if (!getValidDbUpdateModes().contains(dbUpdateMode)) {
                buildContext.error(model.getLocation(), 
                "The annotation \"{0}\" must have a value which is one of {1}.", 
                "db_update_mode", getValidDbUpdateModes());
                valid = false;
            }
        }
        
        // Check for invalid keys
        Set<String> invalidKeys = new HashSet<String>(lcesGroup.keySet());
        invalidKeys.removeAll(getValidModelAnnotations());
        if (invalidKeys.size() != 0) {
            buildContext.error(model.getLocation(), 
                "The annotation(s) {0} are unrecognized. Allowed annotations are: {1}", 
                invalidKeys, getValidModelAnnotations());
            valid = false;
        }
        
        return valid;
    }
    
    /**
     * Makes sure that a value in an annotation group is unique across all entities.  
     * If there are multiple entities in the model that have the same value for the same
     * annotation, this method returns false.
     * @param model The model to check.
     * @param annotationGroupName The name of the annotation group containing the target annotation
     * @param annotation The target annotation.
     * @param caseInsensitive If true, treat the values as case insensitive when determining uniqueness.
     * @return true if the value for the annotation is unique.
     */
    protected boolean validateValueIsUnique(Model model, String annotationGroupName, String annotation, boolean caseInsensitive) {
        // This is only called from visitModel, so uniqueness across entities is checked only when
        // the model itself has a LiveCycleES group. Entities that lack the group or the annotation
        // are skipped.
        boolean valid = true;
        Set<String> usedValues = new HashSet<String>();
        
        for (Entity entity : model.getEntities()) {
            Map<String, String> annotationGroup = entity.getAnnotationGroup(annotationGroupName);
            if (annotationGroup == null) continue;
            String annotationValue = annotationGroup.get(annotation);
            if (annotationValue == null) continue;
            // With caseInsensitive set, "Orders" and "orders" count as the same service_name.
            if (caseInsensitive) annotationValue = annotationValue.toLowerCase();
            // The error is reported on each later entity that repeats a value, not on the first
            // one. Three entities sharing one value produce two errors.
            if (usedValues.contains(annotationValue)) {
                buildContext.error(entity.getLocation(), "The annotation \"{0}\" must have a unique value across all entities.", annotation);
                valid = false;
            }
            usedValues.add(annotationValue);
        }
        
        return valid;
    }
    
    /**
     * Makes sure that a value in an annotation group is either true or false if it exists.
     * @param annotationGroup The annotation group containing the annotation.
     * @param annotation The annotation to check.
     * @param location The location to report errors at.
     * @return true if the value is missing or a boolean.
     */
    protected boolean validateValueIsBoolean(Map<String, String> annotationGroup, String annotation, Location location) {
        String value = annotationGroup.get(annotation);
        // Any case of true or false is accepted, such as "TRUE" or "False". Values like "yes" or
        // "1" are rejected, and an absent annotation passes.
        boolean valid = (value == null) || 
            Boolean.TRUE.toString().equalsIgnoreCase(value) || 
            Boolean.FALSE.toString().equalsIgnoreCase(value);
        
        if (!valid) 
            buildContext.error(location, "The annotation \"{0}\" must have a boolean value.", annotation);
        return valid;
    }
    
    protected static Set<String> getValidModelAnnotations() {
        if (validModelLCESAnnotations == null) {
            // Built on the first call and shared after that. The set is unmodifiable, so callers
            // cannot add keys through it.
            validModelLCESAnnotations = Collections.unmodifiableSet(new HashSet<String>(
                    Arrays.asList(new String[] { 
                            "deploy_to_lcds", "db_update_mode", "generate_lc_component", "component_id", 
                            "bean_transformer", "hibernate_force_eager_fetch"
            })));
        }
        return validModelLCESAnnotations;
    }
    
    protected static Set<String> getValidEntityAnnotations() {
        if (validEntityLCESAnnotations == null) {
            validEntityLCESAnnotations = Collections.unmodifiableSet(new HashSet<String>(
                    Arrays.asList(new String[] { "generate_type", "generate_service", "data_type_id", "data_type_title", "service_name" })));
        }
        return validEntityLCESAnnotations;
    }
    
    protected static Set<String> getValidDbUpdateModes() {
        if (validDbUpdateModes == null) {
            // Values are upper-cased before lookup, so entries here must stay upper case.
            validDbUpdateModes = Collections.unmodifiableSet(new HashSet<String>(
                    Arrays.asList(new String[] { "NONE", "RECREATE", "UPDATE" })));
        }
        return validDbUpdateModes;
    }
}
