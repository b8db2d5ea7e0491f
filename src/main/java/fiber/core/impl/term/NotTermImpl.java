/*
 * Negates one boolean operand: typing first types the operand, replaces it with the typed result,
 * and then accepts only the exact boolean base type.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.type.Type;

/**
 * not operand, for a boolean operand.
 */
public class NotTermImpl extends AbstractTermImpl implements NotTerm {

    private Term operand;

    public NotTermImpl(Location location, Term operand) {
        super(location);
        this.operand = operand;
    }

    public Term getOperand() {
        return operand;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        Term typed = typed(operand, resolver, buildContext);
        if (typed == null) {
            return null;
        }
        // The typed result replaces the operand, so later visitors such as TermDumper walk the
        // typed term.
        operand = typed;
        Type bool = resolver.getBaseTypes().getBooleanType();
        // Types are compared by identity with the resolver's boolean type, so any other type is
        // reported as an error, even one that could convert.
        return typed.getType() == bool ? bool
            : error(buildContext, "\"not\" cannot be applied to {0} in \"{1}\"", typed.getType().getExpression(), TermDumper.dump(this));
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitNotTerm(this);
    }
}
