/*
 * Turns the join terms of a view's sources into join and grouping entries on a QueryStructure.
 * build walks the sources and, for each one that has a join term, visits it with this visitor;
 * sources without one are added as plain FROM sources. The AndTerm, EqTerm and CONTAINS visitors
 * reduce their operands to AssociationChain objects with deconstructChain, and createJoinStructure
 * turns a source/target pair of chains into a JoinStructure. It then adds that to the shared
 * queryStructure and records which sources must be grouped, based on the association cardinality.
 */
package fiber.gen.filter.view;

import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.equality.EqTerm;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.term.ref.SourceTypeReference;
import fiber.core.api.view.Source;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.service.StandardFunctionsService;
import fiber.core.impl.term.TermVisitorBase;

import java.util.Collection;
import java.util.Iterator;

public class QueryStructureBuilder extends TermVisitorBase {

    // ----------------------------------------------------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------------------------------------------------

    protected QueryStructure queryStructure;
    /**
     * Returned by getBaseSource for a SourceTypeReference; nothing in this class assigns it, so it
     * is null unless a subclass or same-package code sets it.
     */
    protected Source ambientSource;

    // ----------------------------------------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------------------------------------

    public QueryStructureBuilder(QueryStructure queryStructure) {
        // The builder only appends to this structure; the caller owns it and reads the FROM
        // sources, joins and grouped sources after build returns.
        this.queryStructure = queryStructure;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------------------------------------------------

    // Build

    public void build(Collection<Source> sources) {

        // Sources are handled in iteration order, so joins and FROM entries are added to the
        // structure in that same order.
        for (Source source : sources) {

            // A collection-typed source is joined through its filter term, any other source
            // through its index term; a non-collection source with an index term is still treated
            // as a join, never as a FROM source.
            Term joinTerm = source.getType().isCollectionType() ? source.getFilterTerm() : source.getIndexTerm();

            if (joinTerm != null) {
                // Dispatches to visitAndTerm, visitEqTerm or visitInvocation below; any other term
                // kind falls through to the TermVisitorBase handling.
                joinTerm.accept(this);
            } else {
                // No join term means the source is not related to any other source and is listed
                // on its own in the FROM clause.
                queryStructure.addFromSource(source);
            }
        }
    }

    // Visit a CONTAINS Invocation from the FilterTerm of the current model Source.

    public Object visitInvocation(Invocation invocation) {

        Term target = invocation.getTarget();

        if (target instanceof FunctionReference) {

            FunctionReference reference = (FunctionReference) target;

            // Only CONTAINS is accepted as a join; any other function, or a target that is not a
            // FunctionReference, reaches the exception at the end.
            if (StandardFunctionsService.CONTAINS.equals(reference.getFunction())) {

                Iterator<Term> iter = invocation.getArguments().iterator();
                // Assumes at least one argument; an empty argument list makes iter.next() throw
                // NoSuchElementException.
                Term firstArg = iter.next();
                // A one-argument invocation leaves secondArg null, and it is then passed to
                // deconstructChain as is.
                Term secondArg = iter.hasNext() ? iter.next() : null;

                // The first argument is the collection side and must end in an association; the
                // second argument supplies the target source.
                AssociationChain sourceChain = deconstructChain(firstArg);
                AssociationChain targetChain = deconstructChain(secondArg);

                createJoinStructure(sourceChain, targetChain);

                return null;
            }
        }

        throw new RuntimeException("Invalid Invocation.");
    }

    /**
     * Follows property references leftwards to the source they start from; for example a.b.c
     * recurses from c to b to a and returns the source of the SourceReference a. A
     * SourceTypeReference yields ambientSource, and any other term yields null.
     */
    private Source getBaseSource(Term term) {

        if (term instanceof Reference) {

            // A late-bound dot reference is replaced by what it resolved to, so its actual
            // reference type decides the branch.
            Reference refTerm = (term instanceof LateBoundDotReference) ? ((LateBoundDotReference) term).getResolved() : (Reference)term;

            if (refTerm instanceof PropertyReference) {
                return getBaseSource(((PropertyReference)refTerm).getBaseTerm());
            }
            if (refTerm instanceof SourceReference) {
                return ((SourceReference)refTerm).getSource();
            }
            if (refTerm instanceof SourceTypeReference) {
                return ambientSource;
            }
        }

        return null;
    }

    // Visit an EqTerm from the join term of the current model Source.

    public Object visitEqTerm(EqTerm eqTerm) {

        Term left = eqTerm.getLeft();
        Term right = eqTerm.getRight();

        // Each side is reduced to a chain; deconstructChain throws if a side's rightmost non-id
        // property is not an association.
        AssociationChain leftChain = deconstructChain(left);
        AssociationChain rightChain = deconstructChain(right);

        // With neither side carrying an association there is nothing to join on, for example
        // comparing two plain source references.
        if (leftChain.associationReference == null && rightChain.associationReference == null) {
            throw new RuntimeException("At least one side of an equality expression must traverse an existing association at " + eqTerm.getLocation());
        }

        // For example o.customer = c.customer carries an association on both sides and is
        // rejected, while o.customer = c passes.
        if (leftChain.associationReference != null && rightChain.associationReference != null) {
            throw new RuntimeException("At most one side of an equality expression must traverse an existing association at " + eqTerm.getLocation());
        }

        // The side with the association becomes the join's base, and the other side provides the
        // target source; for o.customer.id = c.id the left side is the source chain and c is the
        // target.
        AssociationChain sourceChain = (leftChain.associationReference != null) ? leftChain   : rightChain;
        AssociationChain targetChain = (leftChain.associationReference == null) ? leftChain   : rightChain;

        createJoinStructure(sourceChain, targetChain);

        return null;
    }

    private void createJoinStructure(AssociationChain sourceChain, AssociationChain targetChain) {

        JoinStructure join = new JoinStructure();

        join.baseSource = sourceChain.baseSource;
        join.targetSource = targetChain.baseSource;
        // When the target is the root source the join is RIGHT, so the root's rows are kept;
        // otherwise it is LEFT.
        join.type = (join.targetSource.isRoot()) ? JoinStructure.JoinType.RIGHT : JoinStructure.JoinType.LEFT;
        // The association path is rendered as JPQL with a fresh BuildContextImpl, so any
        // formatting errors go to that context and not to the caller's.
        join.jpqlChain = new ViewJpqlTermFormatter(new BuildContextImpl()).format(sourceChain.associationReference);
        // The association property is cast to DataProperty to read its cardinality; a different
        // Property subtype here would throw ClassCastException.
        join.cardinality = ((fiber.core.api.entity.DataProperty)sourceChain.associationReference.getProperty()).getAssociationCardinality();

        this.queryStructure.addJoinStructure(join);

        // Grouping is decided after the join is recorded and depends only on the join's sources
        // and cardinality.
        setGroupedSourcesForJoin(join);
    }

    // Many-to-many joins group by the root source; many-to-one joins group by the target source when it is the root.

    private void setGroupedSourcesForJoin(JoinStructure join) {

        // Takes the base source if it is the root, otherwise the target, even when the target is
        // not the root either.
        Source rootSource = join.baseSource.isRoot() ? join.baseSource : join.targetSource;

        // MANY_TO_MANY groups by rootSource; MANY_TO_ONE groups only when the target is the root;
        // any other cardinality adds no grouped source.
        if (fiber.core.api.entity.DataProperty.AssociationCardinality.MANY_TO_MANY.equals(join.cardinality)) {
            this.queryStructure.addGroupedSource(rootSource);
        }
        else if (fiber.core.api.entity.DataProperty.AssociationCardinality.MANY_TO_ONE.equals(join.cardinality)) {
            if (join.targetSource.isRoot()) {
                this.queryStructure.addGroupedSource(join.targetSource);
            }
        }
    }

    // Visit each sub term of an AndTerm from the FilterTerm of the current model Source.

    public Object visitAndTerm(AndTerm andTerm) {
        // The left side is visited before the right, so the joins from a && b are added in written
        // order.
        andTerm.getLeft().accept(this);
        andTerm.getRight().accept(this);
        return null;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Inner classes
    // ----------------------------------------------------------------------------------------------------------------

    // Deconstruction helpers.

    public class AssociationChain {
        /**
         * Source at the left end of the chain, taken from its SourceReference or
         * SourceTypeReference.
         */
        Source              baseSource;
        /**
         * The rightmost association in the chain, or null when the term is just a source
         * reference, possibly followed by an id.
         */
        PropertyReference   associationReference;
        /**
         * Set only when the term ended with a non-association id property, which deconstructChain
         * strips before looking for the association.
         */
        IdProperty          idProperty;
    }

    /**
     * Strips one trailing id property first: for o.customer.id it records id and continues from
     * o.customer, so customer becomes the association. Any other term is walked whole.
     */
    private AssociationChain deconstructChain(Term term) {

        AssociationChain assocChain = new AssociationChain();
        Term ref = (term instanceof LateBoundDotReference) ? ((LateBoundDotReference)term).getResolved() : term;

        if (ref instanceof PropertyReference) {
            Property prop = ((PropertyReference)ref).getProperty();
            if (prop instanceof DataProperty) {
                // An id that is itself an association is not stripped, so it is then treated as
                // the association.
                if (((DataProperty)prop).isId() && !prop.isAssociation()) {
                    assocChain.idProperty = (IdProperty)prop;
                    // Record the id property and continue the chain from its base term.
                    return deconstructChain(((PropertyReference) ref).getBaseTerm(), assocChain);
                }
            }
        }

        return deconstructChain(term, assocChain);
    }

    /**
     * Walks from the rightmost property to the left; the first property reached must be an
     * association, and each one further left is skipped until a source reference ends the walk.
     */
    private AssociationChain deconstructChain(Term term, AssociationChain chain) {

        Term resolvedTerm = (term instanceof LateBoundDotReference) ? ((LateBoundDotReference)term).getResolved() : term;

        if (resolvedTerm instanceof PropertyReference) {

            PropertyReference propRef = (PropertyReference) resolvedTerm;
            Term base = propRef.getBaseTerm();

            // Once the association is found, the remaining properties are skipped; for a.b.c the
            // association is c, while b is passed over, and the base source comes from a.
            if (chain.associationReference != null) {
                return deconstructChain(base, chain);
            }
            else {
                if (propRef.getProperty().isAssociation()) {
                    chain.associationReference = propRef;
                    return deconstructChain(base, chain);
                }
                else {
                    // For example o.name, where name is a plain attribute, has no association to
                    // join through and is rejected.
                    throw new RuntimeException("The rightmost property reference is not an association. Invalid join at " + term.getLocation());
                }
            }
        }
        else if (resolvedTerm instanceof SourceReference) {
            chain.baseSource = ((SourceReference) resolvedTerm).getSource();
            return chain;
        }
        else if (resolvedTerm instanceof SourceTypeReference) {
            chain.baseSource = ((SourceTypeReference) resolvedTerm).getSource();
            return chain;
        }

        // Anything other than property, source or source-type references, such as a literal or
        // invocation, cannot form a chain.
        throw new RuntimeException("Invalid reference term at " + term.getLocation());
    }
}
