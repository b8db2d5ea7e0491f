package fiber.core.api.term.logic;

import fiber.core.api.term.BinaryTerm;

/**
 * left and right.
 */
public interface AndTerm extends BinaryTerm {
}
