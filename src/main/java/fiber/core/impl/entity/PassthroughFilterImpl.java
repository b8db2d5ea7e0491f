/*
 * A filter carrying a query string that is never parsed or typed here. Only its parameters are
 * bound, by FilterImpl.buildStructure, and validation goes to visitPassthroughFilter.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Location;
import fiber.core.api.entity.PassthroughFilter;

/**
 * A filter whose query is handed to the persistence layer as written.
 */
public class PassthroughFilterImpl extends FilterImpl implements PassthroughFilter {

    /**
     * Stored as given, null included.
     */
    private final String query;

    public PassthroughFilterImpl(Location location, String name, String query) {
        super(location, name);
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitPassthroughFilter(this);
    }
}
