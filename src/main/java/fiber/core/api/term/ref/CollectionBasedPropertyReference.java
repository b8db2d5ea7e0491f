/*
 * Has the same shape as PropertyReference, but the base term yields a collection, so the name
 * refers to a property of each element.
 */
package fiber.core.api.term.ref;

import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;

/**
 * A property of every element of a collection-valued base term.
 */
public interface CollectionBasedPropertyReference extends Reference {
    Term getBaseTerm();
    String getPropertyName();
    /** @return the property read from each element */
    Property getProperty();
}
