/*
 * The one logical term with a single operand, so it is not a BinaryTerm.
 */
package fiber.core.api.term.logic;

import fiber.core.api.term.Term;

/**
 * not operand.
 */
public interface NotTerm extends Term {
    Term getOperand();
}
