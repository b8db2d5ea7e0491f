/*
 * Wraps a typed term so it presents the target type it was widened to, as created by
 * `AbstractTermImpl.coerce`.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.type.Type;

/**
 * A typed term widened to another type, its own.
 */
public class CoercionImpl extends AbstractTermImpl implements Coercion {

    private final Term term;

    public CoercionImpl(Location location, Term term, Type target) {
        super(location);
        this.term = term;
        // The target is stored at construction, so `getType` is valid before any `calculateType`
        // call.
        this.type = target;
    }

    public Term getTerm() {
        return term;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // Retyping re-checks the wrapped term but keeps the target type. The wrapped term itself
        // is not replaced by a resolved form.
        return term.calculateType(resolver, buildContext) ? type : null;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitCoercion(this);
    }
}
