/*
 * Base of definition members. The four phase methods do nothing and succeed by default, and
 * subclasses override the ones they need using the helpers here. bindType, parse, type and
 * checkBoolean each report a failure to the build context with this member's location and name,
 * then return null or false, so an override only has to pass the failure on. The owner is set from
 * outside and names the structured type that holds the member.
 */
package fiber.core.impl;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTermImpl;
import fiber.core.impl.term.TermDumper;
import fiber.core.impl.term.TermFactoryImpl;
import fiber.core.impl.term.TermParser;
import fiber.core.impl.type.StructuredTypeImpl;

/**
 * A member of a definition. Resolution runs its phases in order, each over the whole model before
 * the next: buildStructure binds type names, parseTerms parses expression text, typeTerms
 * calculates the types of the terms and checkGuards checks the boolean conditions. Each phase
 * reports its errors and returns false on any.
 */
public abstract class MemberImpl extends AnnotatedImpl implements Declaration {

    protected StructuredTypeImpl owner;

    protected MemberImpl(Location location, String name) {
        super(location, name);
    }

    public void setOwner(StructuredTypeImpl owner) {
        this.owner = owner;
    }

    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        // The phase defaults return true, so a member with nothing to do in a phase never fails
        // it.
        return true;
    }

    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        return true;
    }

    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        return true;
    }

    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        return true;
    }

    /**
     * Runs the validator's visit of this member.
     */
    public abstract boolean acceptAnnotationValidator(AnnotationValidator validator);

    /**
     * @return the type written as the expression, or null after reporting it unknown
     */
    protected Type bindType(String expression, Resolver resolver, BuildContext buildContext) {
        // The lookup goes through the resolver, so the result depends on the scopes pushed at the
        // time of the call.
        Type type = resolver.lookupType(expression);
        if (type == null) {
            buildContext.error(location, "unknown type \"{0}\" in \"{1}\"", expression, name);
        }
        return type;
    }

    /**
     * @return the term parsed from the text (null for null text), or null after reporting a
     *         syntax error
     */
    protected Term parse(String text, Resolver resolver, BuildContext buildContext) {
        // Null text gives null without a message.
        if (text == null) {
            return null;
        }
        try {
            // Builds a fresh parser and term factory on each call, over the resolver's base types.
            // The parser signals a syntax error by throwing IllegalArgumentException, and the
            // exception's message goes into the report.
            return new TermParser(new TermFactoryImpl(resolver.getBaseTypes()), location, text).parse();
        } catch (IllegalArgumentException e) {
            buildContext.error(location, "syntax error in \"{0}\" of \"{1}\": {2}", text, name, e.getMessage());
            return null;
        }
    }

    /**
     * Types a term and, when a target type is given, coerces it to that type.
     *
     * @return the typed term (bound to what its names resolve to), or null after reporting why
     */
    protected Term type(Term term, Type target, Resolver resolver, BuildContext buildContext) {
        // A failed calculateType returns null without a message here; calculateType receives the
        // build context to report its own errors.
        if (term == null || !term.calculateType(resolver, buildContext)) {
            return null;
        }
        // From here on the resolved form is used, and it is returned in place of the given term.
        Term typed = AbstractTermImpl.resolved(term);
        if (target == null) {
            return typed;
        }
        // A null from coerce means the typed term cannot become the target type. The message shows
        // the term as written and both type expressions.
        Term coerced = AbstractTermImpl.coerce(typed, target);
        if (coerced == null) {
            buildContext.error(location, "\"{0}\" of \"{1}\" is {2}, not {3}", TermDumper.dump(term), name,
                typed.getType().getExpression(), target.getExpression());
        }
        return coerced;
    }

    /**
     * Reports a guard (a condition) that is not boolean.
     *
     * @return true when the term is null or boolean
     */
    protected boolean checkBoolean(Term term, Resolver resolver, BuildContext buildContext) {
        // Compares by identity with the boolean type of the resolver's base types, so only that
        // exact type object passes. A null term passes, which leaves missing terms to the earlier
        // phases.
        if (term != null && term.getType() != resolver.getBaseTypes().getBooleanType()) {
            buildContext.error(location, "\"{0}\" of \"{1}\" must be boolean, not {2}", TermDumper.dump(term), name,
                term.getType().getExpression());
            return false;
        }
        return true;
    }
}
