package fiber.core.api.term.equality;

import fiber.core.api.term.BinaryTerm;

/**
 * left != right.
 */
public interface NeTerm extends BinaryTerm {
}
