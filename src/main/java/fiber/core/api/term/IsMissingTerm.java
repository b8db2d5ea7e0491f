/*
 * Takes a Reference rather than any Term, so only names can be tested.
 */
package fiber.core.api.term;

import fiber.core.api.term.ref.Reference;

/**
 * missing(reference): true when the referenced value is absent.
 */
public interface IsMissingTerm extends Term {
    Reference getReference();
}
