/*
 * Pairs the expression text of a computed property with its Term.
 */
package fiber.core.api.entity;

import fiber.core.api.term.Term;

/**
 * A property computed from an expression over the other members of its type.
 */
public interface DerivedProperty extends Property {
    String getExpression();
    /** @return the typed term of the expression */
    Term getTerm();
}
