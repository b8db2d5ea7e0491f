package fiber.gen.util;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.StructuredType;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.scope.ResolverImpl;
import fiber.core.impl.type.base.BaseTypesImpl;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class which abstracts entity primitive identities across a Fiber
 * model.
 */
public class EntityHelper {

	/**
	 * The caches key on instance identity, so equal but distinct types are cached separately.
	 * There is one cache for each value of includeOwn.
	 */
	private static final IdentityHashMap<StructuredType, Map<String, PrimitiveIdInfoBean>> primitiveIdPropertiesFull = 
		new IdentityHashMap<StructuredType, Map<String,PrimitiveIdInfoBean>>();

	private static final IdentityHashMap<StructuredType, Map<String, PrimitiveIdInfoBean>> primitiveIdPropertiesNoOwn = 
		new IdentityHashMap<StructuredType, Map<String,PrimitiveIdInfoBean>>();

	/**
	 * Gets the primitive identities closure for an entity.
	 * 
	 * The closure is the transitive closure of primitive identities for
	 * foreign key properties.
	 * 
	 * The includeOwn argument specifies whether the entity's own primitive identity
	 * properties should be included. Primitive identities reached through structured
	 * identity properties are always included.
	 * 
	 * The returned map maps the property name (for the persistent storage column name for a
	 * primitive identity property) to a bean which contains the final property in the chain
	 * and the expression term need to navigate through non-primitive identities to get to
	 * the primitive property in question.
	 *  
	 * @param entity
	 *  The entity
	 * @param model
	 *  The model
	 * @param includeOwn
	 *  Specifies whether own identity property should be included
	 * @return
	 * 	Map from properties which are primitive identities to the expression
	 * 	terms needed to access them.
	 */
	public static Map<String, PrimitiveIdInfoBean> getPrimitiveIdentityPropertiesClosure(StructuredType entity, Model model, boolean includeOwn) {
				
		// The id properties and their types must already be resolved.
		if(!entity.guardsChecked())
			throw new IllegalStateException("resolution must be complete");
		
		Resolver resolver = new ResolverImpl(model);
		BuildContext buildContext = new BuildContextImpl();

		if(includeOwn) {

			Map<String, PrimitiveIdInfoBean> primitiveIdProps;
			
			/*
			 * Synchronized because the cache map is static and shared.
			 */
			synchronized(primitiveIdPropertiesFull) {
			
				// The model argument only matters on the first call for an entity, since later
				// calls return the cached map. The map returned is the cached instance itself, so
				// callers share it.
				primitiveIdProps = primitiveIdPropertiesFull.get(entity);

				if(primitiveIdProps == null) {
					primitiveIdProps = new HashMap<String, PrimitiveIdInfoBean>();
					// The closure is computed while holding the lock, so concurrent callers for
					// any entity wait on it.
					primitiveIdentitiesHelper(entity, null, null, null, null, primitiveIdProps, true, resolver, buildContext,0);
					primitiveIdPropertiesFull.put(entity, primitiveIdProps);
				}
			}
			
			return primitiveIdProps;
		} else {
			Map<String, PrimitiveIdInfoBean> primitiveIdProps;
			
			/*
			 * Synchronized because the cache map is static and shared.
			 */
			synchronized(primitiveIdPropertiesNoOwn) {
			
				primitiveIdProps = primitiveIdPropertiesNoOwn.get(entity);

				if(primitiveIdProps == null) {
					primitiveIdProps = new HashMap<String, PrimitiveIdInfoBean>();
					primitiveIdentitiesHelper(entity, null, null, null, null, primitiveIdProps, false, resolver, buildContext,0);
					primitiveIdPropertiesNoOwn.put(entity, primitiveIdProps);
				}
			}
			
			return primitiveIdProps;
		}
	}
	
	/**
	 * Internal helper. Not a public API.
	 * 
	 * @param baseProperty
	 * 		The property that we started from
	 * @param prefix
	 * 		Name prefix built up during recursion, null at the top level.
	 * @param nullTestTerm
	 * 		Null test term built up during recursion, null at the top level.
	 * @param expressionTerm
	 * 		Expression term built up during recursion, null at the top level.
	 * @param idPropertiesMap
	 * 		The final list of id properties for the baseProperty
	 * @param includeOwn
	 * 		Includes the entity's own primitive identities
	 * 
	 */
	protected static int primitiveIdentitiesHelper(StructuredType entity, Property baseProperty,
    		String prefix, Term nullTestTerm, Reference expressionTerm, 
        Map<String, PrimitiveIdInfoBean> idPropertiesMap, boolean includeOwn, Resolver resolver,
        BuildContext buildContext, int propertyCounter) {

        TermFactory termFactory = new EntityHelperTermFactory(BaseTypesImpl.getInstance());
        
        // Structured id properties are walked recursively. Below the top level includeOwn is
        // always true, so false only drops the entity's own direct primitive ids. Names nest, for
        // example "order" then "order_customer".
        for (Property idProperty : entity.getTypeIdProperties()) {
        	
            // Build the name of property based on the prefix which is built up recursively.
            String newPrefix = (prefix == null) ? idProperty.getName()
                                          : prefix + "_" + idProperty.getName();
            
            // Build the i'th term of the expression term based on the idProperty.
            // Note that since it is built up recursively, at each stage a parent reference in the
            // expression term is built which matches the idProperty of the parent.
            Reference newExpressionTerm;
            if(expressionTerm == null)
            	newExpressionTerm = termFactory.newPropertyReference(null,termFactory.newThisReference(null, entity),idProperty);
            else
            	newExpressionTerm = termFactory.newPropertyReference(null,expressionTerm, idProperty);

            // Build the i'th term of the nulltest term based on the idProperty.
            // Note that since it is built up recursively, at each stage a parent reference in the
            // nulltest term is built which matches the idProperty of the parent.
            Term newNullTestTerm;
            if(nullTestTerm == null)
            	newNullTestTerm = termFactory.newIsMissingTerm(null,termFactory.newPropertyReference(
            			null,termFactory.newThisReference(null, entity), idProperty));
            else
            	newNullTestTerm = termFactory.newOrTerm(null, nullTestTerm,
            			termFactory.newIsMissingTerm(null,termFactory.newPropertyReference(null,
            					expressionTerm, idProperty)));

            // The top-level property is carried down as baseProperty, so join columns always come
            // from its annotations.
            if(idProperty.getType().isStructuredType())
            	propertyCounter = primitiveIdentitiesHelper((StructuredType)idProperty.getType(),(baseProperty == null) ? idProperty : baseProperty,
            			newPrefix, newNullTestTerm, newExpressionTerm,
            			idPropertiesMap, true, resolver, buildContext, (baseProperty == null) ? 0 : propertyCounter);
            else if(includeOwn) {
            	
            	PrimitiveIdInfoBean idPropInfo = new PrimitiveIdInfoBean();

            	newExpressionTerm.calculateType(resolver, buildContext);
            	idPropInfo.setExpressionTerm(newExpressionTerm);

            	// At the top level there is no parent path, so the test is the constant false.
            	// Deeper down it is the parent's accumulated test, which checks the path leading
            	// to this id but not the primitive itself.
            	Term nullTestTermToUse = (nullTestTerm == null) ? termFactory.newBooleanConstant(null, false) : nullTestTerm;
            	nullTestTermToUse.calculateType(resolver, buildContext);
            	idPropInfo.setNullTestTerm(nullTestTermToUse);

            	idPropInfo.setIdProperty(idProperty);
            	
            	List<String> joinColumns = IdPropertyUtil.getJoinColumnsBasedOnAnnotations(baseProperty);

            	String joinColumnAnnotation = null;
            	
            	// The join columns are used in order, one per primitive id. With two columns and
            	// three primitives, the third falls back to the formatted name. The counter is
            	// returned, so the caller goes on after the columns a nested id took.
            	if(joinColumns.size() > 0 && propertyCounter < joinColumns.size()) {
            		
            		joinColumnAnnotation = joinColumns.get(propertyCounter);
            		propertyCounter++;
            	}
            	
				// Without a join column from the annotations, the name is built from the
				// prefix and the id property.
            	String idPropertyName = joinColumnAnnotation;
            	
				if(idPropertyName == null)
					idPropertyName = IdPropertyUtil.formatIdNameForPersistentEntity(null, idProperty, prefix);
            	
                // A duplicate name overwrites the earlier entry.
                idPropertiesMap.put(idPropertyName, idPropInfo);
            }
        }
        return propertyCounter;
    }
}
