/*
 * Declares one method for each concrete term interface. A term's accept calls the matching method,
 * and that method's return value becomes the result of accept. Each visitor decides what the
 * returned Object means. Adding a new term interface means adding a method here and in every
 * implementation.
 */
package fiber.core.api.term;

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
 * Visits terms; each visit returns a value of the visitor's choosing.
 */
public interface TermVisitor {
    Object visitCoercion(Coercion coercion);
    Object visitIndexLookup(IndexLookup indexLookup);
    /**
     * The node stands for missing(reference) as a whole; the tested name is reached through
     * getReference.
     */
    Object visitIsMissingTerm(IsMissingTerm isMissingTerm);
    Object visitCollectionLiteral(CollectionLiteral collectionLiteral);
    Object visitInvocation(Invocation invocation);
    /**
     * Each two-operand term has its own method, so a visitor tells and from or without instanceof
     * tests; getLeft and getRight give the operands.
     */
    Object visitAndTerm(AndTerm andTerm);
    Object visitEqTerm(EqTerm eqTerm);
    Object visitPlusTerm(PlusTerm plusTerm);
    /**
     * Each kind of name in a term gets its own method here and in the lines below: this,
     * parameters, properties, functions and view sources.
     */
    Object visitThisReference(ThisReference thisReference);
    Object visitParamReference(ParamReference paramReference);
    Object visitPropertyReference(PropertyReference propertyReference);
    Object visitCollectionBasedPropertyReference(CollectionBasedPropertyReference reference);
    /**
     * getResolved on this node returns the reference it is bound to, and calling accept on that
     * reference leads to the matching method in this list.
     */
    Object visitLateBoundDotReference(LateBoundDotReference reference);
    Object visitFunctionReference(FunctionReference functionReference);
    Object visitSourceReference(SourceReference sourceReference);
    Object visitSourceTypeReference(SourceTypeReference sourceTypeReference);
    Object visitOrTerm(OrTerm orTerm);
    Object visitNotTerm(NotTerm notTerm);
    Object visitNeTerm(NeTerm neTerm);
    Object visitLtTerm(LtTerm ltTerm);
    Object visitLeTerm(LeTerm leTerm);
    Object visitGtTerm(GtTerm gtTerm);
    Object visitGeTerm(GeTerm geTerm);
    Object visitMinusTerm(MinusTerm minusTerm);
    Object visitTimesTerm(TimesTerm timesTerm);
    Object visitDivideTerm(DivideTerm divideTerm);
    /**
     * One method covers all constants; the runtime class of getValue tells a string from a number
     * or a boolean.
     */
    Object visitLiteral(Literal literal);
}
