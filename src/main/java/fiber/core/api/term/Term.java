/*
 * Every expression node has a location, a type filled in by calculateType during resolution, and
 * accept, which dispatches the node to a TermVisitor.
 */
package fiber.core.api.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.Type;

/**
 * An expression of the model language.
 */
public interface Term {
    Location getLocation();
    /** @return the calculated type, null before calculateType */
    Type getType();
    /** Calculates the type of this term, reporting errors. */
    /** @return true when the type was calculated */
    boolean calculateType(Resolver resolver, BuildContext buildContext);
    /**
     * Returns whatever the matching visit method of the visitor returns.
     */
    Object accept(TermVisitor visitor);
}
