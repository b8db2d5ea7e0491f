/*
 * Specialises a structured type for views. Its sources are its Source members in declaration
 * order, it has no identity properties, and annotation validation visits it as a view before its
 * members.
 */
package fiber.core.impl.view;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.view.Source;
import fiber.core.api.view.View;
import fiber.core.impl.type.StructuredTypeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A view: sources, and properties computed from them.
 */
public class ViewImpl extends StructuredTypeImpl implements View {

    public ViewImpl(Location location, String name) {
        super(location, name);
    }

    public Collection<Source> getSources() {
        return select(Source.class, new ArrayList<Source>());
    }

    /**
     * @return none: a view has no identity of its own
     */
    @Override
    public Collection<Property> getTypeIdProperties() {
        // The empty list returned here is immutable, so callers cannot add to it.
        return Collections.emptyList();
    }

    @Override
    protected boolean visit(AnnotationValidator validator) {
        return validator.visitView(this);
    }
}
