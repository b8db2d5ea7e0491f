/*
 * The contract for turning one model term into expression text of a target language.
 */
package fiber.gen.api;

import fiber.core.api.term.Term;

/**
 * Formats a term as source text of a target language.
 */
public interface TermFormatter {
    String format(Term term);
}
