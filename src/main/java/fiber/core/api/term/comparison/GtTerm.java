package fiber.core.api.term.comparison;

import fiber.core.api.term.BinaryTerm;

/**
 * left > right.
 */
public interface GtTerm extends BinaryTerm {
}
