/*
 * Holds a constant together with the type chosen for it at construction, so typing it never
 * consults the resolver.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.type.Type;

/**
 * A constant, typed when it is made.
 */
public class LiteralImpl extends AbstractTermImpl implements Literal {

    private final Object value;

    public LiteralImpl(Location location, Object value, Type type) {
        super(location);
        this.value = value;
        // Sets the inherited type field directly; getCalculatedType just hands it back.
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        return type;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitLiteral(this);
    }
}
