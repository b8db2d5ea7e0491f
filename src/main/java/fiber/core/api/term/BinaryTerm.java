/*
 * Shared base of the arithmetic, comparison, equality and logical two-operand terms.
 */
package fiber.core.api.term;

/**
 * A term with two operands.
 */
public interface BinaryTerm extends Term {
    Term getLeft();
    Term getRight();
}
