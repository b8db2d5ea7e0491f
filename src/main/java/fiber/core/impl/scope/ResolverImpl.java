/*
 * Resolves type and function names for the build steps through a stack of scopes with the
 * innermost on top. Callers push a type scope, then a function or source scope inside it, and must
 * pop each one when done. Every query reads only the top scope, which is why inner scopes copy the
 * outer type and, for source scopes, the outer signature. Type names go to base types first, then
 * to the model. An unqualified function name goes to the ambient type's methods, then to Filter,
 * then to the standard functions.
 */
package fiber.core.impl.scope;

import fiber.core.api.Declaration;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Method;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.api.view.Source;
import fiber.core.impl.entity.CriteriaFilterImpl;
import fiber.core.impl.service.FilterFunctionsService;
import fiber.core.impl.service.ParameterImpl;
import fiber.core.impl.service.StandardFunctionsService;
import fiber.core.impl.type.CollectionTypeImpl;
import fiber.core.impl.type.base.BaseTypesImpl;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Looks up the names of a model (which can be null: then only base types and builtin functions
 * are known) in a stack of scopes: a type scope, inside it a function scope with parameters or a
 * source scope. Inner scopes keep the type (and the parameters) of the scope around them.
 */
public class ResolverImpl implements Resolver {

    private final Model model;

    /**
     * ArrayDeque push and peek work at the head, so peek is always the innermost scope; pop on an
     * empty stack throws NoSuchElementException.
     */
    private final Deque<Scope> scopes = new ArrayDeque<Scope>();

    public ResolverImpl(Model model) {
        this.model = model;
    }

    public Model getModel() {
        return model;
    }

    public BaseTypes getBaseTypes() {
        // The same singleton for every model, including none.
        return BaseTypesImpl.getInstance();
    }

    /**
     * The factory's criteria filters take their parameters as "name : type, ..."; they are
     * resolved when added to a type of a resolved model.
     */
    public DefinitionFactory getDefinitionFactory() {
        // A new factory on each call. parseList throws IllegalArgumentException for a malformed
        // parameter list before any filter is returned.
        return (location, name, criteriaExpression, parameters) -> {
            CriteriaFilterImpl filter = new CriteriaFilterImpl(location, name, criteriaExpression, false);
            filter.getParameters().addAll(ParameterImpl.parseList(location, parameters));
            return filter;
        };
    }

    public Entity getAmbientEntity() {
        StructuredType type = getAmbientType();
        return type instanceof Entity ? (Entity) type : null;
    }

    public StructuredType getAmbientType() {
        return scopes.isEmpty() ? null : scopes.peek().type;
    }

    public Source getAmbientSource() {
        return scopes.isEmpty() ? null : scopes.peek().source;
    }

    public void pushTypeScope(StructuredType type) {
        scopes.push(new Scope(type, null, false, null));
    }

    public void pushFunctionScope(FunctionType signature, boolean filter) {
        scopes.push(new Scope(getAmbientType(), signature, filter, null));
    }

    public void pushSourceScope(Source source) {
        Scope outer = scopes.peek();
        // The outer signature is carried in so parameters stay visible inside the source. filter
        // is false, so Filter functions are not callable by bare name there.
        scopes.push(new Scope(getAmbientType(), outer != null ? outer.signature : null, false, source));
    }

    public void popScope() {
        scopes.pop();
    }

    public Type getParameterType(String name) {
        Scope scope = scopes.peek();
        // Only the top scope is consulted; this works because function and source scopes carry the
        // signature inward.
        return scope != null && scope.signature != null ? scope.signature.getParameterType(name) : null;
    }

    public Type lookupType(String expression) {
        String text = expression.trim();
        if (text.endsWith("[]")) {
            // Each trailing "[]" wraps one collection level, e.g. "Order[][]" gives a collection
            // of collections of Order. An unknown element type makes the whole lookup null.
            Type element = lookupType(text.substring(0, text.length() - 2));
            return element != null ? new CollectionTypeImpl(element) : null;
        }
        Type type = BaseTypesImpl.getInstance().getType(text);
        // Base types win over a model type of the same name; with no model, only base types
        // resolve.
        return type == null && model != null ? model.getStructuredType(text) : type;
    }

    public Function lookupFunction(String serviceName, String functionName) {
        if (serviceName != null) {
            // The two builtin service names are checked before the model, so a model service of
            // either name is never reached this way.
            Service service = StandardFunctionsService.NAME.equals(serviceName) ? StandardFunctionsService.getInstance()
                : FilterFunctionsService.NAME.equals(serviceName) ? FilterFunctionsService.getInstance()
                : model != null ? model.getService(serviceName) : null;
            return service != null ? service.getFunction(functionName) : null;
        }
        StructuredType type = getAmbientType();
        Declaration member = type != null ? type.getChildByName(functionName) : null;
        // A member of that name that is not a method, such as a property, does not stop the
        // search.
        if (member instanceof Method) {
            return (Method) member;
        }
        Function function = null;
        // Example: in a criteria filter's scope, a bare "CONTAINS" resolves to the Filter
        // service's function unless the ambient type has a method of that name; elsewhere the
        // standard functions are asked.
        if (!scopes.isEmpty() && scopes.peek().filter) {
            function = FilterFunctionsService.getInstance().getFunction(functionName);
        }
        return function != null ? function : StandardFunctionsService.getInstance().getFunction(functionName);
    }

    private static final class Scope {
        final StructuredType type;
        final FunctionType signature;
        final boolean filter;
        final Source source;

        Scope(StructuredType type, FunctionType signature, boolean filter, Source source) {
            this.type = type;
            this.signature = signature;
            this.filter = filter;
            this.source = source;
        }
    }
}
