/*
 * Base of top-level definitions: each resolution phase method runs the same phase over all
 * members, inside a scope the definition pushes on the resolver. ModelImpl calls phase with a
 * phase number. phase dispatches to the overridable phase methods, and their default, runPhase,
 * walks the members and combines their results. The model link is set only when a ModelImpl
 * accepts the definition.
 */
package fiber.core.impl;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Definition;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.StructuredType;

import java.util.Collection;

/**
 * A top-level definition of a model: a structured type or a service. Each resolution phase runs
 * over its members inside the definition's scope.
 */
public abstract class DefinitionImpl extends AnnotatedImpl implements Definition {

    protected ModelImpl model;

    protected DefinitionImpl(Location location, String name) {
        super(location, name);
    }

    /**
     * @return the model holding this definition, or null when it is in none
     */
    public ModelImpl getModel() {
        return model;
    }

    void setModel(ModelImpl model) {
        // Package-private, so that only ModelImpl.addDefinition sets it.
        this.model = model;
    }

    /**
     * @return the members, in declaration order
     */
    protected abstract Collection<? extends MemberImpl> getMembers();

    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        return runPhase(0, resolver, buildContext);
    }

    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        return runPhase(1, resolver, buildContext);
    }

    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        return runPhase(2, resolver, buildContext);
    }

    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        return runPhase(3, resolver, buildContext);
    }

    /**
     * Runs the validator's visit of this definition and of each member.
     */
    public abstract boolean acceptAnnotationValidator(AnnotationValidator validator);

    /**
     * Runs a phase (0 buildStructure, 1 parseTerms, 2 typeTerms, 3 checkGuards) over every
     * member; all members run even after a failure.
     */
    protected boolean runPhase(int phase, Resolver resolver, BuildContext buildContext) {
        // Pushes this definition as the type scope when it is a structured type, and otherwise a
        // scope with no type, so member terms resolve names against it. The scope is popped after
        // the loop.
        resolver.pushTypeScope(this instanceof StructuredType ? (StructuredType) this : null);
        boolean ok = true;
        for (MemberImpl member : getMembers()) {
            // The non-short-circuit &= keeps running members after a failure, so every error of
            // the phase is reported. Any phase number other than 0 to 2 runs checkGuards.
            ok &= phase == 0 ? member.buildStructure(resolver, buildContext)
                : phase == 1 ? member.parseTerms(resolver, buildContext)
                : phase == 2 ? member.typeTerms(resolver, buildContext)
                : member.checkGuards(resolver, buildContext);
        }
        resolver.popScope();
        return ok;
    }

    /**
     * Runs one phase through the overridable phase methods.
     */
    boolean phase(int phase, Resolver resolver, BuildContext buildContext) {
        // Goes through the public phase methods rather than runPhase, so a subclass override of a
        // single phase is honoured.
        return phase == 0 ? buildStructure(resolver, buildContext)
            : phase == 1 ? parseTerms(resolver, buildContext)
            : phase == 2 ? typeTerms(resolver, buildContext)
            : checkGuards(resolver, buildContext);
    }
}
