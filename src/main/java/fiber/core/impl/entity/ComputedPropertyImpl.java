/*
 * A property whose value is an expression. Phase 0 binds the optional declared type, phase 1
 * parses the expression, and phase 2 types it and coerces it to the declared type. Another term
 * can read this property before its own turn in phase 2, so typeLate types it on demand. The
 * typing flag turns a cycle of such reads into an error instead of endless recursion.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.scope.ResolverImpl;

/**
 * A property computed from an expression: a derived property, or a view's source property. Its
 * type is the declared one (the expression must coerce to it) or else the expression's. A term
 * that reads such a property before it is typed types it first ({@link #typeLate}).
 */
public abstract class ComputedPropertyImpl extends PropertyImpl {

    protected final String expression;

    protected final String typeExpression;

    /**
     * Null when no type is written or when binding failed.
     */
    protected Type declaredType;

    /**
     * Replaced by its typed form once typing succeeds.
     */
    protected Term term;

    /**
     * True only while this property's own expression is being typed.
     */
    private boolean typing;

    protected ComputedPropertyImpl(Location location, String name, String expression, String typeExpression) {
        super(location, name);
        this.expression = expression;
        this.typeExpression = typeExpression;
    }

    public String getExpression() {
        return expression;
    }

    public Term getTerm() {
        return term;
    }

    /**
     * @return the declared type, else the type of the expression (null until it is typed)
     */
    public Type getType() {
        return declaredType != null ? declaredType : term != null ? term.getType() : null;
    }

    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        boolean ok = super.buildStructure(resolver, buildContext);
        declaredType = typeExpression != null ? bindType(typeExpression, resolver, buildContext) : null;
        // Fails only when a type was written and could not be bound.
        return ok && (typeExpression == null || declaredType != null);
    }

    @Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        term = parse(expression, resolver, buildContext);
        return term != null;
    }

    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        // The term is non-null here because phase 2 runs only after every parse in phase 1
        // succeeded. A term already typed, for example by an earlier typeLate, makes the later
        // regular call a no-op.
        if (term.getType() != null) {
            return true;
        }
        // Re-entered while typing itself. Example: a is computed from b and b from a; typing a
        // types b late, which calls back into a and lands here.
        if (typing) {
            buildContext.error(location, "\"{0}\" is computed from itself", name);
            return false;
        }
        typing = true;
        // The flag is reset right after, so a failed typing can be tried again. On failure the
        // untyped term is kept.
        Term typed = type(term, declaredType, resolver, buildContext);
        typing = false;
        term = typed != null ? typed : term;
        return typed != null;
    }

    /**
     * Types the expression in the scope of its owner, for a term read before its turn.
     *
     * @return the property's type, or null after reporting why
     */
    public Type typeLate(Model model, BuildContext buildContext) {
        // A fresh resolver with the owner's type scope takes the place of the scope the regular
        // phase would push. It is dropped after the call, so nothing is popped.
        ResolverImpl resolver = new ResolverImpl(model);
        resolver.pushTypeScope(owner);
        return term != null && typeTerms(resolver, buildContext) ? getType() : null;
    }

    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        // Computed properties get no visit and always count as success.
        return true;
    }
}
