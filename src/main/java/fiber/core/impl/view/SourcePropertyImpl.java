/*
 * Adapts a computed property as a view property whose term comes from the source attribute; it
 * exposes that term as the source term and marks the property as a source.
 */
package fiber.core.impl.view;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.view.SourceProperty;
import fiber.core.impl.entity.ComputedPropertyImpl;

/**
 * A property of a view computed from its source term over the view's sources.
 */
public class SourcePropertyImpl extends ComputedPropertyImpl implements SourceProperty {

    public SourcePropertyImpl(Location location, String name, String sourceExpression, String typeExpression) {
        super(location, name, sourceExpression, typeExpression);
    }

    public Term getSourceTerm() {
        return term;
    }

    @Override
    public boolean isSource() {
        return true;
    }
}
