/*
 * Holds a variant's selector through the build steps. parseTerms parses it, typeTerms types it
 * with no expected type, and checkGuards then requires it to be boolean.
 * getSelectorServiceReferences walks the resulting term depth-first, following method bodies and
 * computed-property expressions when asked, and lists function references by their service.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.Variant;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.impl.MemberImpl;
import fiber.core.impl.service.FilterFunctionsService;
import fiber.core.impl.service.StandardFunctionsService;
import fiber.core.impl.term.AbstractTermImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A variant of a structured type: the objects for which its boolean selector holds.
 */
public class VariantImpl extends MemberImpl implements Variant {

    private final String selectorExpression;

    /**
     * Null until parseTerms succeeds; replaced by the typed term only when typing succeeds.
     */
    private Term selectorTerm;

    public VariantImpl(Location location, String name, String selectorExpression) {
        super(location, name);
        this.selectorExpression = selectorExpression;
    }

    public String getSelectorExpression() {
        return selectorExpression;
    }

    /**
     * Lists the references to service functions in the selector: to the model's services and,
     * when asked, to Builtin and Filter functions; transitively also those in the bodies of the
     * methods and the expressions of the computed properties the selector uses.
     */
    public Collection<FunctionReference> getSelectorServiceReferences(boolean includeBuiltins, boolean includeTransitive) {
        List<FunctionReference> result = new ArrayList<FunctionReference>();
        // One seen set serves the whole walk. Each method body or computed-property expression is
        // therefore entered once, even when several terms use it or they refer to each other in a
        // cycle.
        collect(selectorTerm, includeBuiltins, includeTransitive, result, new HashSet<Object>());
        return result;
    }

    private static void collect(Term term, boolean builtins, boolean transitive, List<FunctionReference> result, Set<Object> seen) {
        // Both branches fall through to the loop over children, so the terms under a reference are
        // walked as well.
        if (term instanceof FunctionReference) {
            FunctionReference reference = (FunctionReference) term;
            Service service = reference.getService();
            Function function = reference.getFunction();
            // A reference with no service is never listed, yet its method is still followed below.
            // With builtins false, calls to Standard or Filter functions are left out and calls to
            // model services kept. A function called at two places appears twice, since only
            // bodies are deduplicated.
            if (service != null && (builtins || !(service instanceof StandardFunctionsService || service instanceof FilterFunctionsService))) {
                result.add(reference);
            }
            if (transitive && function instanceof MethodImpl && seen.add(function)) {
                collect(((MethodImpl) function).getBodyTerm(), builtins, transitive, result, seen);
            }
        } else if (term instanceof PropertyReference) {
            Property property = ((PropertyReference) term).getProperty();
            if (transitive && property instanceof ComputedPropertyImpl && seen.add(property)) {
                collect(((ComputedPropertyImpl) property).getTerm(), builtins, transitive, result, seen);
            }
        }
        for (Term child : AbstractTermImpl.children(term)) {
            collect(child, builtins, transitive, result, seen);
        }
    }

    @Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        selectorTerm = parse(selectorExpression, resolver, buildContext);
        return selectorTerm != null;
    }

    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        // Null expected type: the selector is typed freely here, and its boolean type is enforced
        // only in checkGuards.
        Term typed = type(selectorTerm, null, resolver, buildContext);
        selectorTerm = typed != null ? typed : selectorTerm;
        return typed != null;
    }

    @Override
    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        return checkBoolean(selectorTerm, resolver, buildContext);
    }

    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        // Variants have no validator visit and always pass.
        return true;
    }
}
