/*
 * Creates this and property references, missing tests, or terms and boolean literals, each tagged
 * with a location. For example, newIsMissingTerm over newPropertyReference(loc,
 * newThisReference(loc, type), property) tests one property of the current object.
 */
package fiber.core.api.term;

import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.StructuredType;

/**
 * Creates terms.
 */
public interface TermFactory {
    ThisReference newThisReference(Location location, StructuredType type);
    PropertyReference newPropertyReference(Location location, Reference base, Property property);
    IsMissingTerm newIsMissingTerm(Location location, Reference reference);
    Term newOrTerm(Location location, Term left, Term right);
    Literal newBooleanConstant(Location location, boolean value);
}
