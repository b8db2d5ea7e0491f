package fiber.core.api.term.arithmetic;

import fiber.core.api.term.BinaryTerm;

/**
 * left / right.
 */
public interface DivideTerm extends BinaryTerm {
}
