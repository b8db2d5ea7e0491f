/*
 * Gives every visit a default that does nothing and returns null, so a subclass overrides only the
 * kinds of term it handles. A term's accept calls the visit for its own kind and returns that
 * visit's result unchanged; TermDumper relies on this when it casts the result to String. Any kind
 * a subclass leaves alone yields null from accept, which a caller cannot tell apart from an
 * override that itself returned null.
 */
package fiber.core.impl.term;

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
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;

/**
 * A term visitor whose visits all return null; subclasses override the visits of the terms they handle.
 */
public class TermVisitorBase implements TermVisitor {

    /**
     * The defaults never descend into child terms: a subclass that wants the wrapped term must
     * call accept on getTerm itself, as TermDumper does.
     */
    public Object visitCoercion(Coercion coercion) {
        return null;
    }

    public Object visitIndexLookup(IndexLookup indexLookup) {
        return null;
    }

    public Object visitIsMissingTerm(IsMissingTerm isMissingTerm) {
        return null;
    }

    public Object visitCollectionLiteral(CollectionLiteral collectionLiteral) {
        return null;
    }

    public Object visitInvocation(Invocation invocation) {
        return null;
    }

    /**
     * Binary terms are not walked into either; subclasses reach the left and right terms through
     * their getters.
     */
    public Object visitAndTerm(AndTerm andTerm) {
        return null;
    }

    public Object visitEqTerm(EqTerm eqTerm) {
        return null;
    }

    public Object visitPlusTerm(PlusTerm plusTerm) {
        return null;
    }

    public Object visitThisReference(ThisReference thisReference) {
        return null;
    }

    public Object visitParamReference(ParamReference paramReference) {
        return null;
    }

    public Object visitPropertyReference(PropertyReference propertyReference) {
        return null;
    }

    public Object visitCollectionBasedPropertyReference(CollectionBasedPropertyReference reference) {
        return null;
    }

    /**
     * Called for names that are still unbound; after typing, callers can reach the bound term
     * through getResolved.
     */
    public Object visitLateBoundDotReference(LateBoundDotReference reference) {
        return null;
    }

    /**
     * A subclass needs the cast to the implementation to read the service name, as TermDumper
     * does.
     */
    public Object visitFunctionReference(FunctionReference functionReference) {
        return null;
    }

    public Object visitSourceReference(SourceReference sourceReference) {
        return null;
    }

    public Object visitSourceTypeReference(SourceTypeReference sourceTypeReference) {
        return null;
    }

    public Object visitOrTerm(OrTerm orTerm) {
        return null;
    }

    public Object visitNotTerm(NotTerm notTerm) {
        return null;
    }

    public Object visitNeTerm(NeTerm neTerm) {
        return null;
    }

    public Object visitLtTerm(LtTerm ltTerm) {
        return null;
    }

    public Object visitLeTerm(LeTerm leTerm) {
        return null;
    }

    public Object visitGtTerm(GtTerm gtTerm) {
        return null;
    }

    public Object visitGeTerm(GeTerm geTerm) {
        return null;
    }

    public Object visitMinusTerm(MinusTerm minusTerm) {
        return null;
    }

    public Object visitTimesTerm(TimesTerm timesTerm) {
        return null;
    }

    public Object visitDivideTerm(DivideTerm divideTerm) {
        return null;
    }

    /**
     * A subclass reads the constant through getValue, as TermDumper does.
     */
    public Object visitLiteral(Literal literal) {
        return null;
    }
}
