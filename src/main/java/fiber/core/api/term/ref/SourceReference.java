/*
 * Holds the base term, the written source name and the view Source that name refers to.
 */
package fiber.core.api.term.ref;

import fiber.core.api.term.Term;
import fiber.core.api.view.Source;

/**
 * A view source named in a term, as a value.
 */
public interface SourceReference extends Reference {
    Term getBaseTerm();
    String getSourceName();
    Source getSource();
}
