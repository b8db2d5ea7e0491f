/*
 * Distinguishes a derived property by implementing DerivedProperty; everything else, its
 * expression and type included, comes unchanged from ComputedPropertyImpl.
 */
package fiber.core.impl.entity;

import fiber.core.api.Location;
import fiber.core.api.entity.DerivedProperty;

/**
 * A property computed from an expression over the members of its type.
 */
public class DerivedPropertyImpl extends ComputedPropertyImpl implements DerivedProperty {

    public DerivedPropertyImpl(Location location, String name, String expression, String typeExpression) {
        super(location, name, expression, typeExpression);
    }
}
