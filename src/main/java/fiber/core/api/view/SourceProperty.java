/*
 * A view Property whose value comes from its source term.
 */
package fiber.core.api.view;

import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;

/**
 * A view property computed from its source term.
 */
public interface SourceProperty extends Property {
    Term getSourceTerm();
}
