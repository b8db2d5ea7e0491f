/*
 * Turns a term tree back into expression text for error messages, visiting each node once through
 * a single shared stateless visitor. Three helpers decide the layout: operand adds parentheses
 * around any binary subterm, binary joins two operands with an operator, and member writes
 * base.name but drops a this base. The text is for reading and may differ from what was written: a
 * unary minus on a name, which TermParser builds as 0 minus the name, prints as "0 - x".
 */
package fiber.core.impl.term;

import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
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
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.term.logic.OrTerm;
import fiber.core.api.term.ref.CollectionBasedPropertyReference;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.ParamReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.term.ref.SourceTypeReference;
import fiber.core.api.term.ref.ThisReference;

/**
 * Writes a term back as FML expression text, for messages: nested binary terms in parentheses,
 * a leading "this." left out, coercions not shown.
 */
public class TermDumper extends TermVisitorBase {

    /**
     * Holds no state, so one instance serves every dump call, nested ones included.
     */
    private static final TermDumper INSTANCE = new TermDumper();

    /**
     * @return the text of the term, "null" for null
     */
    public static String dump(Term term) {
        // The cast to String holds because every visit here returns text.
        return term == null ? "null" : (String) term.accept(INSTANCE);
    }

    private static String operand(Term term) {
        // Every nested binary term is wrapped, whatever the precedence: a + b + c parses
        // left-nested and dumps as "(a + b) + c", and a * (b + c) keeps its parentheses.
        return term instanceof BinaryTerm ? "(" + dump(term) + ")" : dump(term);
    }

    private static String binary(BinaryTerm term, String operator) {
        return operand(term.getLeft()) + " " + operator + " " + operand(term.getRight());
    }

    private static String member(Term base, String name) {
        // A member of this prints as its name alone, so this.total appears as "total"; other bases
        // keep the dot and are parenthesized when binary.
        return base instanceof ThisReference ? name : operand(base) + "." + name;
    }

    public Object visitCoercion(Coercion coercion) {
        // A coercion prints as the term it wraps, so the text matches the written expression.
        return dump(coercion.getTerm());
    }

    public Object visitIndexLookup(IndexLookup indexLookup) {
        return operand(indexLookup.getBase()) + "[" + dump(indexLookup.getIndex()) + "]";
    }

    public Object visitIsMissingTerm(IsMissingTerm isMissingTerm) {
        return "missing(" + dump(isMissingTerm.getReference()) + ")";
    }

    public Object visitCollectionLiteral(CollectionLiteral collectionLiteral) {
        StringBuilder result = new StringBuilder("[");
        for (int i = 0; i < collectionLiteral.getSize(); i++) {
            result.append(i > 0 ? ", " : "").append(dump(collectionLiteral.getElement(i)));
        }
        return result.append(']').toString();
    }

    public Object visitInvocation(Invocation invocation) {
        StringBuilder result = new StringBuilder(dump(invocation.getTarget())).append('(');
        for (int i = 0; i < invocation.getArguments().size(); i++) {
            result.append(i > 0 ? ", " : "").append(dump(invocation.getArguments().get(i)));
        }
        return result.append(')').toString();
    }

    public Object visitAndTerm(AndTerm andTerm) {
        return binary(andTerm, "and");
    }

    public Object visitOrTerm(OrTerm orTerm) {
        return binary(orTerm, "or");
    }

    public Object visitNotTerm(NotTerm notTerm) {
        // Only binary operands get parentheses: not (a and b) keeps them, while not not a needs
        // none.
        return "not " + operand(notTerm.getOperand());
    }

    public Object visitEqTerm(EqTerm eqTerm) {
        return binary(eqTerm, "==");
    }

    public Object visitNeTerm(NeTerm neTerm) {
        return binary(neTerm, "!=");
    }

    public Object visitLtTerm(LtTerm ltTerm) {
        return binary(ltTerm, "<");
    }

    public Object visitLeTerm(LeTerm leTerm) {
        return binary(leTerm, "<=");
    }

    public Object visitGtTerm(GtTerm gtTerm) {
        return binary(gtTerm, ">");
    }

    public Object visitGeTerm(GeTerm geTerm) {
        return binary(geTerm, ">=");
    }

    public Object visitPlusTerm(PlusTerm plusTerm) {
        return binary(plusTerm, "+");
    }

    public Object visitMinusTerm(MinusTerm minusTerm) {
        return binary(minusTerm, "-");
    }

    public Object visitTimesTerm(TimesTerm timesTerm) {
        return binary(timesTerm, "*");
    }

    public Object visitDivideTerm(DivideTerm divideTerm) {
        return binary(divideTerm, "/");
    }

    public Object visitThisReference(ThisReference thisReference) {
        return "this";
    }

    public Object visitParamReference(ParamReference paramReference) {
        return paramReference.getParamName();
    }

    public Object visitPropertyReference(PropertyReference propertyReference) {
        return member(propertyReference.getBaseTerm(), propertyReference.getPropertyName());
    }

    public Object visitCollectionBasedPropertyReference(CollectionBasedPropertyReference reference) {
        return member(reference.getBaseTerm(), reference.getPropertyName());
    }

    public Object visitLateBoundDotReference(LateBoundDotReference reference) {
        LateBoundDotReferenceImpl late = (LateBoundDotReferenceImpl) reference;
        // The cast to the implementation gives access to getBase, which tells a bare name apart
        // from base.name.
        return late.getBase() == null ? late.getName() : member(late.getBase(), late.getName());
    }

    public Object visitFunctionReference(FunctionReference functionReference) {
        String serviceName = ((FunctionReferenceImpl) functionReference).getServiceName();
        // A function called with a service prints as Service.name; without one, as the bare name.
        return (serviceName != null ? serviceName + "." : "") + functionReference.getFunctionName();
    }

    public Object visitSourceReference(SourceReference sourceReference) {
        return member(sourceReference.getBaseTerm(), sourceReference.getSourceName());
    }

    public Object visitSourceTypeReference(SourceTypeReference sourceTypeReference) {
        // Prints the source name alone, since an element reference has no base.
        return sourceTypeReference.getSource().getName();
    }

    public Object visitLiteral(Literal literal) {
        // Strings go in single quotes with no escaping; other values print with String.valueOf,
        // for example true, 12 or 3.5.
        return literal.getValue() instanceof String ? "'" + literal.getValue() + "'" : String.valueOf(literal.getValue());
    }
}
