/*
 * Types every binary operator with one shared rule set chosen by a kind code that each subclass
 * passes to the constructor. `getCalculatedType` types both operands, stores their resolved forms,
 * then calls `combine`. `combine` widens numeric operands in place with coercions and decides the
 * result type. A null from `combine` becomes one error that names the operator, both operand types
 * and the dumped term. The nested subclasses differ only in operator text, kind and visitor
 * callback.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.arithmetic.DivideTerm;
import fiber.core.api.term.arithmetic.MinusTerm;
import fiber.core.api.term.arithmetic.PlusTerm;
import fiber.core.api.term.arithmetic.TimesTerm;
import fiber.core.api.term.comparison.GeTerm;
import fiber.core.api.term.comparison.GtTerm;
import fiber.core.api.term.comparison.LeTerm;
import fiber.core.api.term.comparison.LtTerm;
import fiber.core.api.term.equality.EqTerm;
import fiber.core.api.term.equality.NeTerm;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.term.logic.OrTerm;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.impl.type.AbstractNumericType;

/**
 * A term with two operands, typed by the kind of its operator: and/or take booleans; == and !=
 * take values of which one coerces to the other; &lt; &lt;= &gt; &gt;= take numbers, strings or
 * dates; + - * / take numbers and give the wider type, and + also concatenates when either side
 * is a string. Numeric operands are widened to the wider of their types.
 */
public abstract class BinaryTermImpl extends AbstractTermImpl implements BinaryTerm {

    /**
     * The kind codes choose a branch in `combine`. Any value other than the first three is handled
     * as arithmetic through the `default` case.
     */
    private static final int LOGIC = 0;

    private static final int EQUALITY = 1;

    private static final int ORDER = 2;

    private static final int ARITHMETIC = 3;

    /**
     * Not final, because typing replaces the operands with resolved or coerced terms.
     */
    protected Term left;

    protected Term right;

    private final String operator;

    private final int kind;

    protected BinaryTermImpl(Location location, String operator, int kind, Term left, Term right) {
        super(location);
        this.operator = operator;
        this.kind = kind;
        this.left = left;
        this.right = right;
    }

    public Term getLeft() {
        return left;
    }

    public Term getRight() {
        return right;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // Both operands are typed before either result is checked, so errors in both sides are
        // reported together.
        Term typedLeft = typed(left, resolver, buildContext);
        Term typedRight = typed(right, resolver, buildContext);
        if (typedLeft == null || typedRight == null) {
            return null;
        }
        left = typedLeft;
        right = typedRight;
        // These types are read before `combine` runs, only for the error message. `combine` wraps
        // operands only on a path that succeeds.
        Type leftType = left.getType();
        Type rightType = right.getType();
        Type result = combine(resolver.getBaseTypes());
        return result != null ? result : error(buildContext, "\"{0}\" cannot be applied to {1} and {2} in \"{3}\"", operator,
            leftType.getExpression(), rightType.getExpression(), TermDumper.dump(this));
    }

    private Type combine(BaseTypes types) {
        Type leftType = left.getType();
        Type rightType = right.getType();
        Type bool = types.getBooleanType();
        Type string = types.getStringType();
        // A non-null result means the pair has a wider numeric type.
        Type wider = AbstractNumericType.wider(leftType, rightType);
        // For example, integer + double coerces the integer side to double and gives double, while
        // integer < double gives boolean. The logic kind is excluded, so numbers passed to and/or
        // fall through to the `LOGIC` case and fail.
        if (wider != null && kind != LOGIC) {
            left = coerce(left, wider);
            right = coerce(right, wider);
            return kind == ARITHMETIC ? wider : bool;
        }
        switch (kind) {
        case LOGIC:
            // Identity comparison relies on the resolver's base types being single instances.
            return leftType == bool && rightType == bool ? bool : null;
        case EQUALITY:
            // Either direction is enough, so a value compared with a value of a type it can coerce
            // to is accepted.
            return leftType.canCoerceTo(rightType) || rightType.canCoerceTo(leftType) ? bool : null;
        case ORDER:
            // Both sides must have the same type, and only strings or dates are ordered here,
            // since numbers were handled above.
            return leftType == rightType && (leftType == string || leftType == types.getDateType()) ? bool : null;
        default:
            // Reached only for arithmetic on operands that are not both numeric. "a" + 1 gives
            // string without wrapping the number, and every other operator gives null, which
            // becomes an error.
            return this instanceof PlusTerm && (leftType == string || rightType == string) ? string : null;
        }
    }

    /** left and right. */
    public static class And extends BinaryTermImpl implements AndTerm {
        public And(Location location, Term left, Term right) {
            super(location, "and", LOGIC, left, right);
        }

        public Object accept(TermVisitor visitor) {
            return visitor.visitAndTerm(this);
        }
    }

    /** left or right. */
    public static class Or extends BinaryTermImpl implements OrTerm {
        public Or(Location location, Term left, Term right) {
            super(location, "or", LOGIC, left, right);
        }

        public Object accept(TermVisitor visitor) {
            return visitor.visitOrTerm(this);
        }
    }

    /** left == right. */
    public static class Eq extends BinaryTermImpl implements EqTerm {
        public Eq(Location location, Term left, Term right) {
            super(location, "==", EQUALITY, left, right);
        }

        public Object accept(TermVisitor visitor) {
            return visitor.visitEqTerm(this);
        }
    }

    /** left != right. */
    public static class Ne extends BinaryTermImpl implements NeTerm {
        public Ne(Location location, Term left, Term right) {
            super(location, "!=", EQUALITY, left, right);
        }

        public Object accept(TermVisitor visitor) {
            return visitor.visitNeTerm(this);
        }
    }

    /** left &lt; right. */
    public static class Lt extends BinaryTermImpl implements LtTerm {
        public Lt(Location location, Term left, Term right) {
            super(location, "<", ORDER, left, right);
        }

        public Object accept(TermVisitor visitor) {
            return visitor.visitLtTerm(this);
        }
    }

    /** left &lt;= right. */
    public static class Le extends BinaryTermImpl implements LeTerm {
        public Le(Location location, Term left, Term right) {
            super(location, "<=", ORDER, left, right);
        }

        public Object accept(TermVisitor visitor) {
            return visitor.visitLeTerm(this);
        }
    }

    /** left &gt; right. */
    public static class Gt extends BinaryTermImpl implements GtTerm {
        public Gt(Location location, Term left, Term right) {
            super(location, ">", ORDER, left, right);
        }

        public Object accept(TermVisitor visitor) {
            return visitor.visitGtTerm(this);
        }
    }

    /** left &gt;= right. */
    public static class Ge extends BinaryTermImpl implements GeTerm {
        public Ge(Location location, Term left, Term right) {
            super(location, ">=", ORDER, left, right);
        }

        public Object accept(TermVisitor visitor) {
            return visitor.visitGeTerm(this);
        }
    }

    /** left + right. */
    public static class Plus extends BinaryTermImpl implements PlusTerm {
        public Plus(Location location, Term left, Term right) {
            super(location, "+", ARITHMETIC, left, right);
        }

        public Object accept(TermVisitor visitor) {
            return visitor.visitPlusTerm(this);
        }
    }

    /** left - right. */
    public static class Minus extends BinaryTermImpl implements MinusTerm {
        public Minus(Location location, Term left, Term right) {
            super(location, "-", ARITHMETIC, left, right);
        }

        public Object accept(TermVisitor visitor) {
            return visitor.visitMinusTerm(this);
        }
    }

    /** left * right. */
    public static class Times extends BinaryTermImpl implements TimesTerm {
        public Times(Location location, Term left, Term right) {
            super(location, "*", ARITHMETIC, left, right);
        }

        public Object accept(TermVisitor visitor) {
            return visitor.visitTimesTerm(this);
        }
    }

    /** left / right. */
    public static class Divide extends BinaryTermImpl implements DivideTerm {
        public Divide(Location location, Term left, Term right) {
            super(location, "/", ARITHMETIC, left, right);
        }

        public Object accept(TermVisitor visitor) {
            return visitor.visitDivideTerm(this);
        }
    }
}
