/*
 * A filter is a Property with a FunctionType signature. Kind chooses declared, implicit or all
 * filters in StructuredType.getFilters.
 */
package fiber.core.api.entity;

import fiber.core.api.type.FunctionType;

/**
 * A named query of an entity, with parameters, returning a collection of it.
 */
public interface Filter extends Property {
    FunctionType getSignature();
    /** @return true for a filter the core adds itself rather than one the model declares */
    boolean isImplicit();
    
    /** Which filters of a type to list. */
    enum Kind {
        ALL, DECLARED, IMPLICIT
    }
}
