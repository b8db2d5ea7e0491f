package fiber.core.api.term.literal;

import fiber.core.api.term.Term;

/**
 * A constant: a string, number or boolean written in an expression.
 */
public interface Literal extends Term {
    /** @return the value: a String, Integer, Long, Double or Boolean */
    Object getValue();
}
