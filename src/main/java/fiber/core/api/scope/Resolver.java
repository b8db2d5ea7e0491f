/*
 * Carries the state of one resolution: the model, the base types, a definition factory and a stack
 * of scopes. A type, function or source scope is pushed before the terms inside it are typed. The
 * ambient type, entity and source, and the parameter lookups, answer from the scopes open at that
 * moment. They only mean something between a push and its pop.
 */
package fiber.core.api.scope;

import fiber.core.api.DefinitionFactory;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.service.Function;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.api.view.Source;

/**
 * Looks up names in nested scopes while a model is resolved.
 */
public interface Resolver {
    Model getModel();
    BaseTypes getBaseTypes();
    DefinitionFactory getDefinitionFactory();
    /** @return the entity whose members are being resolved, or null */
    Entity getAmbientEntity();
    void pushTypeScope(StructuredType type);
    /**
     * This single pop serves all three push methods, so scopes form one stack that is closed
     * innermost first.
     */
    void popScope();
    /** @return the structured type whose members are being resolved (entity, value type or view), or null */
    StructuredType getAmbientType();
    /** Opens the scope of a function, filter or method body: its parameters are visible, and in a filter the filter functions. */
    void pushFunctionScope(FunctionType signature, boolean filter);
    /** Opens the scope of a view source's index or filter term, where the source names its element. */
    void pushSourceScope(Source source);
    /** @return the source whose term is being resolved, or null */
    Source getAmbientSource();
    /** @return the type of a parameter of the innermost function scope, or null */
    Type getParameterType(String name);
    /** @return the type written as the FML type expression (base type, structured type, T[]), or null */
    Type lookupType(String expression);
    /** @return the function a name calls, or null: with a service name from that service (Builtin, Filter or the model's), else a method of the ambient type, in a filter a filter function, else a Builtin one */
    Function lookupFunction(String serviceName, String functionName);
}
