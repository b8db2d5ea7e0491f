/*
 * Base for references that are known when they are made: getResolved returns the reference itself,
 * unlike a late-bound dot reference before typing.
 */
package fiber.core.impl.term;

import fiber.core.api.Location;
import fiber.core.api.term.ref.Reference;

/**
 * A reference bound when it is made, so it resolves to itself.
 */
public abstract class ReferenceImpl extends AbstractTermImpl implements Reference {

    protected ReferenceImpl(Location location) {
        super(location);
    }

    public Reference getResolved() {
        return this;
    }
}
