/*
 * Types a reference to "this": a structured type given to the constructor wins, otherwise the
 * resolver's ambient type is used, and when neither exists an error goes to the build context.
 * Visitors reach it through accept, which dispatches to visitThisReference.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;

/**
 * this: of the type given, or else of the ambient type.
 */
public class ThisReferenceImpl extends ReferenceImpl implements ThisReference {

    private final StructuredType thisType;

    public ThisReferenceImpl(Location location, StructuredType thisType) {
        super(location);
        this.thisType = thisType;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        Type result = thisType != null ? thisType : resolver.getAmbientType();
        // When both the given and the ambient type are null, the message is recorded and the
        // result is whatever error returns.
        return result != null ? result : error(buildContext, "\"this\" is not defined here");
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitThisReference(this);
    }
}
