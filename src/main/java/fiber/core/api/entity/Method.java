package fiber.core.api.entity;

import fiber.core.api.service.Function;
import fiber.core.api.term.Term;

/**
 * A function member of a structured type, computed from its expression.
 */
public interface Method extends Function {
    /** @return the body expression as written, or null for a method without one */
    String getBodyExpression();
    /** @return the typed body term, or null */
    Term getBodyTerm();
}
