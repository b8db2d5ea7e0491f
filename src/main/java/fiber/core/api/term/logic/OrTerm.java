package fiber.core.api.term.logic;

import fiber.core.api.term.BinaryTerm;

/**
 * left or right.
 */
public interface OrTerm extends BinaryTerm {
}
