/*
 * Names a parameter only by text; its type comes from Resolver.getParameterType.
 */
package fiber.core.api.term.ref;

/**
 * A parameter of the enclosing filter or function.
 */
public interface ParamReference extends Reference {
    String getParamName();
}
