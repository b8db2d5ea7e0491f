/*
 * Base of every member that carries a value. It has a Type, an optional Style, and the data,
 * association and source flags that tell its subtypes apart. Name, location and annotations come
 * from Declaration.
 */
package fiber.core.api.entity;

import fiber.core.api.Declaration;
import fiber.core.api.style.Style;
import fiber.core.api.type.Type;

/**
 * A member of a structured type that has a value: a data, id, derived or source property.
 */
public interface Property extends Declaration {
    Type getType();
    /** @return true for stored (data and id) properties, false for derived ones */
    boolean isData();
    boolean isAssociation();
    /** @return true for a property of a view computed from its sources */
    boolean isSource();
    /** @return the style applied to this property, or null */
    Style getStyle();
}
