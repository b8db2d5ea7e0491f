package fiber.core.api.term.ref;

import fiber.core.api.term.Term;

/**
 * A property of every element of a collection-valued base term.
 */
public interface CollectionBasedPropertyReference extends Reference {
    Term getBaseTerm();
    String getPropertyName();
}
