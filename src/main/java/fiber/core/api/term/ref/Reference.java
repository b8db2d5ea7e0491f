package fiber.core.api.term.ref;

import fiber.core.api.term.Term;

/**
 * A name in an expression.
 */
public interface Reference extends Term {
    /** @return the reference this one resolves to (itself unless it is late bound) */
    Reference getResolved();
}
