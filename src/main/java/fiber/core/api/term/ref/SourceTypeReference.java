/*
 * Unlike SourceReference, it has no base term and no written name.
 */
package fiber.core.api.term.ref;

import fiber.core.api.view.Source;

/**
 * A view source named as the type of its elements.
 */
public interface SourceTypeReference extends Reference {
    Source getSource();
}
