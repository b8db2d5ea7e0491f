/*
 * Adds storage details to Property: declared type, length, and the optional, version and id flags.
 * For associations it also gives the cardinality and the property on the other side.
 */
package fiber.core.api.entity;

import fiber.core.api.type.Type;

/**
 * A stored property: a value or an association to other entities.
 */
public interface DataProperty extends Property {
    Type getDeclaredType();
    int getLength();
    boolean isOptional();
    boolean isVersion();
    boolean isId();
    /** @return the property on the other side that maps this association, or null */
    DataProperty getMappedByProperty();
    AssociationCardinality getAssociationCardinality();
    
    /** The cardinality of an association property. */
    enum AssociationCardinality {
        /**
         * NONE marks a data property that is not an association.
         */
        NONE, ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY
    }
}
