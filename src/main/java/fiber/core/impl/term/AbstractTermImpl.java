/*
 * Base of every expression term: it holds the location and the type calculated for the term.
 * `calculateType` records the result of `getCalculatedType`, which subclasses implement by first
 * typing their operands through `typed`. `typed` swaps each operand for its resolved form, and
 * `coerce` fits it to the type the term needs. `error` reports through the build context and
 * returns null, so a failing subclass can return its call directly. `children` gives a uniform
 * view of operands for code that walks term trees.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.term.ref.CollectionBasedPropertyReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.type.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A term at a location. calculateType stores what {@link #getCalculatedType} gives; a term whose
 * operands are typed replaces each late-bound operand by the reference it resolves to, and wraps
 * a numeric operand widened to another numeric type in a coercion.
 */
public abstract class AbstractTermImpl implements Term {

    protected final Location location;

    /**
     * Null until `calculateType` succeeds, unless a subclass presets it the way `CoercionImpl`
     * does.
     */
    protected Type type;

    protected AbstractTermImpl(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public Type getType() {
        return type;
    }

    public boolean calculateType(Resolver resolver, BuildContext buildContext) {
        // Each call recalculates and overwrites the stored type, so a failed retyping leaves it
        // null.
        type = getCalculatedType(resolver, buildContext);
        return type != null;
    }

    /**
     * @return the type of this term, or null after reporting why it has none
     */
    protected abstract Type getCalculatedType(Resolver resolver, BuildContext buildContext);

    /**
     * @return the operand typed and resolved, or null when it could not be typed
     */
    protected Term typed(Term term, Resolver resolver, BuildContext buildContext) {
        // The operand is typed before it is resolved, because references bind their target during
        // typing.
        return term.calculateType(resolver, buildContext) ? resolved(term) : null;
    }

    protected Type error(BuildContext buildContext, String message, Object... args) {
        buildContext.error(location, message, args);
        return null;
    }

    /**
     * @return the reference a (late-bound) reference resolves to, any other term as it is
     */
    public static Term resolved(Term term) {
        // Any other term is returned unchanged.
        return term instanceof Reference ? ((Reference) term).getResolved() : term;
    }

    /**
     * @return the typed term made to fit the target type: as it is when it has the type or fits
     *         it without conversion, in a coercion when a number is widened, null when it does
     *         not coerce
     */
    public static Term coerce(Term term, Type target) {
        // Requires the term to be typed already, because `getType` is dereferenced here.
        Type type = term.getType();
        // A type equal to the target returns the term itself, and a type that cannot coerce
        // returns null.
        if (type.equals(target) || !type.canCoerceTo(target)) {
            return type.equals(target) ? term : null;
        }
        // For example, an integer term with a double target is wrapped in a `CoercionImpl` typed
        // double. A non-numeric coercion, such as `integer[]` to `opaque[]`, leaves the term and
        // its own type unchanged.
        return type.isNumericType() && target.isNumericType() ? new CoercionImpl(term.getLocation(), term, target) : term;
    }

    /**
     * @return the operands of a term (for an invocation its target first), none for a leaf
     */
    public static List<Term> children(Term term) {
        if (term instanceof BinaryTerm) {
            return Arrays.asList(((BinaryTerm) term).getLeft(), ((BinaryTerm) term).getRight());
        } else if (term instanceof NotTerm) {
            return Collections.singletonList(((NotTerm) term).getOperand());
        } else if (term instanceof Coercion) {
            return Collections.singletonList(((Coercion) term).getTerm());
        } else if (term instanceof IndexLookup) {
            return Arrays.asList(((IndexLookup) term).getBase(), ((IndexLookup) term).getIndex());
        } else if (term instanceof IsMissingTerm) {
            return Collections.<Term>singletonList(((IsMissingTerm) term).getReference());
        } else if (term instanceof Invocation) {
            // The target is inserted at index 0, so an invocation of arity n yields n + 1
            // children.
            List<Term> result = new ArrayList<Term>(((Invocation) term).getArguments());
            result.add(0, ((Invocation) term).getTarget());
            return result;
        } else if (term instanceof CollectionLiteral) {
            // The elements are copied into a new list, so changing the result leaves the literal
            // untouched.
            List<Term> result = new ArrayList<Term>();
            for (int i = 0; i < ((CollectionLiteral) term).getSize(); i++) {
                result.add(((CollectionLiteral) term).getElement(i));
            }
            return result;
        } else if (term instanceof PropertyReference) {
            return Collections.singletonList(((PropertyReference) term).getBaseTerm());
        } else if (term instanceof CollectionBasedPropertyReference) {
            return Collections.singletonList(((CollectionBasedPropertyReference) term).getBaseTerm());
        } else if (term instanceof SourceReference) {
            return Collections.singletonList(((SourceReference) term).getBaseTerm());
        }
        // Literals and other references have no operands.
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return TermDumper.dump(this);
    }
}
