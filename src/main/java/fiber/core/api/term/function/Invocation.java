/*
 * The target is any Term, and the arguments are a List, so their order is kept.
 */
package fiber.core.api.term.function;

import fiber.core.api.term.Term;

import java.util.List;

/**
 * A call: a target function reference applied to arguments.
 */
public interface Invocation extends Term {
    Term getTarget();
    List<Term> getArguments();
}
