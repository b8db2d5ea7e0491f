/*
 * Checks server-side annotations on a model during a build, reporting each problem to buildContext
 * and returning false when any check fails. The visit callbacks for models, entities, data
 * properties, id properties and passthrough filters are the entry points. Most checks run only for
 * managed entities, meaning ServerType is "LCDS" or "LCDS-introspected". The property and filter
 * visits read their owning entity from getResolver().getAmbientEntity(). The static
 * validate*Annotations methods compare a "DMS" annotation group against allowed names and values
 * held in two static maps, filled on first lookup and keyed by a scope prefix plus group name,
 * such as "ENTITY_DMS". getAnnotationGroups and getItemNames expose the same tables to callers.
 */
package fiber.tools.annotations;

import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Service;
import fiber.core.impl.AbstractAnnotationValidator;
import fiber.core.util.StringUtils;
import fiber.gen.util.GenerationUtils;
import fiber.gen.util.IdPropertyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validates server-specific annotations.
 */
public class ServerAnnotationValidator extends AbstractAnnotationValidator
{

    /**
     * Scope prefixes joined to a group name to form cache keys, e.g. ENTITY_UNDRSCR + "DMS" gives
     * "ENTITY_DMS". getItemNames and the validate methods must use the same prefix, or the lookup
     * falls into the empty-set default.
     */
    private static final String ENTITY_UNDRSCR = "ENTITY_";
    private static final String SERVICE_UNDRSCR = "SERVICE_";
    private static final String PROP_UNDRSCR = "PROPERTY_";
    private static final String ID_UNDRSCR = "ID_";
    private static final String MODEL_UNDRSCR = "MODEL_";
    
    /**
     * The ID.
     */
    public static final String ID = "SERVER_SIDE_ANNOTATION_VALIDATOR";

    /**
     * Allowed annotation names per scoped group key. Static, so every instance shares it, and each
     * entry is created on its first request in getSetOfAllValidAnnotations.
     */
    private static Map<String, Set<String>> annotationsMap = new HashMap<String, Set<String>>();
    /**
     * Allowed values per annotation, keyed by scoped group, '_', item name, e.g.
     * "ENTITY_DMS_reconnect-fetch". Only items with a fixed range ever get an entry.
     */
    private static Map<String, Set<String>> annotationsRangeMap = new HashMap<String, Set<String>>();
    
    public String getId()
    {
        return ID;
    }

    @Override
    public boolean visitModel(Model model)
    {
        // Starts true and is only ever set to false, so the model annotation check below still
        // runs after a datasource failure.
        boolean valid = true;
        // If the entity is managed, it needs to have datasource annotations either on the
        // entity or on the model.
        for (Entity entity : model.getEntities())
        {
            // Entities that are not managed have no datasource requirement.
            if (!isLCDSManaged(entity))
            {
                continue;
            }
            // Custom destinations are also exempt from the datasource requirement.
            if (isCustomDestination(entity))
            {
                continue;
            }

            // A null result means neither the model nor this entity supplies a datasource; the
            // lookup is done by DataSourceAnnotationsUtil.
            String dataSourceIdentifier = DataSourceAnnotationsUtil.getDataSourceIdentifier(model, entity);
            if (dataSourceIdentifier == null)
            {
                valid = false;
                buildContext.error(model.getLocation(), "The annotation \"datasource\" must be set either on the model or individual entity for deployment.");
                // The loop stops at the first entity without a datasource, so a model reports this
                // error at most once, however many entities lack one.
                break;
            }
        }
        
        // Validate the model annotations
        if (!validateModelAnnotations(model, buildContext))
        {
            valid = false;
        }

        // False if either the datasource check or the model "DMS" annotation check failed.
        return valid;
    }

    @Override
    public boolean visitEntity(Entity entity)
    {
        // Each check below runs even after an earlier one failed, so a single build reports every
        // problem with the entity.
        boolean valid = true;

        if (entity.isPersistentEntity())
        {
            if (isLCDSManaged(entity))
            {
                // The managed-entity checks are independent; each reports its own errors, and
                // their order only affects the order of messages.
                if (!checkNonPersistent(entity))
                {
                    valid = false;
                }
                if (!checkNonLCDS(entity))
                {
                    valid = false;
                }
                if (!checkNoOpaqueTypes(entity))
                {
                    valid = false;
                }
                if (!validateEntityAnnotations(entity, buildContext))
                {
                    valid = false;
                }
                if (!checkDataSourceAnnotationForAssociation(entity))
                {
                    valid = false;
                }
                if (!checkAssociationToCustomIntrospectedEntity(entity))
                {
                    valid = false;
                }
            }
            // Introspected check that is not dependent on managed-entities
            if (isIntrospectedEntity(entity))
            {
                // Runs for introspected persistent entities whether managed or not, so an
                // unmanaged introspected entity is reported by checkIntrospectedEntity.
                if (!checkIntrospectedEntity(entity))
                {
                    valid = false;
                }
            }
        }
        else if (entity.isNonPersistentEntity())
        {
            // A non-persistent entity may not be managed. An entity that is neither persistent nor
            // non-persistent passes with no checks.
            if (isLCDSManaged(entity))
            {
                buildContext.error(entity.getLocation(), "The entity \"{0}\" can not be managed by Data Services as it is not a persistent entity", entity.getName());
                valid = false;
            }
        }

        return valid;
    }

    @Override
    public boolean visitDataProperty(DataProperty dataProperty)
    {
        boolean valid = true;

        // The resolver supplies the entity that owns the property being visited; the checks apply
        // only when that entity is managed.
        Entity entity = getResolver().getAmbientEntity();
        if (isLCDSManaged(entity))
        {
            if (!validatePropertyAnnotations(entity, dataProperty, buildContext))
            {
                valid = false;
            }
            
            // Runs after the name and value check, so one property can get both kinds of error.
            if (!checkDMSPagingAnnotationsForAssociations(entity, dataProperty))
            {
                valid = false;
            }
        }

        return valid;
    }
    
    @Override
    public boolean visitIdProperty(IdProperty idProperty)
    {
        boolean valid = true;
        // Id property checks likewise depend on the owning entity being managed.
        Entity entity = getResolver().getAmbientEntity();
        if (isLCDSManaged(entity))
        {
            if (!validateIdPropertyAnnotations(entity, idProperty, buildContext))
            {
                valid = false;
            }
        }
        return valid;
    }

    @Override
    public boolean visitPassthroughFilter(PassthroughFilter filter)
    {
        boolean valid = true;
        Entity entity = getResolver().getAmbientEntity();
        // Filters are checked only for managed entities that have no AssemblerClass (on entity or
        // model) and are not custom destinations; all other filters pass.
        if (!(isLCDSManaged(entity) && !isCustomAssembler(entity) && !isCustomDestination(entity)))
        {
            return valid;
        }
        String query = filter.getQuery();
        // A missing query is an error; the count-query checks below still run.
        if (query == null)
        {
            buildContext.error(filter.getLocation(), "The filter \"{0}\" specified for entity \"{1}\" must include a query attribute.", filter.getName(),
                    entity.getName());
            valid = false;
        }
        else if (!query.startsWith("jpql:"))
        {
            buildContext.error(filter.getLocation(), "The filter \"{0}\" specified for entity \"{1}\" must start with \"jpql:\".", filter.getName(), entity.getName());
            valid = false;
        }
        String countQuery = filter.getAnnotationItem("DMS", "CountQuery");
        // The count query is trimmed before the prefix test, so leading whitespace is accepted
        // here. The main query above is tested as written.
        if (countQuery != null && !countQuery.trim().startsWith("jpql:"))
        {
            // The count-query error is reported without a location, unlike the query errors above.
            buildContext.error("The count query for filter \"{0}\" specified for entity \"{1}\" must start with \"jpql:\".", filter.getName(), entity.getName());
            valid = false;
        }
        else if ((countQuery == null))
        {
            // When paging is enabled with dynamic-sizing turned off, a query
            // containing an order by clause requires a separate count query
            String pagingEnabled = entity.getAnnotationItem("DMS", "paging-enabled");
            // Paging counts as enabled only when the trimmed value equals "true" in any case, e.g.
            // " TRUE " passes while "yes" does not.
            if (pagingEnabled != null && Boolean.TRUE.toString().equalsIgnoreCase(pagingEnabled.trim()))
            {
                String dynamicSizing = entity.getAnnotationItem("DMS", "dynamic-sizing");
                // A missing dynamic-sizing value is treated the same as false.
                if ((dynamicSizing == null || !Boolean.TRUE.toString().equalsIgnoreCase(dynamicSizing.trim())))
                {
                    // Example: paging-enabled "true", no dynamic-sizing, no CountQuery, query
                    // "jpql:select e from E e order by e.id" gives this error. A null query skips
                    // it, having already been reported.
                    if (query != null && StringUtils.containsIgnoreCase(query, "order by"))   
                    {
                        buildContext.error("The query for filter \"{0}\" specified for entity \"{1}\" uses an order by clause. " +
                                "A separate count query must be specified in the \"CountQuery\" annotation in order to support paging with dynamic-sizing turned off.", 
                                filter.getName(), entity.getName());
                        valid = false;
                    }
                }            
            }
        }

        return valid;
    }

    /**
	 * If the entity is not managed by LCDS, then it does not require any LCDS
	 * specific validation
	 *  
	 */
    protected boolean isLCDSManaged(Entity entity)
    {
        // Exact, case-sensitive match on ServerType; a missing annotation gives null and so false.
        String serverType = entity.getAnnotationItem("ServerProperties", "ServerType");
        return "LCDS".equals(serverType) || "LCDS-introspected".equals(serverType);
    }

    /**
     * If an entity depends (associated or aggregated) on other entities then it and all of those other entities shall have the exact same data source annotations.
     * This method reports an error if all the entities do not have the same data source annotations.
     * 
     * @param entity
     *            The entity being visited
     */
    protected boolean checkDataSourceAnnotationForAssociation(Entity entity)
    {
        boolean returnVal = true;
        // The same associated-entity list is used by checkAssociationToCustomIntrospectedEntity
        // and checkIntrospectedEntity.
        Collection<Entity> associatedEntities = entity.getAssociatedEntities(true, true);
        if (associatedEntities.size() > 0)
        {
            // Mismatching names are joined with single spaces, e.g. "Order Item", so the entity
            // gets one error however many associations differ.
            StringBuffer badEntityNames = new StringBuffer();
            for (Entity e : associatedEntities)
            {
                // The model from the resolver is passed along, letting the comparison take
                // model-level datasource annotations into account.
                if (! DataSourceAnnotationsUtil.matchDataSourceAnnotations(getResolver().getModel(), entity, e))
                {
                    if (badEntityNames.length() > 0)
                    {
                        badEntityNames.append(' ');
                    }
                    badEntityNames.append(e.getName());
                }
            }
            if (badEntityNames.length() > 0)
            {
                buildContext.error(entity.getLocation(), "The entity \"{0}\" depends on the the following entities: {1}, which do not have the exact same data source annotations.", entity.getName(), badEntityNames.toString());
                returnVal = false;
            }
        }
        return returnVal;
    }
 
    /**
     * Reports paging annotations on properties that are not collections of persistent entities
     * or that are mapped by another property.
     * 
     * @param entity
     *            The entity which owns the property
     * @param property
     *            The property being validated
     * @return
     *            true if property is valid
     */
    protected boolean checkDMSPagingAnnotationsForAssociations(Entity entity, DataProperty property)
    {
        boolean valid = true;

        // A property that is mapped by another one cannot carry paging annotations.
        boolean isNotMappedByProperty = property.getMappedByProperty() == null;
        // Only associations whose declared type is a collection qualify.
        boolean isCollection = property.isAssociation() && property.getDeclaredType().isCollectionType();

        Set<String> pagingAnnotations = new HashSet<String>();
        pagingAnnotations.add("page-size");
        pagingAnnotations.add("paged-updates");
        // HashSet iteration order is not fixed, so when both annotations are present the order of
        // their two errors may vary.
        for(String annot : pagingAnnotations)
        {
            String annotValue = property.getAnnotationItem("DMS", annot);
            // Example: "page-size" on a single-valued association, or on a collection association
            // that has a mapped-by property, is reported; on a collection without mapped-by it
            // passes.
            if (annotValue != null && (!isCollection || !isNotMappedByProperty))
            {
            valid = false;
            buildContext.error(property.getLocation(), "Annotation \"{0}\" for property \"{1}\" on the \"{2}\" entity included in the annotation group \"{3}\" is only allowed for properties that are collections of persistent entities and not mapped by another property", 
                    annot, property.getName(),entity.getName(),"DMS");            
            }
        }

        return valid;
    }

    
    
    /**
     * Reports associations to introspected entities from custom assemblers.
     * 
     * @param entity
     *            The entity being validated
     * @return
     *            true if entity is valid
     */
    protected boolean checkAssociationToCustomIntrospectedEntity(Entity entity)
    {
        // Custom destinations are not checked
        if (GenerationUtils.isCustomDestination(entity))
        {
            // The entity's own custom-destination status is tested with GenerationUtils here, not
            // with this class's isCustomDestination.
            return true;
        }
        boolean valid = true;
        Collection<Entity> associatedEntities = entity.getAssociatedEntities(true, true);
        if (associatedEntities.size() > 0)
        {
            StringBuffer badEntityNames = new StringBuffer();
            for (Entity e : associatedEntities)
            {
                // An associated entity is flagged when GenerationUtils marks it as a custom
                // destination; names are joined with spaces into one error.
                if (GenerationUtils.isCustomDestination(e))
                {
                    if (badEntityNames.length() > 0)
                    {
                        badEntityNames.append(' ');
                    }
                    badEntityNames.append(e.getName());
                }
            }
            if (badEntityNames.length() > 0)
            {
                buildContext.error(entity.getLocation(), "The entity \"{0}\" depends on the the following entities: {1}, which are introspected entities from custom assemblers.", entity.getName(), badEntityNames.toString());
                valid = false;
            }
        }
        return valid;
    }

    /**
     * An entity may only depend on other entities if the other entities are also LCDS managed.
     * 
     * @param entity
     *            The entity being visited
     */
    protected boolean checkNonLCDS(Entity entity)
    {
        boolean valid = true;
        // Check non-aggregated dependencies
        Collection<Entity> associatedEntities = entity.getAssociatedEntities(true, false);
        if (associatedEntities.size() > 0)
        {
            StringBuffer badEntityNames = new StringBuffer();
            for (Entity e : associatedEntities)
            {
                // Every associated entity that is not managed is listed, space separated, in a
                // single error.
                if (!isLCDSManaged(e))
                {
                    if (badEntityNames.length() > 0)
                    {
                        badEntityNames.append(' ');
                    }
                    badEntityNames.append(e.getName());
                }
            }
            if (badEntityNames.length() > 0)
            {
                buildContext.error(entity.getLocation(), "The entity \"{0}\" depends on the following non-LCDS entities: {1}", entity.getName(), badEntityNames.toString());
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Reports an error if the entity aggregates other (non-persistent) entities.
     * 
     * @param entity
     *            The entity being checked
     */
    protected boolean checkNonPersistent(Entity entity)
    {
        boolean valid = true;
        // The code does not test the persistence of each aggregated entity: any non-empty result
        // lists all of them in one error.
        Collection<Entity> aggregatedEntities = entity.getAggregatedEntities(true);
        if (aggregatedEntities.size() > 0)
        {
            StringBuffer nameBuffer = new StringBuffer();
            for (Entity e : aggregatedEntities)
            {
                if (nameBuffer.length() > 0)
                {
                    nameBuffer.append(' ');
                }
                nameBuffer.append(e.getName());
            }
            buildContext.error(entity.getLocation(), "The entity \"{0}\" depends on the following non-persistent entities: {1}", entity.getName(), nameBuffer.toString());
            valid = false;
        }
        return valid;
    }

    /**
     * Reports an error for each property of the entity that has type "opaque".
     * 
     * @param entity
     *            the entity being checked
     */
    protected boolean checkNoOpaqueTypes(Entity entity)
    {
        boolean valid = true;
        Collection<DataProperty> dataProps = entity.getDataProperties();
        for (DataProperty prop : dataProps)
        {
            // Compares the expression of the property type's leaf type with exactly "opaque"; one
            // error is reported per matching property.
            String s = prop.getType().getLeafType().getExpression();
            if ("opaque".equals(s))
            {
                buildContext.error(entity.getLocation(), "The entity \"{0}\" has a property ({1}) of type opaque, which is not supported", entity.getName(), prop.getName());
                valid = false;
            }
        }
        return valid;
    }
    
    /**
     * A number of validations for introspected entities
     */
    protected boolean checkIntrospectedEntity(Entity entity)
    {
        boolean valid = true;
        // Introspected entities must be LCDS managed
        if (!isLCDSManaged(entity))
        {
            buildContext.error(entity.getLocation(), "The introspected entity \"{0}\" must be a LCDS managed entity", entity.getName());
            valid = false;
        }
        
        if (! isCustomDestination(entity))
        {
            // Destination annotation must match the entities Remote class info.
            String introspectedEntityName = entity.getAnnotationItem("ServerProperties", "Destination");
            String remoteClass = entity.getAnnotationItem("ServerProperties", "RemoteClass"); 
            // A missing RemoteClass gives null, which never equals the destination, so it is
            // reported as a mismatch.
            if (!introspectedEntityName.equals(remoteClass))
            {
                buildContext.error(entity.getLocation(), "The introspected entity \"{0}\" destination annotation value \"{1}\" does not match remote class annotation value \"{2}\"", entity.getName(), introspectedEntityName, remoteClass);
                valid = false;
            }
        }
        
        // Entity cannot be introspected from the model it belongs to
        Model currentModel = getResolver().getModel();
        // Example: Destination "Sales.Customer" in model "Sales" is reported. A Destination with
        // no dot yields null, and equals(null) is false, so no error.
        if (currentModel.getName().equals(getModelNameForIntrospectedEntity(entity)))
        {
            buildContext.error(entity.getLocation(), "The introspected entity \"{0}\" was introspected from the same model \"{1}\"", entity.getName(), currentModel.getName());
            valid = false;
        }
        
        // Introspected entities dependent entities must be introspected entities
        Collection<Entity> associatedEntities = entity.getAssociatedEntities(true, true);
        // Unlike the other dependency checks, this reports one separate error per non-introspected
        // associated entity.
        for (Entity associatedEntity : associatedEntities)
        {
            if (!isIntrospectedEntity(associatedEntity))
            {
                buildContext.error(entity.getLocation(), "The introspected entity \"{0}\" depends on the following non-introspected entities: \"{1}\"", entity.getName(), associatedEntity.getName());
                valid = false;
            }
        }
        
        return valid;
    }

	/**
     * Checks if the entity or model contains the assembler annotation
     */
    public boolean isCustomAssembler(Entity entity)
    {
        boolean isCustom = false;
        // Any non-null AssemblerClass on the entity counts, including an empty value; the model is
        // consulted only when the entity has none.
        if (entity.getAnnotationItem("DMS", "AssemblerClass") != null)
        {
            isCustom = true;
        }
        else if (getResolver().getModel().getAnnotationItem("DMS", "AssemblerClass") != null)
        {
            isCustom = true;
        }
        
        return isCustom;
    }
    
    /**
     * Checks if the entity contains the custom destination flag.
     */
    public boolean isCustomDestination(Entity entity)
    {
        String customFlag = entity.getAnnotationItem("ServerProperties", "CustomDestinationFlag");
        // Boolean.parseBoolean yields true only for "true" in any case; a missing or other value
        // means not a custom destination.
        return Boolean.parseBoolean(customFlag);       
    }
    
    /**
     * Validates Data Services related annotations on the model
     */
    public static boolean validateModelAnnotations(Model model, BuildContext buildContext)
    {
        boolean valid = true;
        // If annotation group is null, no need to continue
        if (model.getAnnotationGroup("DMS") == null)
        {
            return valid;
        }
        // The "MODEL_DMS" whitelist; only names are checked for the model, not values.
        Set<String> validAnnots = getSetOfAllValidAnnotations(MODEL_UNDRSCR + "DMS");
        for (Map.Entry<String, String> entry : model.getAnnotationGroup("DMS").entrySet())
        {
            // Any key starting with "hibernate." is accepted even if not listed, e.g.
            // "hibernate.show_sql".
            if (!validAnnots.contains(entry.getKey()) && !entry.getKey().startsWith("hibernate."))
            {
                buildContext.error(model.getLocation(), "Unknown annotation \"{0}\" included in the \"{1}\" annotation group for the model.", entry.getKey(), "DMS");
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Validates Data Services related annotations on the entity
     */
    public static boolean validateEntityAnnotations(Entity entity, BuildContext buildContext)
    {
    	boolean valid = true;
        // If annotation group is null, no need to continue validation of entity
        if (entity.getAnnotationGroup("DMS") == null)
        {
            return valid;
        }
        Set<String> validAnnots = getSetOfAllValidAnnotations(ENTITY_UNDRSCR + "DMS");
        for (Map.Entry<String, String> entry : entity.getAnnotationGroup("DMS").entrySet())
        {
            // The same "hibernate." prefix exemption as for the model applies to entities.
            if (!validAnnots.contains(entry.getKey()) && !entry.getKey().startsWith("hibernate."))
            {
                buildContext.error(entity.getLocation(), "Unknown annotation \"{0}\" on entity, \"{1}\", included in the \"{2}\" annotation group.", entry.getKey(), entity.getName(), "DMS");
                valid = false;
            }
            
            // Runs for unknown keys too; those have no range, so they get the empty set and no
            // second error.
            Set<String> validValues = getAllValidValuesForAnnotation(ENTITY_UNDRSCR + "DMS", entry.getKey());
            // The value is lowercased before the lookup because every stored range value is
            // lowercase, so "True" passes as "true".
            if (validValues.size() > 0 && !validValues.contains(entry.getValue().toLowerCase()))
            {
                buildContext.error(entity.getLocation(), "Unknown annotation value \"{0}\" specified for annotation \"{1}\" on entity, \"{2}\", in annotation group \"{3}\".", entry.getValue(), entry.getKey(), entity.getName(), "DMS");
                valid = false;
            }
            
            // Check if shared-backend and cluster-ref are a valid combination or not.
            if (entry.getKey().equals("shared-backend"))
            {
                // If both annotations are present, we don't know whether the shared-backend is true or false
                // and so we can't determine whether an invalid combination exists. 
                if (entity.getAnnotationItem("DMS", "cluster-ref") == null)
                {
                    buildContext.error(entity.getLocation(), "The entity \"{0}\" requires \"cluster-ref\" when specifying \"shared-backend\".", entity.getName());
                    valid = false;
                }                
            }
        }
        return valid;
    }

    /**
     * Validates Data Services related annotations on the DataProperty
     */
    public static boolean validatePropertyAnnotations(Entity entity, DataProperty property, BuildContext buildContext)
    {
    	boolean valid = true;
        // If annotation group is null, no need to continue validation of property
        if (property.getAnnotationGroup("DMS") == null)
        {
            return valid;
        }
        // Property keys get no "hibernate." exemption: anything outside the "PROPERTY_DMS" list is
        // an error.
        Set<String> validAnnots = getSetOfAllValidAnnotations(PROP_UNDRSCR + "DMS");
        for (Map.Entry<String, String> entry : property.getAnnotationGroup("DMS").entrySet())
        {
            if (!validAnnots.contains(entry.getKey()))
            {
                buildContext.error(property.getLocation(), "Unknown annotation \"{0}\" for the property \"{1}\" on the \"{2}\" entity included in the annotation group \"{3}\".", entry.getKey(),property.getName(),entity.getName(),"DMS");
                valid = false;
            }
            Set<String> validValues = getAllValidValuesForAnnotation(PROP_UNDRSCR + "DMS", entry.getKey());
            // Lowercased comparison as for entities, e.g. lazy "FALSE" passes.
            if (validValues.size() > 0 && !validValues.contains(entry.getValue().toLowerCase()))
            {
                buildContext.error(property.getLocation(), "Unknown annotation value \"{0}\" specified for annotation \"{1}\" for the property \"{2}\" on the \"{3}\" entity included in the annotation group \"{4}\".", entry.getValue(), entry.getKey(), property.getName(),entity.getName(),"DMS");
                valid = false;
            }
        }
        return valid;
    }
   
    /**
     * Validates Data Services related annotations on the IdProperty
     */
    public static boolean validateIdPropertyAnnotations(Entity entity, IdProperty idProperty, BuildContext buildContext)
    {
    	boolean valid = true;
        // If annotation group is null, no need to continue validation of property
        if (idProperty.getAnnotationGroup("DMS") == null)
        {
            return valid;
        }
        // Id properties use their own "ID_DMS" list, which includes "strategy" and "generator".
        Set<String> validAnnots = getSetOfAllValidAnnotations(ID_UNDRSCR + "DMS");
        for (Map.Entry<String, String> entry : idProperty.getAnnotationGroup("DMS").entrySet())
        {
            String annotationEntryName = entry.getKey();
            if (!validAnnots.contains(annotationEntryName))
            {
                buildContext.error(idProperty.getLocation(), "Unknown annotation \"{0}\" for the property \"{1}\" on the \"{2}\" entity included in the annotation group \"{3}\".", annotationEntryName, idProperty.getName(), entity.getName(), "DMS");
                valid = false;
            }
            
            Set<String> validValues = getAllValidValuesForAnnotation(ID_UNDRSCR + "DMS", entry.getKey());
            // Only "strategy" has a range here, so the other id annotations accept any value.
            if (validValues.size() > 0 && !validValues.contains(entry.getValue().toLowerCase()))
            {
                buildContext.error(idProperty.getLocation(), "Unknown annotation value \"{0}\" specified for annotation \"{1}\" for the property \"{2}\" on the \"{3}\" entity included in the annotation group \"{4}\".", entry.getValue(), annotationEntryName, idProperty.getName(),entity.getName(),"DMS");
                valid = false;
            } 
            
            // Applies only to id properties whose type is an entity, and only while visiting the
            // "ColumnName" or "JoinColumns" key.
            if (idProperty.getType().isEntity() &&
                (annotationEntryName.equals("ColumnName")
                || annotationEntryName.equals("JoinColumns")))
            {
                //  IdProperty of entity type, check DMS annotation value is not the same as the name -- not valid (non-primitive id attribute)
                List<String> annotationValues = IdPropertyUtil.getJoinColumnsBasedOnAnnotations(idProperty);
                for (String annotationValue : annotationValues)
                {
                    // Check if annotation value != name of idProperty
                    if (annotationValue.equalsIgnoreCase(idProperty.getName()))
                    {
                        buildContext.error(idProperty.getLocation(), "Annotation value \"{0}\" specified for annotation \"{1}\" on entity, \"{2}\", in annotation group \"{3}\". conflicts with IdProperty name: \"{4}\".", annotationValue, annotationEntryName, entity.getName(), "DMS", idProperty.getName());
                        valid = false;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Returns a set of all possible annotations for the given annotation group.
     * 
     * @param annotationGroup
     * @return Set of Strings of the valid annotations for the annotation group
     */
    public static Set<String> getSetOfAllValidAnnotations(String annotationGroup)
    {
        // Returns the cached set itself, so a caller that modifies the result changes the
        // whitelist for every later lookup.
        Set<String> requestedSet = annotationsMap.get(annotationGroup);
        // A null group skips the table and ends in the empty set below.
        if ((requestedSet == null) && (annotationGroup != null))
        {
            if (annotationGroup.equals(MODEL_UNDRSCR + "DMS"))
            {
                // Generate the DMS model annotations
                requestedSet = new HashSet<String>();
                // Model "DMS" names. The hibernate.* entries listed here are also covered by the
                // prefix exemption in validateModelAnnotations.
                requestedSet.add("datasource");
                requestedSet.add("hibernate.dialect");
                requestedSet.add("hibernate.connection.datasource");
                requestedSet.add("hibernate.connection.url");
                requestedSet.add("hibernate.connection.driver_class");
                requestedSet.add("hibernate-config-file");
                requestedSet.add("JavaClassDirectory");
                requestedSet.add("AssemblerClass");
                requestedSet.add("DelegateAssemblerClass");
                requestedSet.add("LikeOperatorCaseSensitive");
                requestedSet.add("ServerGeneratedEntities");
                requestedSet.add("managedRemoteService");
                annotationsMap.put(annotationGroup, requestedSet);
            }
            else if (annotationGroup.equals(MODEL_UNDRSCR + "ServerProperties"))
            {
                requestedSet = new HashSet<String>();
                requestedSet.add("Implementation");                
                annotationsMap.put(annotationGroup, requestedSet);
            }
            else if (annotationGroup.equals(MODEL_UNDRSCR + "JavaGeneration"))
            {                
                requestedSet = new HashSet<String>();
                requestedSet.add("AssemblerPackage");
                requestedSet.add("Package");
                requestedSet.add("generateserviceclasses");
                requestedSet.add("additionalentities");
                annotationsMap.put(annotationGroup, requestedSet);
            }
            else if (annotationGroup.equals(ENTITY_UNDRSCR + "DMS"))
            {
                // Generate the DMS entity annotations
                requestedSet = new HashSet<String>();
                // Entity "DMS" names; several of these also have value ranges in
                // getAllValidValuesForAnnotation.
                requestedSet.add("datasource");
                requestedSet.add("hibernate.dialect");
                requestedSet.add("hibernate.connection.datasource");
                requestedSet.add("hibernate.connection.url");
                requestedSet.add("hibernate.connection.driver_class");
                requestedSet.add("hibernate-config-file");
                requestedSet.add("managedRemoteService");
                requestedSet.add("paging-enabled");
                requestedSet.add("page-size");
                requestedSet.add("paged-updates");
                requestedSet.add("dynamic-sizing");
                requestedSet.add("use-transactions");
                requestedSet.add("auto-sync-enabled");
                requestedSet.add("cache-items");
                requestedSet.add("reconnect-fetch");
                requestedSet.add("cluster-ref");
                requestedSet.add("shared-backend");
                requestedSet.add("read-security-constraint-ref");
                requestedSet.add("create-security-constraint-ref");
                requestedSet.add("update-security-constraint-ref");
                requestedSet.add("delete-security-constraint-ref");
                requestedSet.add("count-security-constraint-ref");
                requestedSet.add("update-conflict-mode");
                requestedSet.add("delete-conflict-mode");
                requestedSet.add("Table");
                requestedSet.add("use-query-cache");
                requestedSet.add("AssemblerClass");
                requestedSet.add("DelegateAssemblerClass");
                requestedSet.add("ServerGeneratedEntities");
                annotationsMap.put(annotationGroup, requestedSet);
            }
            else if (annotationGroup.equals(ENTITY_UNDRSCR + "ServerProperties"))
            {                 
                requestedSet = new HashSet<String>();
                requestedSet.add("Implementation");
                requestedSet.add("ServerType");
                requestedSet.add("CustomDestinationFlag");
                annotationsMap.put(annotationGroup, requestedSet);
            }
            else if (annotationGroup.equals(ENTITY_UNDRSCR + "JavaGeneration"))
            {                
                requestedSet = new HashSet<String>();
                requestedSet.add("AssemblerPackage");
                requestedSet.add("GenerateAssembler");
                annotationsMap.put(annotationGroup, requestedSet);
            }
            else if (annotationGroup.equals(ENTITY_UNDRSCR + "IdGenerator"))
            {
                // Names for the entity "IdGenerator" group; only "type" has a value range.
                requestedSet = new HashSet<String>();
                requestedSet.add("type");
                requestedSet.add("name");
                requestedSet.add("allocationSize");
                requestedSet.add("initialValue");
                requestedSet.add("pkColumnName");
                requestedSet.add("pkColumnValue");
                requestedSet.add("schema");
                requestedSet.add("table");
                requestedSet.add("uniqueConstraints");
                requestedSet.add("valueColumnName");
                requestedSet.add("sequenceName");
                requestedSet.add("columnNames");
                annotationsMap.put(annotationGroup, requestedSet);
            }
            else if (annotationGroup.equals(SERVICE_UNDRSCR + "JavaGeneration"))
            {
                // Generate the javageneration service annotations
                requestedSet = new HashSet<String>();
                requestedSet.add("Package");
                requestedSet.add("generateserviceclasses");
                requestedSet.add("additionalentities");
                annotationsMap.put(annotationGroup, requestedSet);
            }
            else if (annotationGroup.equals(SERVICE_UNDRSCR + "DestinationInfo"))
            {
                requestedSet = new HashSet<String>();
                requestedSet.add("id");
                requestedSet.add("scope");
                requestedSet.add("security-constraint-ref");
                annotationsMap.put(annotationGroup, requestedSet);
            }
            else if (annotationGroup.equals(PROP_UNDRSCR + "DMS"))
            {
                // Generate the DMS property annotations
                requestedSet = new HashSet<String>();
                requestedSet.add("ColumnName");
                requestedSet.add("JoinColumns");
                requestedSet.add("InverseJoinColumns");
                requestedSet.add("JoinTable");
                requestedSet.add("JoinColumnReferencedNames");
                requestedSet.add("InverseJoinColumnReferencedNames");
                requestedSet.add("load-on-demand");
                requestedSet.add("paged-updates");
                requestedSet.add("page-size");
                requestedSet.add("lazy");
                requestedSet.add("CollectionTable");
                requestedSet.add("catalog");
                requestedSet.add("schema");
                requestedSet.add("FKConstraintName");
                requestedSet.add("InverseFKConstraintName");
                annotationsMap.put(annotationGroup, requestedSet);
            }
            else if (annotationGroup.equals(ID_UNDRSCR + "DMS"))
            {
                // Generate the DMS id property annotations
                requestedSet = new HashSet<String>();
                requestedSet.add("ColumnName");
                requestedSet.add("JoinColumns");
                requestedSet.add("InverseJoinColumns");
                requestedSet.add("JoinTable");
                requestedSet.add("JoinColumnReferencedNames");
                requestedSet.add("InverseJoinColumnReferencedNames");
                requestedSet.add("load-on-demand");
                requestedSet.add("paged-updates");
                requestedSet.add("lazy");
            	requestedSet.add("strategy");
            	requestedSet.add("generator");
                annotationsMap.put(annotationGroup, requestedSet);
            }
            else if (annotationGroup.equals("FILTER_" + "DMS"))
            {
            	// Generate the filter annotations
            	requestedSet = new HashSet<String>();
            	requestedSet.add("auto-refresh-fill");
            	requestedSet.add("propertySpecifier");
            	requestedSet.add("page-queries-from-database");
            	annotationsMap.put(annotationGroup,requestedSet);
            }
        }
        // An unknown group lands here and is not cached, so it is rebuilt as
        // Collections.emptySet(), an immutable set, on every call.
        if (requestedSet == null)
        {
            requestedSet = Collections.emptySet();
        }
        return requestedSet;
    }

    /**
     * Returns a set of all possible values for the given annotation.
     * 
     * @param annotationGroup
     * @param annotationItem
     * @return Set of Sting of the valid annotations value for the annotation
     */
    public static Set<String> getAllValidValuesForAnnotation(String annotationGroup, String annotationItem)
    {
        // Example: "PROPERTY_DMS" and "lazy" give the key "PROPERTY_DMS_lazy". A null
        // annotationGroup makes the equals tests below throw, so callers must pass a group.
        String mapKey = annotationGroup + '_' + annotationItem;
        Set<String> requestedSet = annotationsRangeMap.get(mapKey);
        // Items without a fixed range never get an entry, so they fall through each time and
        // return the empty set, which callers read as "any value allowed".
        if (requestedSet == null)
        {
            if (annotationGroup.equals(ENTITY_UNDRSCR + "DMS"))
            {
                if ("paging-enabled".equals(annotationItem) || 
                        "cache-items".equals(annotationItem) ||
                        "dynamic-sizing".equals(annotationItem) ||
                        "use-transactions".equals(annotationItem) ||
                        "auto-sync-enabled".equals(annotationItem) ||
                        "use-query-cache".equals(annotationItem))
                {
                    // Boolean-style items accept only "true" or "false"; callers lowercase the
                    // value before comparing.
                    requestedSet = new HashSet<String>();
                    requestedSet.add("true");
                    requestedSet.add("false");
                     
                    annotationsRangeMap.put(mapKey, requestedSet);
                }
                else if ("reconnect-fetch".equals(annotationItem))
                {
                    requestedSet = new HashSet<String>();
                    requestedSet.add("identity");
                    requestedSet.add("instance");
                    
                    annotationsRangeMap.put(mapKey, requestedSet);
                }
                else if ("update-conflict-mode".equals(annotationItem))
                {
                    requestedSet = new HashSet<String>();
                    requestedSet.add("none");
                    requestedSet.add("property");
                    requestedSet.add("object");
                    
                    annotationsRangeMap.put(mapKey, requestedSet);
                }
                else if ("delete-conflict-mode".equals(annotationItem))
                {
                    requestedSet = new HashSet<String>();
                    requestedSet.add("none");
                    requestedSet.add("object");
                    
                    annotationsRangeMap.put(mapKey, requestedSet);
                }
                
            }
            else if (annotationGroup.equals(PROP_UNDRSCR + "DMS"))
            {
                if ("load-on-demand".equals(annotationItem) || 
                        "paged-updates".equals(annotationItem) ||
                        "lazy".equals(annotationItem))
                {
                    requestedSet = new HashSet<String>();
                    requestedSet.add("true");
                    requestedSet.add("false");
                     
                    annotationsRangeMap.put(mapKey, requestedSet);
                }
            }
            else if (annotationGroup.equals(ID_UNDRSCR + "DMS"))
            {
            	// The id "strategy" range is auto, sequence, table or identity.
            	if ("strategy".equals(annotationItem))
            	{
            		requestedSet = new HashSet<String>();
            		requestedSet.add("auto");
            		requestedSet.add("sequence");
            		requestedSet.add("table");
            		requestedSet.add("identity");
            		
            		annotationsRangeMap.put(mapKey, requestedSet);
            	}
            }
            else if (annotationGroup.equals(ENTITY_UNDRSCR + "IdGenerator"))
            {
                if ("type".equals(annotationItem))
                {
                    requestedSet = new HashSet<String>();
                    requestedSet.add("sequence");
                    requestedSet.add("table");
                        
                    annotationsRangeMap.put(mapKey, requestedSet);
                }
            }
        }
        if (requestedSet == null)
        {
            // The immutable empty set signals an unrestricted value; callers test its size before
            // using contains.
            requestedSet = Collections.emptySet();
        }

        return requestedSet;

    }
    
    /**
     *  Checks if the entity is an introspected entity.
     */
    public static boolean isIntrospectedEntity(Entity entity)
    {
        // An entity is an introspected entity if it has a destination annotation
        String introspectedEntityName = entity.getAnnotationItem("ServerProperties", "Destination");
        // Any non-empty Destination makes the entity introspected, including a value of only
        // spaces.
        return ((introspectedEntityName != null) && (!introspectedEntityName.equals(""))); 
    }
    
    /**
	 * This method takes a fully qualified entity name and extract the first token.
     */
    public static String getModelNameForIntrospectedEntity(Entity entity)
    {
        String introspectedEntityName = entity.getAnnotationItem("ServerProperties", "Destination");
        if (introspectedEntityName != null)
        {
            // Only the text before the first dot is returned, e.g. "Sales.Orders.Item" gives
            // "Sales", and ".Item" gives an empty string.
            int indexOfDot = introspectedEntityName.indexOf('.');
            if (indexOfDot != -1)
            {
                return introspectedEntityName.substring(0, indexOfDot);
            }
            else
            {
                // A Destination without a dot has no model name, so checkIntrospectedEntity's
                // same-model test cannot match.
                return null;
            }
        }
        return null;
    }

    @Override
    public Collection<String> getAnnotationGroups(Annotations annotationObject)
    {
      List<String> result;
      // IdProperty and Filter are tested before Property, so an object matching both gets the more
      // specific list.
      if (annotationObject instanceof Model) 
      {
        result = getModelAnnotationGroupNames();
      }
      else if (annotationObject instanceof Entity)
      {
        result = getEntityAnnotationGroupNames();        
      }
      else if (annotationObject instanceof Service)
      {
          result = getServiceAnnotationGroupNames();
      }
      else if (annotationObject instanceof IdProperty)
      {
          result = getIdPropertyAnnotationGroupNames();
      }
      else if (annotationObject instanceof Filter)
      {
          result = getFilterAnnotationGroupNames();
      }
      else if (annotationObject instanceof Property)
      {
          result = getPropertyAnnotationGroupNames();
      }
      else
      {
        // Unrecognized objects get an immutable empty list; the other branches return a new list
        // on each call.
        result = Collections.emptyList();
      }
      return result;
      
    }

    protected List<String> getModelAnnotationGroupNames()
    {
        List<String> result =new ArrayList<String>();
        // Each group name here, prefixed with MODEL_UNDRSCR, has an entry in
        // getSetOfAllValidAnnotations.
        result.add("DMS");
        result.add("ServerProperties");
        result.add("JavaGeneration");
        return result;
    }
   
    protected List<String> getEntityAnnotationGroupNames()
    {
        List<String> result =new ArrayList<String>();
        result.add("DMS");
        result.add("ServerProperties");
        result.add("JavaGeneration");
        // "IdGenerator" is offered only for entities; its names sit under "ENTITY_IdGenerator".
        result.add("IdGenerator");
        return result;
    }

    protected List<String> getServiceAnnotationGroupNames()
    {
        List<String> result = new ArrayList<String>();
        // Prefixed with SERVICE_UNDRSCR these give the two service keys in the name table.
        result.add("JavaGeneration");
        result.add("DestinationInfo");
        return result;
    }

    protected List<String> getPropertyAnnotationGroupNames()
    {
        List<String> result = new ArrayList<String>();

        // Data properties expose only "DMS", matching the "PROPERTY_DMS" table.
        result.add("DMS");

        return result;
    }
    
    protected List<String> getIdPropertyAnnotationGroupNames()
    {
        List<String> result = new ArrayList<String>();

        // Id properties also expose only "DMS", read from the separate "ID_DMS" table.
        result.add("DMS");

        return result;
    }
    
    protected List<String> getFilterAnnotationGroupNames()
    {
        List<String> result = new ArrayList<String>();
        // Filters expose only "DMS", whose names are listed under "FILTER_DMS".
        result.add("DMS");
        return result;
    }
    
    @Override
    public Collection<String> getItemNames(Annotations annotationsObject, String annotationGroup)
    {
        Set<String> result = null;
        // Uses the same type order as getAnnotationGroups so each object maps to the same scope
        // prefix.
        if (annotationsObject instanceof Model)
        {
            result = getSetOfAllValidAnnotations(MODEL_UNDRSCR + annotationGroup);
        }
        else if (annotationsObject instanceof Entity)
        {
            result = getSetOfAllValidAnnotations(ENTITY_UNDRSCR + annotationGroup);
        }
        else if (annotationsObject instanceof Service)
        {
            result = getSetOfAllValidAnnotations(SERVICE_UNDRSCR + annotationGroup);
        }
        else if (annotationsObject instanceof IdProperty)
        {
            result = getSetOfAllValidAnnotations(ID_UNDRSCR + annotationGroup);
        }
        else if (annotationsObject instanceof Filter)
        {
            result = getSetOfAllValidAnnotations("FILTER_" + annotationGroup);
        }
        else if (annotationsObject instanceof Property)
        {
            // Property comes last so that IdProperty and Filter objects get their own prefixes
            // first.
            result = getSetOfAllValidAnnotations(PROP_UNDRSCR + annotationGroup);
        }
        else
        {
            // Unrecognized objects get a new mutable empty set, while an unknown group for a known
            // type gets the shared immutable empty set.
            result = new HashSet<String>();
        }
        return result;
    }
}
