/*
 * Holds the base term, the written property name and the Property that name refers to.
 */
package fiber.core.api.term.ref;

import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;

/**
 * A property of the value of a base term.
 */
public interface PropertyReference extends Reference {
    Term getBaseTerm();
    String getPropertyName();
    Property getProperty();
}
