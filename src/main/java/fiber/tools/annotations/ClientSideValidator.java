/*
 * Validates a model's names and annotations for client-side code generation, and records lookup
 * tables that generators query afterwards through the public getters. Visitor callbacks run
 * between preProcess, which rebuilds every map and cache, and postProcess, which resolves the
 * implicit services created during the walk and passes them back through this validator.
 * visitService stores currentService so the following visitFunction calls can map each function to
 * its service, while visitStructuredType pushes a type scope so visitFilter can map each filter to
 * the ambient entity. Structured types whose ServerType marks them as managed get a generated
 * implicit service with one function per chosen filter, plus create, update and delete functions
 * for entities. The service query methods throw until the model is resolved, and two of them cache
 * their combined lists on first use.
 */
package fiber.tools.annotations;

import fiber.core.api.Annotations;
import fiber.core.api.Declaration;
import fiber.core.api.Definition;
import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.Variant;
import fiber.core.api.service.Function;
import fiber.core.api.service.Parameter;
import fiber.core.api.service.Service;
import fiber.core.api.style.Style;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.view.View;
import fiber.core.impl.AbstractAnnotationValidator;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.service.FunctionImpl;
import fiber.core.impl.service.ServiceImpl;
import fiber.core.util.StringUtils;
import fiber.gen.as.utils.ASGenerationUtils;
import fiber.gen.as.wrapper.ASServiceWrapperGenerator;
import fiber.gen.as.wrapper.ServiceCollectionProvider;
import fiber.gen.util.GenerationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Annotation validator used by client-side generation code.
 */
public class ClientSideValidator extends AbstractAnnotationValidator implements ServiceCollectionProvider 
{
    // returns the validator installed on the model, or a new instance if none is installed
    public static ClientSideValidator getInstanceForModel(Model model)
    {
        // Reuses the validator registered on the model under ID; a null model, or one without a
        // registered validator, yields a new instance whose lookup maps stay unset until
        // preProcess runs on it.
        ClientSideValidator instance = null;
        if (model != null)
        {
            instance = (ClientSideValidator)model.getAnnotationValidator(ID);
        }
        return (instance == null? new ClientSideValidator() : instance);
        
    } // end getInstanceForModel()
    
    /**
     * @param function
     * @return The <code>Service</code> in which the given <code>Function</code> appears or null
     * if none is determined.
     */
    public Service getParentService(Function function)
    {
        // The map is an IdentityHashMap, so only the exact Function object passed to visitFunction
        // matches; a different but equal object gives null.
        return parentServicesMap.get(function);
        
    } // end getParentService()
    
    /**
     * @param filter
     * @return The <code>Entity</code> in which the given <code>Filter</code> appears or null
     * if none is determined.
     */
    public Entity getParentEntity(Filter filter)
    {
        // Filled by visitFilter with the ambient entity at the moment the filter was visited; keys
        // are compared by identity, as in getParentService.
        return parentEntitiesMap.get(filter);
        
    } // end getParentEntity()
    
    /**
     * If implicit, return the associated implicit filter.
     * @param function A <code>Function</code> which appears in a <code>Service</code> which wraps
     * an entity.
     * @return the backing filter, or null if the parent service is not implicit.
     */
    public Filter getBackingFilter(Function function)
    {
        // The function must already have been visited, because its parent service comes from
        // parentServicesMap.
        Filter backingFilter = null;
        Service parentService = getParentService(function);
        // Generated functions of an implicit service take the name of the filter they were built
        // from, so a lookup by function name on the corresponding type finds that filter; names
        // such as "createOrder" usually match no filter and give null.
        if (parentService.isImplicit())
        {
            StructuredType entity = parentService.getCorrespondingStructuredType();
            backingFilter = entity.getFilter(function.getName());
        }
        return backingFilter;
        
    } // end getBackingFilter()
    
    public boolean isLCDSManaged(StructuredType rootEntityType)
    {
        // A missing annotation gives null, which equals neither literal, so the result is false;
        // the comparison is exact and case-sensitive.
        String serverType = rootEntityType.getAnnotationItem("ServerProperties", "ServerType");
        return ("LCDS".equals(serverType) 
                || "LCDS-introspected".equals(serverType));
        
    } // end isLCDSManaged()

    /**
     * @param type
     * @return true if the identified <code>StructuredType</code> is SAP-backed.
     */
    public boolean isSAPBacked(StructuredType type)
    {
        // Returns null when the type has no group of that name, which leaves the result false.
        Map<String, String> sapGroup = type.getAnnotationGroup("SAP");
        boolean isSAPbacked = false;
        if (sapGroup != null)
        {
            // Only the presence of both keys is tested; their values, even empty ones, are not
            // inspected.
            isSAPbacked = sapGroup.containsKey("destinationId") && sapGroup.containsKey("bapiName");
        }
        
        return isSAPbacked;
    }
    
    /**
     * @param filter
     * @return A <code>Collection</code> of String values representing property names which were identified
     * in the <code>propertySpecifier</code> annotation within the given <code>Filter</code>.
     */
    public Collection<String> getPropertiesInSpecifier(Filter filter)
    {
        // Entries are stored only when a propertySpecifier validated successfully, so filters
        // without one, or with an invalid one, give null.
        return propertySpecifiersMap.get(filter);
        
    } // end getPropertiesInSpecifier()
    
    /**
     * @param function
     * @return A <code>Collection</code> of String values representing property names which were identified
     * in the <code>propertySpecifier</code> annotation within the backing filter for the given <code>Function</code>.
     */
    public Collection<String> getPropertiesInSpecifier(Function function)
    {
        // For functions of explicit services getBackingFilter returns null, so the lookup falls
        // back to the entry visitFunction stored under the function itself.
        Filter filter = getBackingFilter(function);
        if (filter != null)
        {
            // Backing filters of implicit services carry the specifier, stored under the filter by
            // visitFilter.
            return propertySpecifiersMap.get(filter);
        }
        else
        {
            // Gives null both for functions without a stored specifier and for the generated
            // create, update and delete functions.
            return propertySpecifiersMap.get(function);
        }
        
    } // end getPropertiesInSpecifier()

    /**
     * @param function
     * @return The DMS annotation group of the backing filter for implicit services, otherwise the annotation
     * group named after the function on the returned persistent entity, or null if there is none.
     */
    public Map<String, String> getDataManagementInfo(Function function)
    {
        // Routing matches setDataManagementAnnotation: implicit services read the backing filter's
        // DMS group, explicit ones a group on the returned entity.
        Map<String, String> retval = null;
        Service parentService = getParentService(function);
        if (parentService.isImplicit())
        {
            Filter backingFilter = getBackingFilter(function);
            // The create, update and delete functions have no backing filter.
            if (backingFilter != null)
            {
                retval = backingFilter.getAnnotationGroup("DMS");
            }
        }
        else
        {
            // For example, a function "findOrders" returning Order[] resolves to the entity Order,
            // and the group read is Order's group named "findOrders".
            Entity entity = getCorrespondingEntity(function);
            if (entity != null)
            {
                retval = entity.getAnnotationGroup(function.getName());
            }
        }
        return retval;
        
    } // end getDataManagementInfo()

    /**
     * Retrieves a trimmed data management annotation value for the given function, or null if it is missing or empty.
     * 
     * @param function
     * @param annotationName
     */
    public String getDataManagementAnnotation(Function function, String annotationName)
    {
        // A missing map, a missing key or a value that trims to empty all give null; "  id " comes
        // back as "id".
        return getAnnotationItem(getDataManagementInfo(function), annotationName);
        
    } // end getDataManagementAnnotation()
    
    /**
     * Sets an annotation on the backing filter for an implicit <code>Service</code>, or on the
     * persistent entity returned by the given <code>Function</code> otherwise.
     * 
     * @param function
     * @param annotationName
     * @param value
     */
    public void setDataManagementAnnotation(Function function, String annotationName, String value)
    {
        // The function must have been visited so that its parent service is known.
        Service parentService = getParentService(function);
        if (parentService.isImplicit())
        {
            Filter backingFilter = getBackingFilter(function);
            // Implicit filters reject annotations, so this path raises
            // UnsupportedOperationException instead of writing.
            if (!backingFilter.isImplicit())
            {
                // Writes the item into the filter's DMS group, the same group
                // getDataManagementInfo reads for implicit services.
                backingFilter.setAnnotationItem("DMS", annotationName, value);
            }
            else
            {
                throw new UnsupportedOperationException("Cannot set annotations on an implicit filter.");
            }
        }
        else
        {
            // Uses the same return-type resolution as getDataManagementInfo, so the item lands in
            // the group that method reads back.
            Entity entity = getCorrespondingEntity(function);
            if (entity == null)
            {
                // Raised when the return type, or the leaf type of a collection return, is not a
                // persistent entity.
                throw new IllegalArgumentException("Function " + function.getName() + " does not return a persistent entity");
            }
            entity.setAnnotationItem(function.getName(), annotationName, value);
        }
        
    } // end setDataManagementAnnotation()
    
    /**
     * Only an implicit filter is replaced; null or an explicit filter is returned unchanged.
     */
    public Filter makeFilterExplicit(Filter filter)
    {
        if (filter != null && filter.isImplicit())
        {
            // The cast assumes implicit filters are CriteriaFilter instances; any other implicit
            // kind would throw ClassCastException here.
            CriteriaFilter implicitFilter = (CriteriaFilter)filter;
            // The copy keeps the location, name and criteria expression; null is passed as the
            // last argument of newCriteriaFilter.
            Filter newFilter = resolver.getDefinitionFactory().newCriteriaFilter(
                    implicitFilter.getLocation(), implicitFilter.getName(), implicitFilter.getCriteriaExpression(), null);
            // Relies on parentEntitiesMap, so the implicit filter must have passed through
            // visitFilter before this call.
            getParentEntity(implicitFilter).addChild(newFilter);
            return newFilter;
        }
        return filter;
        
    } // end makeFilterExplicit()
    
    /**
     * Shared helper that normalises an annotation value: a null map or missing name gives null, "
     * x " becomes "x", and "   " becomes null.
     */
    private String getAnnotationItem(Map<String, String> annotations, String name)
    {
        String result = null;
        if (annotations != null)
        {
            result = annotations.get(name);
            if (result != null)
            {
                result = result.trim();
                result = (result.length() > 0? result : null);
            }
        }
        return result;
    }
    
    /**
     * @param function
     * @return the <code>Entity</code> corresponding to the return type of the given <code>Function</code>
     * or null if the function does not return a persistent entity object.
     */
    private Entity getCorrespondingEntity(Function function)
    {
        // Collection returns are unwrapped to their leaf type first, so a function returning
        // Order[] maps to Order.
        Type functionReturnType = function.getSignature().getReturnType();
        if (functionReturnType.isCollectionType())
        {
            functionReturnType = functionReturnType.getLeafType();
        }
        // Any leaf type that is not a persistent entity, such as a scalar, gives null.
        return functionReturnType.isPersistentEntity()? (Entity)functionReturnType : null;
        
    } // end getCorrespondingEntity()
    
    /**
     * @return this validator's ID.
     */
    public String getId()
    {
        // Returns the same constant getInstanceForModel uses for the registry lookup.
        return ID;
        
    } // end getId()
    
    /**
     * Initializes internal collections.
     */
    @Override
    public boolean preProcess()
    {
        // Identity maps are used because model objects are the keys and must match by reference,
        // not by equals.
        parentServicesMap = new IdentityHashMap<Function, Service>();
        parentEntitiesMap = new IdentityHashMap<Filter, Entity>();
        // Keyed by Declaration so filters and functions share one map; getPropertiesInSpecifier
        // looks up either kind.
        propertySpecifiersMap = new IdentityHashMap<Declaration, Collection<String>>();
        
        // reset data structures associated with service query methods.
        allServicesCache = null;
        // Filled by generateImplicitService while types are visited and iterated in postProcess;
        // keys are the generated service names.
        implicitServicesCache = new HashMap<String, Service>();
        // Both explicit services with a ServiceType annotation and every generated implicit
        // service are added here.
        annotatedServicesCache = new ArrayList<Service>();
        unAnnotatedServicesCache = null;
                
        // create a blank set of definition names for the new definitions checker
        seenDefintionNames = new HashSet<String>();
        
        // Always succeeds; it only resets state, so calling it again discards everything recorded
        // by an earlier walk.
        return true;
    }
    
    /**
     * Performs the definition name check, rejects functions named like service wrapper keywords and, for explicit
     * services, records annotated services and validates the service annotations including
     * JavaGeneration.additionalentities.
     */
    @Override
    public boolean visitService(Service service)
    {
        // Pushes an error counter; the visit reports success only when the matching popErrorCount
        // finds no errors added in between.
        buildContext.pushErrorCount();
        
        // record the service name for the case-insensitive collision check
        verifyNoCaseInsensitiveNameCollisions(service);        
        
        // Must be set before the service's functions are visited, since visitFunction and
        // validateASKeywordsInFunction read it.
        currentService = service;
        // Any function whose name matches one of the wrapper generator's Keyword values is
        // reported, one error per matching keyword.
        for (ASServiceWrapperGenerator.Keyword functionName : ASServiceWrapperGenerator.Keyword.values())
        {
            // Checks by name through getFunction, so no function objects are walked here.
            if (service.getFunction(functionName.toString()) != null)
            {
                buildContext.error(
                    "The ActionScript Service Wrapper Generator does not support services containing a function named \"{0}\".  Please modify the name of this function in service \"{1}\"", 
                    functionName.toString(), service.getName());
            }                    
        }
        // Implicit services skip the annotation checks; they are the generated ones revisited in
        // postProcess.
        if (!service.isImplicit())
        {
            // a service with a ServiceType annotation counts as annotated
            String serviceType = service.getAnnotationItem("ActionScriptGeneration", "ServiceType");                 
            // Any non-null ServiceType value marks the service as annotated.
            if (serviceType != null)
            {
                // ServiceType "AbstractServiceExtension" needs a ServiceControl annotation; the
                // service is still recorded as annotated after the error.
                if ("AbstractServiceExtension".equals(serviceType) && service.getAnnotationItem("ActionScriptGeneration", "ServiceControl") == null)
                {
                    buildContext.error("\"ServiceControl\" annotation must be set when \"ServiceType\" is set to \"AbstractServiceExtension\"");                 
                }
                // getUnAnnotatedServices subtracts this collection from all services, so this line
                // decides which list a service ends up in.
                annotatedServicesCache.add(service);
            }                
        
            // Validate more service annotations
            Collection<String> groups = getAnnotationGroups(service);
            // For services these are ActionScriptGeneration and JavaGeneration, as listed in
            // getServiceAnnotationGroups.
            for (String group : groups)
            {
                GenerationUtils.validateAnnotations(group, service, buildContext);                
            }
            
            // validate <additionalentities> JavaGeneration annotation for the service
            String additionalEntitiesStr = service.getAnnotationItem("JavaGeneration", "additionalentities");
            // The value is a comma-separated list of entity names, e.g. "Order, Customer".
            if (additionalEntitiesStr != null && !additionalEntitiesStr.equals(""))
            {
                // Each piece is trimmed below, so "Order, Customer" yields lookups for "Order" and
                // "Customer".
                String[] additionalEntities = additionalEntitiesStr.split(",");
                for (String additionalEntityName : additionalEntities)
                {
                    additionalEntityName = additionalEntityName.trim();
                    // The lookup is by exact name in the resolved model; an unknown name and a
                    // non-persistent entity each add a separate error.
                    Entity entity = resolver.getModel().getEntity(additionalEntityName);
                    if (entity == null)
                    {
                        buildContext.error(
                            service.getLocation(),
                            "Service \"{0}\" references an entity \"{1}\", in the JavaGeneration.additionalentities annotation, not found in model",
                            service.getName(),
                            additionalEntityName);
                    }
                    else if (!entity.isPersistentEntity())
                    {
                        buildContext.error(
                            service.getLocation(),
                            "Service \"{0}\" references an entity \"{1}\", in JavaGeneration.additionalentities annotation, is not a persistent entity",
                            service.getName(),
                            additionalEntityName);
                    }
                }
            }
        }            
        
        // A false result reflects only errors raised during this visit, not earlier ones.
        return (buildContext.popErrorCount() == 0);
        
    } // end visitService()
    
    /**
     * Adds the current function to the parent service map, and validates that it does not clash with ActionScript keywords.
     */
    @Override
    public boolean visitFunction(Function function)
    {
        // Errors from the keyword, annotation, specifier and varargs checks all count toward this
        // visit's result.
        buildContext.pushErrorCount();
        
        // Must run while currentService is still this function's service, since the check reads
        // its name and implicit flag.
        validateASKeywordsInFunction(function);
        // This entry is what getParentService, getBackingFilter and the data management helpers
        // rely on later.
        parentServicesMap.put(function, currentService);
        
        // Functions of implicit services skip these checks; their specifiers are handled on the
        // backing filters in visitFilter.
        if (!currentService.isImplicit())
        {   
            // Validate function-scoped annotations
            Collection<String> groups = getAnnotationGroups(function);
            for (String group : groups)
            {
                GenerationUtils.validateAnnotations(group, function, buildContext);                
            }
            
            // Validate propertySpecifier annotation.
            String propertySpecifier = getAnnotationItem(getDataManagementInfo(function), "propertySpecifier");
            if (propertySpecifier != null)
            {
                // The entity passed here is null when the function does not return a persistent
                // entity; a null result is not stored.
                Collection<String> properties = ASGenerationUtils.validatePropertySpecifier(
                        getCorrespondingEntity(function), propertySpecifier, buildContext);
                if (properties != null)
                {
                    // Stored under the function itself, which is where
                    // getPropertiesInSpecifier(Function) looks for explicit services.
                    propertySpecifiersMap.put(function, properties);
                }
            }
        }
        
        // Runs for every function, including generated DefaultFill functions, which carry
        // variableArguments with an opaque[] last parameter.
        validateVarArgsSignature(function);
        
        return (buildContext.popErrorCount() == 0);

    } // end visitFunction()

    /**
     * Validates all annotations in the model are valid.
     */
    @Override
    public boolean visitModel(Model model)
    {
        // Validates the model-level ActionScriptGeneration and JavaGeneration groups only.
        buildContext.pushErrorCount();
        Collection<String> groups = getAnnotationGroups(model);
		for (String group : groups)
		{
	        // Each group is validated against the item names getItemNames returns for a Model.
	        GenerationUtils.validateAnnotations(group, model, buildContext);			
		}
        return (buildContext.popErrorCount() == 0);
    } 
    
    /**
     * Views are validated as regular structured types.
     */
    @Override
    public boolean visitView(View view)
    {
        // Views take only the structured-type path and skip the entity-only data management checks
        // in visitEntity.
        return visitStructuredType(view);
        
    }
    
    /**
     * Performs the same validations done on structured types plus the data management checks for entities
     * which are not LCDS managed.
     */
    @Override
    public boolean visitEntity(Entity entity)
    {
        // The data management checks run only if the structured-type checks passed; otherwise the
        // result is false at once.
        if (visitStructuredType(entity))
        {
            buildContext.pushErrorCount();
            
            // Types whose ServerType marks them as managed skip the DataManagement checks
            // entirely.
            if (!isLCDSManaged(entity))
            {
                // verify that there are no duplicate values in the data management annotations
                ASGenerationUtils.validateAnnotationValueUniqueness("DataManagement", entity, buildContext);
                
                // run data management annotation validation
                ASGenerationUtils.validateAnnotations("DataManagement", entity, buildContext);
                
                // Checks the groups named by DataManagement.fillFunc against the set of known fill
                // annotations.
                validateFillFuncAnnotations(entity);
            }
            
            // Only errors from the data management block count here; the structured-type errors
            // were already counted by its own visit.
            return (buildContext.popErrorCount() == 0);    
        }
        else
        {
            return false;
        }
    } // end visitEntity()
    
    /**
     * Validates names and annotations of a structured type, generates the implicit service for LCDS managed
     * types and visits its implicit filters.
     * 
     * @param sType A <code>Entity</code>, <code>View</code> or <code>Group</code>.
     * @return <code>true</code> if no errors were detected; <code>false</code> otherwise.
     */
    public boolean visitStructuredType(StructuredType sType)
    {
        // The counter covers the name, annotation, keyword and implicit filter checks below.
        buildContext.pushErrorCount();
        
        // Types share seenDefintionNames with services, so a service "Orders" and an entity
        // "orders" collide, whichever is visited first.
        verifyNoCaseInsensitiveNameCollisions(sType);
        validateNoUnderscoreModelProp(sType);
        validateNoFunctionRefsInSelector(sType);
        
        
        // Validate structured type-scoped annotations
        Collection<String> groups = getAnnotationGroups(sType);
        // For structured types the groups are ActionScriptGeneration, ServerProperties and
        // JavaGeneration.
        for (String group : groups)
        {
            GenerationUtils.validateAnnotations(group, sType, buildContext);                
        }
        
        // Only managed types get an implicit service, so only they appear in getImplicitServices.
        if (isLCDSManaged(sType))
        {
            // Presence alone decides: any value, even "false", marks the destination as custom.
            boolean customDestination = (sType.getAnnotationItem("ServerProperties", "CustomDestinationFlag") != null);
            if (customDestination)
            {
                // A custom destination without a Destination annotation reports an error, but the
                // implicit service is still generated.
                if (sType.getAnnotationItem("ServerProperties", "Destination") == null)
                {
                    buildContext.error(sType.getLocation(), "The ServerProperties.Destination annotation must be set for custom destinations.");
                }
            }
            // A custom destination limits the generated functions to DECLARED filters; otherwise
            // ALL filters are used.
            generateImplicitService(sType, customDestination);
        }
        
        // Keyword checks cover the type name, its properties and its methods.
        validateASKeywordsInType(sType);
        
        // Pushing the type scope makes getAmbientEntity in visitFilter return this type; popScope
        // must follow so later visits see the outer scope.
        resolver.pushTypeScope(sType);
        // Only IMPLICIT filters are visited here; declared filters arrive through
        // visitCriteriaFilter and visitPassthroughFilter.
        for (Filter filter : sType.getFilters(Filter.Kind.IMPLICIT))
        {
            visitFilter(filter);
        }
        resolver.popScope();         
                
        return (buildContext.popErrorCount() == 0);
    } // end visitStructuredType()
        
    @Override
    public boolean visitCriteriaFilter(CriteriaFilter filter)
    {
        // Criteria filters share visitFilter's checks and parent recording.
        return visitFilter(filter);
        
    }
    
    @Override
    public boolean visitPassthroughFilter(PassthroughFilter filter)
    {
        // Passthrough filters take the same path as criteria filters.
        return visitFilter(filter);
        
    }
    
    /**
     * Reports the second and later definitions whose lower-cased names repeat an earlier one; the
     * first occurrence always passes.
     */
    private void verifyNoCaseInsensitiveNameCollisions(Definition definition)
    {
        // Lower-casing both stored and tested names makes "Order" and "ORDER" count as the same.
        if (seenDefintionNames.contains(definition.getName().toLowerCase()))
        {
            buildContext.error(
                definition.getLocation(),
                "The ActionScript Generator does not support models where an entity and service have case-insensitive identical names.  The model contains a service and an entity called \"{0}\"", 
                definition.getName()
            );
        }
        // Added even after an error, so a third collision with the same name reports again.
        seenDefintionNames.add(definition.getName().toLowerCase());
    }

    /**
     * Validates propertySpecifier annotation if any.
     * 
     * @param filter
     * @return <code>true</code> if no errors were detected; <code>false</code> otherwise.
     */    
    protected boolean visitFilter(Filter filter)
    {
        // Each filter gets its own counter, so the result reflects only this filter's errors.
        buildContext.pushErrorCount();
        
        // The ambient entity comes from the scope currently on the resolver's stack.
        Entity parentEntity = getResolver().getAmbientEntity();
        // Recorded before validation so getParentEntity and makeFilterExplicit work even if later
        // checks fail.
        parentEntitiesMap.put(filter, parentEntity);
        
        // Read directly from the DMS group on the filter, unlike functions, which go through
        // getDataManagementInfo.
        String propertySpecifier = filter.getAnnotationItem("DMS", "propertySpecifier");
        if (propertySpecifier != null)
        {
            Collection<String> properties = ASGenerationUtils.validatePropertySpecifier(parentEntity, propertySpecifier, buildContext);
            if (properties != null)
            {
                // Stored under the filter, where getPropertiesInSpecifier finds it, directly or
                // through a function's backing filter.
                propertySpecifiersMap.put(filter, properties);
            }
        }
        
        // Validate filter-scoped annotations
        Collection<String> groups = getAnnotationGroups(filter);
        for (String group : groups)
        {
            GenerationUtils.validateAnnotations(group, filter, buildContext);                
        }

        return (buildContext.popErrorCount() == 0);
    } // end visitFilter()
    
    /**
     * Validates that a variable arguments signature is correct
     */
    @Override
    public boolean visitMethod(Method method)
    {
        // Methods get the varargs check plus their annotation groups, but no keyword check here;
        // visitStructuredType covers method names.
        buildContext.pushErrorCount();
        
        validateVarArgsSignature(method);
        // Validate method-scoped annotations
        Collection<String> groups = getAnnotationGroups(method);
        for (String group : groups)
        {
            GenerationUtils.validateAnnotations(group, method, buildContext);                
        }
        return (buildContext.popErrorCount() == 0);
    }
    
    /**
     * Resolves the generated implicit services and runs this validator on them.
     */
    @Override
    public boolean postProcess()
    {
        // Starts true, so with no implicit services postProcess succeeds.
        boolean resolutionSuccess = true;
        // Generated services are not yet resolved, so each goes through the resolution stages
        // here.
        for (Service service : implicitServicesCache.values())
        {                
            // The && chain stops a service at its first failing stage, while &= keeps processing
            // the remaining services; the last stage hands the service to this validator, which
            // records parent services for its generated functions.
            resolutionSuccess &= service.buildStructure(resolver, buildContext) && service.parseTerms(resolver, buildContext)
                && service.typeTerms(resolver, buildContext) && service.checkGuards(resolver, buildContext)
                && service.acceptAnnotationValidator(this);
        }
                
        // explicitly null this reference so that clients never have it
        currentService = null;
        
        // False if any implicit service failed any stage.
        return resolutionSuccess;
        
    } // end postProcess()
    
    /**
     * Reports if an entity or top-level property has the name of an ActionScript keyword, or
     * if an entity has a name that clashes with an ActionScript top-level class.
     * 
     * @param sType A <code>StructuredType</code> which can also be a <code>Entity</code>, a <code>View</code> or a <code>Group</code>.
     */
    private void validateASKeywordsInType(StructuredType sType)
    {
        // check the name of the entity
        if (forbiddenTopLevelClassNames.contains(sType.getName()))
        {
            // Only names in forbiddenTopLevelClassNames are errors; the check is exact and
            // case-sensitive.
            buildContext.error(sType.getLocation(),
                "ActionScript generation is not supported for entities whose names clash with this top level (no package) ActionScript classes."
                + "  Entity \"{0}\" clashes with an AS top level class.", sType.getName());
        }
        // "Error" sits in both sets, so a type named Error gets both an error and a warning.
        if (warningTopLevelClassNames.contains(sType.getName()))
        {
            buildContext.warn(sType.getLocation(),
                "Entity \"{0}\" clashes with an ActionScript top level (no package) class. You may encounter problems referencing the actual ActionScript class {0} from code in the same package.",
                sType.getName());
        }
        
        // report any properties or methods that clash with AS keywords
        for (Property prop : sType.getProperties())
        {
            // Matching is exact, so a property "Class" passes while "class" is reported.
            if (actionScriptKeywords.contains(prop.getName()))
            {
                buildContext.error(prop.getLocation(),
                    "ActionScript generation is not supported for entities containing properties or methods that clash with ActionScript keywords."
                    + "  Entity \"{0}\" contains illegal property \"{1}\".", sType.getName(), prop.getName());
            }
        }
        for (Method method: sType.getMethods())
        {
            // Methods are checked against the same keyword set as properties, with the same
            // message.
            if (actionScriptKeywords.contains(method.getName()))
            {
                buildContext.error(method.getLocation(),
                    "ActionScript generation is not supported for entities containing properties or methods that clash with ActionScript keywords."
                    + "  Entity \"{0}\" contains illegal method \"{1}\".", sType.getName(), method.getName());
            }
        }        
    }
    
    /**
     * Reports if a function or function argument name is named like an ActionScript keyword
     * @param function
     */
    private void validateASKeywordsInFunction(Function function)
    {
        // Applies to functions of both implicit and explicit services.
        if (actionScriptKeywords.contains(function.getName()))
        {
            buildContext.error(function.getLocation(),
                "ActionScript generation is not supported for services containing functions or function arguments that clash with ActionScript keywords."
                + "  Service \"{0}\" contains illegal function \"{1}\".", currentService.getName(), function.getName());
        }
        // Parameter names are checked only for explicit services; generated implicit functions
        // take their names from filter parameters, which are not checked here.
        if (!currentService.isImplicit())
        {
	        FunctionType sig = function.getSignature();
	        // Each parameter named like a keyword adds its own error.
	        for (String argName : sig.getParameterNames())
	        {
	            if (actionScriptKeywords.contains(argName))
	            {
	                buildContext.error(function.getLocation(),
	                        "ActionScript generation is not supported for services containing functions or function arguments that clash with ActionScript keywords."
	                        + "  Service \"{0}\" contains function \"{1}\" with illegal argument \"{2}\".", 
	                        currentService.getName(), function.getName(), argName);
	            }
	        }
        }
    }    

    /**
     * Validate that a function beholden to variable arguments will have a last parameter that's of type collection
     * @param function
     */
    private void validateVarArgsSignature(Function function)
    {
        // Boolean.parseBoolean accepts "true" in any case; a missing annotation is null and gives
        // false.
        boolean isVarList = Boolean.parseBoolean(function.getAnnotationItem("FunctionSignature", "variableArguments"));
        if (isVarList)
        {
            FunctionType signature = function.getSignature();
            // The last parameter is at index arity minus one, e.g. index 2 for a three-parameter
            // function.
            Type lastParamType = signature.getParameterType(signature.getArity() - 1);
            // A null type or any non-collection type is reported.
            if (lastParamType == null || !lastParamType.isCollectionType())
            {
                buildContext.error(function.getLocation(), 
                    "The last parameter of a function or method must be a collection in order to support variable length arguments.");                    
            }
        }
    }

    /**
     * Ensures that _model is not in our model as a property, service or view
     * because _model is a reserved word in Value Object Generation
     * 
     * @param type
     */
    private void validateNoUnderscoreModelProp(StructuredType type) 
    {
        // The lookup is by exact child name, so "_Model" is not matched.
        if (type.getChildByName("_model") != null)
        {
            buildContext.error("The name \"_model\" is a reserved word in Value Object Generation.  Please modify this name in your entity or view definition.");
        }  
    }

    private void validateNoFunctionRefsInSelector(StructuredType type)
    {
        // Every variant whose selector yields any service reference adds one error naming its
        // selector expression.
        for (Variant variant : type.getVariants())
        {
            // The flags passed to getSelectorServiceReferences are kept as they stand; only a
            // non-empty result matters here.
            if (variant.getSelectorServiceReferences(false, true).size() > 0)
            {
                buildContext.error("ActionScript value object generation not supported for entities or views containing variants with references to function calls.  Variant with the following selector expression \"{0}\" contains at least one function reference", variant.getSelectorExpression());
            }
        }
    }
    
    /**
     * Validates that the annotation groups named in the fillFunc annotation contain only known annotations.
     * @param entity
     */
    private void validateFillFuncAnnotations(Entity entity)
    {
        // The value lists annotation group names, e.g. "fillAll, fillByName" names the groups
        // "fillAll" and "fillByName" on the same entity.
        String fillFuncs = entity.getAnnotationItem("DataManagement",
                "fillFunc");
        if (fillFuncs == null)
        {
            // Entities without fillFunc have nothing to check.
            return;
        }

        // Names are trimmed before use, so spaces around commas do not matter.
        String[] fillFuncsArr = StringUtils.split(fillFuncs, ',');
        for (String fillFunc : fillFuncsArr)
        {
            // A listed name with no matching group is ignored rather than reported.
            Map<String, String> fillAnnotGroup = entity.getAnnotationGroup(fillFunc.trim());

            // Check if the annotations in the group are known to us
            if (fillAnnotGroup != null)
            {
                // The valid set is fetched for every group, from ASGenerationUtils under the key
                // "fillFuncAnnotGroup".
                Set<String> validAnnots = ASGenerationUtils
                        .getSetOfAllValidEntityAnnotations("fillFuncAnnotGroup");

                for (String fillAnnot : fillAnnotGroup.keySet())
                {
                    // Each unknown key adds one error naming the key and the trimmed group name.
                    if (!validAnnots.contains(fillAnnot))
                    {
                        buildContext
                                .error("Unknown annotation \"{0}\" included in the fill annotation group \"{1}\"",
                                        fillAnnot, fillFunc.trim());
                    }
                }
            }
        }
    }    
    
    /**
     * Checks whether the given string is a reserved ActionScript keyword
     * @param word The word to check for ActionScript keyword collision
     * @return <code>true</code> if the given word is a reserved ActionScript keyword.
     */
    public static boolean isActionScriptKeyword(String word)
    {
        // Uses the same case-sensitive set as the validation methods; generateImplicitService
        // calls it to pick a safe argument name.
        return actionScriptKeywords.contains(word);
    }
    
    /**
     * @param word The word that may be a name of a top level class in ActionScript.
     * @return true if the given word is the name of a top level class in ActionScript.
     */
    public static boolean isTopLevelClass(String word)
    {
        // Tests only the forbidden set, which holds "Error"; names only in
        // warningTopLevelClassNames give false.
        return forbiddenTopLevelClassNames.contains(word);
        
    } // end isTopLevelClass()
    
    /**
     * The model must be resolved first; otherwise throwIfModelUnresolved raises
     * IllegalStateException.
     */
    public Collection<Service> getAllServices()
    {
        throwIfModelUnresolved("getAllServices");
        
        // Built once per preProcess; later calls return the same list even if services are added
        // after it.
        if (allServicesCache == null)
        {
            allServicesCache = new ArrayList<Service>();
            // Explicit services come first, then implicit ones, in map iteration order.
            allServicesCache.addAll(getExplicitServices());
            allServicesCache.addAll(getImplicitServices());
        }
        return allServicesCache;
        
    } // end getAllServices()
    
    public Collection<Service> getAnnotatedServices()
    {
        // Returns the live collection, which generateImplicitService and visitService keep adding
        // to.
        throwIfModelUnresolved("getAnnotatedServices");
        return annotatedServicesCache;
        
    } // end getAnnotatedServices()
    
    public Collection<Service> getExplicitServices()
    {
        // The only query here without the resolution check; it reads the model directly each time.
        return resolver.getModel().getServices(); 
        
    } // end getExplicitServices()
    
    public Collection<Service> getImplicitServices()
    {
        // Returns the map's live values view, not a copy.
        throwIfModelUnresolved("getImplicitServices");
        return implicitServicesCache.values();
        
    } // end getImplicitServices()
    
    public Service getService(String serviceName)
    {
        // Explicit services are searched before implicit ones, so an explicit service shadows an
        // implicit service of the same name.
        throwIfModelUnresolved("getService");
        
        // first check explicit models
        Service service = resolver.getModel().getService(serviceName);
        
        // Implicit services are found by their generated name, such as "OrderService".
        if (service == null)
        {
            // next check the implicit service cache
            service = implicitServicesCache.get(serviceName);
        }
        
        return service;
        
    } // end getService()
    
    public Collection<Service> getUnAnnotatedServices()
    {
        throwIfModelUnresolved("getUnAnnotatedServices");
        
        // Built once per preProcess and reused on later calls.
        if (unAnnotatedServicesCache == null)
        {
            unAnnotatedServicesCache = new ArrayList<Service>();
            unAnnotatedServicesCache.addAll(getAllServices());
            // removeAll uses Service equality, and implicit services are always in the annotated
            // list, so the result holds only explicit services without ServiceType.
            unAnnotatedServicesCache.removeAll(getAnnotatedServices());
        }
        
        return unAnnotatedServicesCache;
        
    } // end getUnAnnotatedServices() 
    
    
    private void throwIfModelUnresolved(String attemptedCall)
    {
        // Guards the query methods that depend on the walk having finished.
        if (!resolver.getModel().isResolved())
        {
            throw new IllegalStateException(attemptedCall + " cannot be completed before model is fully resolved.");
        }
        
    }
    
    /**
     * Builds the implicit service for a managed type, registers it in the caches, and leaves
     * resolution to postProcess.
     */
    private void generateImplicitService(StructuredType type, boolean customDestination)
    {
        // The service name is the type name plus "Service", e.g. "Order" gives "OrderService"; the
        // location is null.
        ServiceImpl service = new ServiceImpl(null, type.getName() + "Service");
        // Marked implicit so visitService and visitFunction skip the explicit-only checks and
        // getBackingFilter routes through filters.
        service.setImplicit(true);
        // getBackingFilter finds the filters through this link.
        service.setCorrespondingStructuredType(type);
        
        // set the service backend type
        service.setAnnotationItem("ServiceTypeGroup", 
            "ServiceBackendType", 
            "LCDS");
        
        // Custom destinations use only DECLARED filters, others ALL filters, as passed in from
        // visitStructuredType.
        Filter.Kind filterKind = (customDestination ? Filter.Kind.DECLARED : Filter.Kind.ALL);
        // also pass along the desired package, if set
        if (type.getAnnotationItem("ActionScriptGeneration", "Package") != null)
        {
            // Copies the type's package annotation to the service so both share it.
            service.setAnnotationItem("ActionScriptGeneration", 
                    "Package", 
                    type.getAnnotationItem("ActionScriptGeneration", "Package"));            
        }
        // One function is generated per filter of the chosen kind, in the order getFilters returns
        // them.
        for (Filter filter : type.getFilters(filterKind))
        {
            FunctionType filterFuncType = filter.getSignature();
            StringBuilder argExpr = new StringBuilder();
            boolean varArgs = false;
            // DefaultFill must equal "true" exactly; "True" falls through to the parameter list.
            if (TRUE.equals(filter.getAnnotationItem("ActionScriptGeneration", "DefaultFill")))
            {
                // A DefaultFill function takes a single collection parameter, which satisfies
                // validateVarArgsSignature later.
                argExpr.append("args : opaque[]");
                varArgs = true;
            }
            else
            {
	            // Rebuilds the filter's parameters as text, e.g. parameters id:int and name:string
	            // give "id : int, name : string".
	            for (int i = 0; i < filterFuncType.getArity(); ++i)
	            {
	                // The separator is written before every parameter except the first.
	                if (i != 0)
	                {
	                    argExpr.append(", ");
	                }
	                
	                argExpr.append(filterFuncType.getParameterName(i))
	                    .append(" : ")
	                    .append(filterFuncType.getParameterType(i).getExpression());                    
	            }
            }
            // The function keeps the filter's name, which is how getBackingFilter finds the filter
            // again; the return type is the filter's return type expression.
            FunctionImpl function = FunctionImpl.newPrototype(
                new LocationImpl(""), 
                filter.getName(),
                argExpr.toString(),
                filter.getSignature().getReturnType().getExpression()
            );
            // Every generated filter function is marked in the "analyze group" group.
            function.setAnnotationItem("analyze group", "analyzed",
                TRUE);
            if (varArgs)
            {
                // Set only for DefaultFill functions, which validateVarArgsSignature then checks.
                function.setAnnotationItem("FunctionSignature", "variableArguments", TRUE);
            }
            service.addFunction(function);                
        }
        // Only entities get create, update and delete; views receive filter functions only.
        if (type.isEntity())
        {
            // The argument name is the uncapitalized type name, e.g. "Order" gives "order".
            String argName = StringUtils.uncapitalize(type.getName());
            if (isActionScriptKeyword(argName))
            {
                // Keyword clashes fall back to "item", e.g. a type "Class" would otherwise give
                // the argument "class".
                argName = "item";
            }
            // For entity Order this gives "createOrder" with argument "order : Order" and return
            // type void.
            String createName = CREATE_FUNCTION_NAME + type.getName();
            String createArgExpr = argName + " : " + type.getName();
            FunctionImpl createFunction = FunctionImpl.newPrototype(
                new LocationImpl(""), 
                createName,
                createArgExpr,
                VOID_FUNCTION_RETURN_TYPE
            );
            service.addFunction(createFunction);                        
            
            // Update reuses the same argument expression as create.
            String updateName = UPDATE_FUNCTION_NAME + type.getName();
            FunctionImpl updateFunction = FunctionImpl.newPrototype(
                new LocationImpl(""), 
                updateName,
                createArgExpr,
                VOID_FUNCTION_RETURN_TYPE
            );
            service.addFunction(updateFunction);                        
            
            // Delete reuses the same argument expression, giving e.g. "deleteOrder(order :
            // Order)".
            String deleteName = DELETE_FUNCTION_NAME + type.getName();
            FunctionImpl deleteFunction = FunctionImpl.newPrototype(
                new LocationImpl(""), 
                deleteName,
                createArgExpr,
                VOID_FUNCTION_RETURN_TYPE
            );
            service.addFunction(deleteFunction);                        
        }
        // Keyed by generated name, so two types producing the same service name leave only the
        // later one.
        implicitServicesCache.put(service.getName(), service);
        // Implicit services count as annotated, so getUnAnnotatedServices never returns them.
        annotatedServicesCache.add(service);
    }        
    
    /**
     * Static and shared by all instances; lookups are case-sensitive.
     */
    private static Set<String> actionScriptKeywords = new HashSet<String>();
    static 
    {
        // Reserved words, checked against function, parameter, property and method names.
        actionScriptKeywords.add("as");
        actionScriptKeywords.add("break");
        actionScriptKeywords.add("case");
        actionScriptKeywords.add("catch");
        actionScriptKeywords.add("class");
        actionScriptKeywords.add("const");
        actionScriptKeywords.add("continue");
        actionScriptKeywords.add("default");
        actionScriptKeywords.add("delete");
        actionScriptKeywords.add("do");
        actionScriptKeywords.add("else");
        actionScriptKeywords.add("extends");
        actionScriptKeywords.add("false");
        actionScriptKeywords.add("finally");
        actionScriptKeywords.add("for");
        actionScriptKeywords.add("function");
        actionScriptKeywords.add("if");
        actionScriptKeywords.add("implements");
        actionScriptKeywords.add("import");
        actionScriptKeywords.add("in");
        actionScriptKeywords.add("instanceof");
        actionScriptKeywords.add("interface");
        actionScriptKeywords.add("internal");
        actionScriptKeywords.add("is");
        actionScriptKeywords.add("native");
        actionScriptKeywords.add("new");
        actionScriptKeywords.add("null");
        actionScriptKeywords.add("package");
        actionScriptKeywords.add("private");
        actionScriptKeywords.add("protected");
        actionScriptKeywords.add("public");
        actionScriptKeywords.add("return");
        actionScriptKeywords.add("super");
        actionScriptKeywords.add("switch");
        actionScriptKeywords.add("this");
        actionScriptKeywords.add("throw");
        actionScriptKeywords.add("to");
        actionScriptKeywords.add("true");
        actionScriptKeywords.add("try");
        actionScriptKeywords.add("typeof");
        actionScriptKeywords.add("var");
        actionScriptKeywords.add("void");
        actionScriptKeywords.add("while");
        actionScriptKeywords.add("with");
        
        // Type names added to the same set, so they are rejected as identifiers too.
        actionScriptKeywords.add("int");
        actionScriptKeywords.add("uint");
        
        // Method names added to the same set so that properties, methods and functions cannot use
        // them.
        actionScriptKeywords.add("toString");
        actionScriptKeywords.add("valueOf");
    }
    
    /**
     * Names here make a type name an error in validateASKeywordsInType and make isTopLevelClass
     * true.
     */
    private static Set<String> forbiddenTopLevelClassNames;
    static
    {
        forbiddenTopLevelClassNames = new HashSet<String>();
        forbiddenTopLevelClassNames.add("Error");
    }
    
    /**
     * Names here only produce a warning for a type of the same name.
     */
    private static Set<String> warningTopLevelClassNames;
    static
    {
        warningTopLevelClassNames = new HashSet<String>();
        warningTopLevelClassNames.add("ArgumentError");
        warningTopLevelClassNames.add("arguments");
        
        // built in classes
        warningTopLevelClassNames.add("Array");
        warningTopLevelClassNames.add("Boolean");
        warningTopLevelClassNames.add("Class");
        warningTopLevelClassNames.add("Date");
        warningTopLevelClassNames.add("DefinitionError");
        warningTopLevelClassNames.add("Error");
        warningTopLevelClassNames.add("EvalError");
        warningTopLevelClassNames.add("Function");
        warningTopLevelClassNames.add("Math");
        warningTopLevelClassNames.add("Namespace");
        warningTopLevelClassNames.add("Number");
        warningTopLevelClassNames.add("Object");
        warningTopLevelClassNames.add("QName");
        warningTopLevelClassNames.add("RangeError");
        warningTopLevelClassNames.add("ReferenceError");
        warningTopLevelClassNames.add("RegExp");
        warningTopLevelClassNames.add("SecurityError");
        warningTopLevelClassNames.add("String");
        warningTopLevelClassNames.add("SyntaxError");
        warningTopLevelClassNames.add("TypeError");
        warningTopLevelClassNames.add("URIError");
        warningTopLevelClassNames.add("VerifyError");
        warningTopLevelClassNames.add("XML");
        warningTopLevelClassNames.add("XMLList");
    }
        
    /**
     * Set in visitService and read by visitFunction; cleared at the end of postProcess.
     */
    private Service currentService = null;
    
    /**
     * Filled in visitFunction and read by getParentService.
     */
    private Map<Function, Service> parentServicesMap;
    /**
     * Filled in visitFilter and read by getParentEntity and makeFilterExplicit.
     */
    private Map<Filter, Entity> parentEntitiesMap;
    /**
     * Holds validated specifiers for both filters and functions.
     */
    private Map<Declaration, Collection<String>> propertySpecifiersMap; 
    
    // cache of all services in the model, populated by the first call to getAllServices()
    private Collection<Service> allServicesCache;
    // implicit services generated for LCDS managed types, keyed by service name
    private Map<String, Service> implicitServicesCache;
    // annotated services, collected while visiting the model
    private Collection<Service> annotatedServicesCache;
    // cache of all un-annotated services in the model, populated by the first call to getUnAnnotatedServices()
    private Collection<Service> unAnnotatedServicesCache;

    // a collection of unique (lower-case) definition names used for the case-insenstive name checking.
    private Set<String> seenDefintionNames;
    
    /**
     * Return type expression of the generated create, update and delete functions.
     */
    private static final String VOID_FUNCTION_RETURN_TYPE = "void";
    private static final String DELETE_FUNCTION_NAME = "delete";
    private static final String UPDATE_FUNCTION_NAME = "update";
    /**
     * Prefixes joined with the type name, e.g. "create" plus "Order" gives "createOrder".
     */
    private static final String CREATE_FUNCTION_NAME = "create";
    
    /**
     * Compared exactly against annotation values and used as the value written to generated
     * functions.
     */
    private static final String TRUE = "true";
    /**
     * The registry key used by getInstanceForModel and returned by getId.
     */
    public static final String ID = "fiber.tools.annotations.ClientSideValidator";
//--------------------------------------
// Model annotation validation 
    
    @Override
    public Collection<String> getAnnotationGroups(Annotations annotationObject)
    {
        // Branches are tested in order and the first instanceof match wins; an object matching
        // none gets an empty list.
        List<String> result;
        
        if (annotationObject instanceof Model)
        {
            result = getModelAnnotationGroups();
        }
        else if (annotationObject instanceof StructuredType)
        {
            result = getStrucutredTypeAnnotationGroups();
        }
        else if (annotationObject instanceof Property)
        {
            result = getPropertyAnnotationGroups();
        }
        else if (annotationObject instanceof Service)
        {
            result = getServiceAnnotationGroups();
        }
        else if (annotationObject instanceof Function)
        {
            result = getFunctionAnnotationGroups();
        }
        else if (annotationObject instanceof Parameter)
        {
            result = getParameterAnnotationGroups();
        }
        else if (annotationObject instanceof Style)
        {
            result = getStyleAnnotationGroups();
        }
        else
        {
            result = Collections.emptyList();
        }
        return result;
    }

    
    /**
     * Each call returns a new list, so callers may change it freely.
     */
    protected List<String> getModelAnnotationGroups()
    {
        List<String> result = new ArrayList<String>();
        
        result.add("ActionScriptGeneration");
        result.add("JavaGeneration");
        
        return result;
    }

    /**
     * These three groups are validated on every structured type, including views.
     */
    protected List<String> getStrucutredTypeAnnotationGroups()
    {
        List<String> result = new ArrayList<String>();
        
        result.add("ActionScriptGeneration");
        result.add("ServerProperties");
        result.add("JavaGeneration");
        
        return result;
    }
    
    /**
     * Properties have only the ActionScriptGeneration group.
     */
    protected List<String> getPropertyAnnotationGroups()
    {
        List<String> result = new ArrayList<String>();
        
        result.add("ActionScriptGeneration");
        
        return result;
    }

    /**
     * Must stay in step with the groups visitService validates through getAnnotationGroups.
     */
    protected List<String> getServiceAnnotationGroups()
    {
        List<String> result = new ArrayList<String>();
        
        result.add("ActionScriptGeneration");
        result.add("JavaGeneration");
        
        return result;
    }
    
    /**
     * Functions have only the ActionScriptGeneration group.
     */
    protected List<String> getFunctionAnnotationGroups()
    {
        List<String> result = new ArrayList<String>();
        
        result.add("ActionScriptGeneration");
        
        return result;
    }
    
    /**
     * Parameters share the single ActionScriptGeneration group with functions.
     */
    protected List<String> getParameterAnnotationGroups()
    {
        List<String> result = new ArrayList<String>();
        
        result.add("ActionScriptGeneration");
                
        return result;
    }    

    /**
     * Styles use a group of their own, named differently from the other objects' groups.
     */
    protected List<String> getStyleAnnotationGroups()
    {
        List<String> result = new ArrayList<String>();
        
        result.add("ActionScriptValidator");
        
        return result;
    }   
    
    
    @Override
    public Collection<String> getItemNames(Annotations annotationObject, String group)
    {
        // The type branch tests Entity, not StructuredType as getAnnotationGroups does, so a
        // structured type that is not an Entity matches no branch before the final ones and gets
        // an empty list.
        List<String> result;
        
        if (annotationObject instanceof Model)
        {
            result = getModelAnnotationItems(group);
        }
        else if (annotationObject instanceof Entity)
        {
            result = getEntityAnnotationItems(group);
        }
        else if (annotationObject instanceof Property)
        {
            result = getPropertyAnnotationItems(group);
        }
        else if (annotationObject instanceof Service)
        {
            result = getServiceAnnotationItems(group);
        }
        else if (annotationObject instanceof Function)
        {
            result = getFunctionAnnotationItems(group);
        }
        else if (annotationObject instanceof Parameter)
        {
            result = getParameterAnnotationItems(group);
        }
        else if (annotationObject instanceof Style)
        {
            result = getStyleAnnotationItems(group);
        }
        else
        {
            result = Collections.emptyList();
        }
        return result;
    }
    

    /**
     * An unknown group name yields an empty list.
     */
    protected List<String> getModelAnnotationItems(String group)
    {
        List<String> result = new ArrayList<String>();
        // Names listed here are the known items of the model's ActionScriptGeneration group.
        if ("ActionScriptGeneration".equals(group))
        {
            result.add("FullyQualifyReferences");
            result.add("InterfacePackage");
            result.add("ImplicitServicePackage");
            result.add("ServicePackage"); 
            result.add("EntityPackage");
            result.add("Package");
            result.add("MDFPackage");
            result.add("SuppressServiceGeneration");
            result.add("SuppressTypeGeneration");
        }
        else if ("JavaGeneration".equals(group))
        {
            result.add("AssemblerPackage");
            result.add("GenerateAssembler");
            result.add("Package");
            result.add("generateserviceclasses");
            result.add("additionalentities");
        }
        return result;
    }
    
    /**
     * Items are returned per group; an unlisted group gives an empty list.
     */
    protected List<String> getEntityAnnotationItems(String group)
    {
        List<String> result = new ArrayList<String>();
        if ("ActionScriptGeneration".equals(group))
        {
            result.add("DisplayColumn");
            result.add("Dynamic");
            result.add("InterfacePackage");
            result.add("ImplicitServicePackage");
            result.add("ServicePackage"); 
            result.add("EntityPackage");
            result.add("Package");
            result.add("MDFPackage");
            result.add("Superclass");
            result.add("UniqueDataStore");
            result.add("SuppressTypeGeneration");
        }
        else if ("ServerProperties".equals(group))
        {
            // These are the known ServerProperties items for entities.
            result.add("ServerType");
            result.add("Destination");
            result.add("RemoteClass");
        }
        else if ("JavaGeneration".equals(group))
        {
            result.add("AssemblerPackage");
            result.add("GenerateAssembler");
            result.add("Package");
        }
        return result;
    }
    
    /**
     * Only ActionScriptGeneration has a known item for properties.
     */
    protected List<String> getPropertyAnnotationItems(String group)
    {
        List<String> result = new ArrayList<String>();
                
        if ("ActionScriptGeneration".equals(group))
        {
            result.add("DisableAutoReCalc");
        }

        return result;
    }

    /**
     * Both groups also appear among the model's items, with the same JavaGeneration names.
     */
    protected List<String> getServiceAnnotationItems(String group)
    {
        List<String> result = new ArrayList<String>();
        
        // The ActionScriptGeneration list for services holds six names.
        if ("ActionScriptGeneration".equals(group))
        {
            result.add("ChannelSet");
            result.add("InterfacePackage");
            result.add("Package");
            result.add("BasePackage");
            result.add("remoteFunction");
            result.add("SuppressServiceGeneration");
        }
        else if ("JavaGeneration".equals(group))
        {
            result.add("AssemblerPackage");
            result.add("GenerateAssembler");
            result.add("Package");
            result.add("generateserviceclasses");
            result.add("additionalentities");
        }
        
        return result;
    }
    
    /**
     * remoteFunction is the only known function item.
     */
    protected List<String> getFunctionAnnotationItems(String group)
    {
        List<String> result = new ArrayList<String>();
        
        if ("ActionScriptGeneration".equals(group))
        {
            result.add("remoteFunction");
        }
        
        return result;
    }    

    /**
     * remoteParameter is the only known parameter item.
     */
    protected List<String> getParameterAnnotationItems(String group)
    {
        List<String> result = new ArrayList<String>();
        
        if ("ActionScriptGeneration".equals(group))
        {
            result.add("remoteParameter");
        }
        
        return result;
    }

    /**
     * Any group other than ActionScriptValidator yields an empty list.
     */
    protected List<String> getStyleAnnotationItems(String group)
    {
        List<String> result = new ArrayList<String>();
        
        if ("ActionScriptValidator".equals(group))
        {
            result.add("ValidatorClass");
        }
        
        return result;
    }
}
