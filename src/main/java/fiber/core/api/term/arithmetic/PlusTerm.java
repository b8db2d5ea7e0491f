package fiber.core.api.term.arithmetic;

import fiber.core.api.term.BinaryTerm;

/**
 * left + right: addition or string concatenation.
 */
public interface PlusTerm extends BinaryTerm {
}
