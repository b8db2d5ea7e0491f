/*
 * Adds to Filter the criteria, both as expression text and as a Term.
 */
package fiber.core.api.entity;

import fiber.core.api.term.Term;

/**
 * A filter whose result is chosen by a boolean criteria expression.
 */
public interface CriteriaFilter extends Filter {
    String getCriteriaExpression();
    Term getCriteriaTerm();
}
