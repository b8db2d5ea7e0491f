/*
 * Models an entity as a structured type and answers queries over its members. Id, data and
 * association properties are picked out of its children by kind. A private walk over the types of
 * data properties finds the entities they lead to, with persistent ones reported as associated and
 * non-persistent ones as aggregated. buildStructure adds the implicit "all" filter before the
 * inherited build runs, so the filter is already a child by then.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.Type;
import fiber.core.impl.type.StructuredTypeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An entity: a structured type with id properties, persistent or not. Building its structure
 * adds the implicit criteria filter "all" (criteria "true") to a persistent entity that declares
 * no member of that name.
 */
public class EntityImpl extends StructuredTypeImpl implements Entity {

    /**
     * Fixed at construction. It decides whether "all" is added, and on which side of reach this
     * entity falls when another entity leads to it.
     */
    private final boolean persistent;

    public EntityImpl(Location location, String name, boolean persistent) {
        super(location, name);
        this.persistent = persistent;
    }

    @Override
    public boolean isEntity() {
        return true;
    }

    @Override
    public boolean isPersistentEntity() {
        return persistent;
    }

    public boolean isNonPersistentEntity() {
        return !persistent;
    }

    public Collection<IdProperty> getIdProperties() {
        return select(IdProperty.class, new ArrayList<IdProperty>());
    }

    @Override
    public Collection<Property> getTypeIdProperties() {
        return select(IdProperty.class, new ArrayList<Property>());
    }

    /**
     * @return the id and data properties
     */
    public Collection<DataProperty> getDataProperties() {
        return select(DataProperty.class, new ArrayList<DataProperty>());
    }

    public DataProperty getDataProperty(String name) {
        // Null both when no child has the name and when the child of that name is another kind of
        // member, such as a filter.
        return getChildByName(name) instanceof DataProperty ? (DataProperty) getChildByName(name) : null;
    }

    public Collection<DataProperty> getAssociationProperties() {
        List<DataProperty> result = new ArrayList<DataProperty>();
        for (DataProperty property : getDataProperties()) {
            if (property.isAssociation()) {
                result.add(property);
            }
        }
        return result;
    }

    /**
     * @return the persistent entities the association properties lead to
     */
    public Collection<Entity> getAssociatedEntities(boolean transitive, boolean includeSelf) {
        // reach can put this entity into the set when a cycle leads back to it, e.g. A to B to A,
        // so includeSelf decides the matter either way.
        Set<Entity> result = reach(true, transitive);
        if (includeSelf) {
            result.add(this);
        } else {
            result.remove(this);
        }
        return result;
    }

    public Collection<Entity> getAggregatedEntities(boolean transitive) {
        Set<Entity> result = reach(false, transitive);
        result.remove(this);
        return result;
    }

    /**
     * @return the persistent (or the non-persistent) entities that data properties lead to, from
     *         this entity and, when transitive, from the ones reached
     */
    private Set<Entity> reach(boolean persistent, boolean transitive) {
        Set<Entity> result = new LinkedHashSet<Entity>();
        List<Entity> pending = new ArrayList<Entity>();
        pending.add(this);
        while (!pending.isEmpty()) {
            // Taking from the front makes the walk breadth-first, so the LinkedHashSet lists
            // nearer entities first.
            for (DataProperty property : pending.remove(0).getDataProperties()) {
                Type leaf = property.getType().getLeafType();
                // The order of the conditions matters. result.add runs for every matching leaf
                // even when not transitive, and it returns false for an entity already found,
                // which keeps a cycle from queueing it again. Example: A holds a property of type
                // B and B holds a C; transitive gives {B, C}, non-transitive only {B}.
                if (leaf.isEntity() && leaf.isPersistentEntity() == persistent && result.add((Entity) leaf) && transitive) {
                    pending.add((Entity) leaf);
                }
            }
        }
        return result;
    }

    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        // Any child named as ALL, of whatever kind, suppresses the implicit filter; a
        // non-persistent entity never gets one.
        if (persistent && getChildByName(CriteriaFilterImpl.ALL) == null) {
            addChild(new CriteriaFilterImpl(location, CriteriaFilterImpl.ALL, "true", true));
        }
        return super.buildStructure(resolver, buildContext);
    }

    @Override
    protected boolean visit(AnnotationValidator validator) {
        return validator.visitEntity(this);
    }
}
