/*
 * Types a test for an absent value. It succeeds with boolean whenever the wrapped reference can be
 * typed, whatever that reference's own type is.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;

/**
 * missing(reference): a boolean telling whether the referenced value is absent. Subclasses can
 * restrict the references it takes by overriding {@link #getCalculatedType}.
 */
public class IsMissingTermImpl extends AbstractTermImpl implements IsMissingTerm {

    /**
     * Never replaced after typing, so the resolved form is computed on each `getReference` call.
     */
    protected Reference reference;

    public IsMissingTermImpl(Location location, Reference reference) {
        super(location);
        this.reference = reference;
    }

    /**
     * @return the reference, resolved once typed
     */
    public Reference getReference() {
        return reference.getResolved();
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // Gives boolean whatever the type of the referenced value is.
        return reference.calculateType(resolver, buildContext) ? resolver.getBaseTypes().getBooleanType() : null;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitIsMissingTerm(this);
    }
}
