/*
 * A filter whose criteria expression is parsed in phase 1, typed in phase 2 inside the filter's
 * function scope, and checked to be boolean in phase 3. Implicit filters, such as the all filter,
 * go through the same phases but are skipped by validators.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;

/**
 * A filter choosing the objects for which its boolean criteria hold. The criteria see the
 * filter's parameters and the filter functions. An implicit filter is one the core adds itself;
 * validators do not visit it through visitCriteriaFilter.
 */
public class CriteriaFilterImpl extends FilterImpl implements CriteriaFilter {

    /**
     * The name of the filter the core adds to every persistent entity, selecting all of it
     */
    public static final String ALL = "all";

    private final String criteriaExpression;

    private final boolean implicit;

    private Term criteriaTerm;

    public CriteriaFilterImpl(Location location, String name, String criteriaExpression, boolean implicit) {
        super(location, name);
        this.criteriaExpression = criteriaExpression;
        this.implicit = implicit;
    }

    public String getCriteriaExpression() {
        return criteriaExpression;
    }

    public Term getCriteriaTerm() {
        return criteriaTerm;
    }

    @Override
    public boolean isImplicit() {
        return implicit;
    }

    @Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        criteriaTerm = parse(criteriaExpression, resolver, buildContext);
        return criteriaTerm != null;
    }

    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        // The function scope of the filter's signature makes the filter's parameters visible to
        // the criteria. It is popped right after typing.
        resolver.pushFunctionScope(signature, true);
        // No target type is given, so a non-boolean criteria is left for checkGuards, which
        // reports it with its own message.
        Term typed = type(criteriaTerm, null, resolver, buildContext);
        resolver.popScope();
        // On failure the parsed term is kept, so the field does not turn null.
        criteriaTerm = typed != null ? typed : criteriaTerm;
        return typed != null;
    }

    @Override
    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        return checkBoolean(criteriaTerm, resolver, buildContext);
    }

    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        // Short-circuits: an implicit filter returns true without calling the validator.
        return implicit || validator.visitCriteriaFilter(this);
    }
}
