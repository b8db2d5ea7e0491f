/*
 * Creates every kind of term that TermParser produces, keeping the concrete classes in one place.
 * Some methods route through others: newBinaryTerm sends "or" through newOrTerm, and
 * newBooleanConstant calls newLiteral. A subclass that overrides one of those therefore changes
 * every path that reaches it. Literal types come from the BaseTypes given at construction.
 */
package fiber.core.impl.term;

import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;

import java.util.List;

/**
 * Makes the terms of the expression language; the parser makes all its terms here, so a
 * subclass changes what it parses into.
 */
public class TermFactoryImpl implements TermFactory {

    /**
     * Shared with subclasses so they can type their own literals the same way.
     */
    protected final BaseTypes baseTypes;

    public TermFactoryImpl(BaseTypes baseTypes) {
        this.baseTypes = baseTypes;
    }

    public ThisReference newThisReference(Location location, StructuredType type) {
        // The type may be null; TermParser passes null for this.
        return new ThisReferenceImpl(location, type);
    }

    public PropertyReference newPropertyReference(Location location, Reference base, Property property) {
        return new PropertyReferenceImpl(location, base, property);
    }

    public IsMissingTerm newIsMissingTerm(Location location, Reference reference) {
        return new IsMissingTermImpl(location, reference);
    }

    public Term newOrTerm(Location location, Term left, Term right) {
        return new BinaryTermImpl.Or(location, left, right);
    }

    public Literal newBooleanConstant(Location location, boolean value) {
        // Goes through newLiteral, so a boolean constant gets the boolean base type like any other
        // Boolean value.
        return newLiteral(location, value);
    }

    /**
     * @param value a String, Boolean, Integer, Long or Double
     */
    public Literal newLiteral(Location location, Object value) {
        // The Java class of the value picks its base type: "a" gets string, true boolean, 12
        // integer and 12L long; every other value, Double included, gets the double type.
        Type type = value instanceof String ? baseTypes.getStringType()
            : value instanceof Boolean ? baseTypes.getBooleanType()
            : value instanceof Integer ? baseTypes.getIntegerType()
            : value instanceof Long ? baseTypes.getLongType() : baseTypes.getDoubleType();
        return new LiteralImpl(location, value, type);
    }

    /**
     * @param operator one of and or == != &lt; &lt;= &gt; &gt;= + - * /
     */
    public Term newBinaryTerm(Location location, String operator, Term left, Term right) {
        // TermParser passes only the listed operators; the default branch covers "/" and also
        // takes any other string.
        switch (operator) {
        case "and":
            return new BinaryTermImpl.And(location, left, right);
        case "or":
            // Unlike the other operators, this one goes through newOrTerm, so an override of
            // newOrTerm also applies to parsed or expressions.
            return newOrTerm(location, left, right);
        case "==":
            return new BinaryTermImpl.Eq(location, left, right);
        case "!=":
            return new BinaryTermImpl.Ne(location, left, right);
        case "<":
            return new BinaryTermImpl.Lt(location, left, right);
        case "<=":
            return new BinaryTermImpl.Le(location, left, right);
        case ">":
            return new BinaryTermImpl.Gt(location, left, right);
        case ">=":
            return new BinaryTermImpl.Ge(location, left, right);
        case "+":
            return new BinaryTermImpl.Plus(location, left, right);
        case "-":
            return new BinaryTermImpl.Minus(location, left, right);
        case "*":
            return new BinaryTermImpl.Times(location, left, right);
        default:
            return new BinaryTermImpl.Divide(location, left, right);
        }
    }

    public Term newNotTerm(Location location, Term operand) {
        return new NotTermImpl(location, operand);
    }

    public Term newCollectionLiteral(Location location, List<Term> elements) {
        return new CollectionLiteralImpl(location, elements);
    }

    public Term newIndexLookup(Location location, Term base, Term index) {
        return new IndexLookupImpl(location, base, index);
    }

    /**
     * @param serviceName the service written before the function, or null
     */
    public Term newInvocation(Location location, String serviceName, String functionName, List<Term> arguments) {
        // The function is wrapped in a reference term that keeps the optional service name, which
        // TermDumper prints as a prefix.
        return new InvocationImpl(location, new FunctionReferenceImpl(location, serviceName, functionName), arguments);
    }

    /**
     * @param base the term before the dot, or null for a bare name
     */
    public Reference newDotReference(Location location, Term base, String name) {
        // Every name is made late-bound; which reference it becomes is decided only when it is
        // typed.
        return new LateBoundDotReferenceImpl(location, base, name);
    }
}
