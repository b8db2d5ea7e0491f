/*
 * Extends StructuredType with identity: id properties, data properties, association properties,
 * and the entities reached from them. The two Collection<Entity> queries follow associations or
 * aggregated value types, one level deep or transitively.
 */
package fiber.core.api.entity;

import fiber.core.api.type.StructuredType;

import java.util.Collection;

/**
 * A structured type with identity, persistent (stored) or not.
 */
public interface Entity extends StructuredType {
    /**
     * Persistence is a flag on Entity rather than a separate type, so stored and non-stored
     * entities share this interface.
     */
    boolean isNonPersistentEntity();
    Collection<IdProperty> getIdProperties();
    Collection<DataProperty> getDataProperties();
    DataProperty getDataProperty(String name);
    /** @return the data properties that are associations to other entities */
    Collection<DataProperty> getAssociationProperties();
    /** @return the entities this entity's associations lead to, transitively when asked */
    Collection<Entity> getAssociatedEntities(boolean transitive, boolean includeSelf);
    /** @return the non-persistent entities this entity holds by value (through properties of their type), transitively when asked */
    Collection<Entity> getAggregatedEntities(boolean transitive);
}
