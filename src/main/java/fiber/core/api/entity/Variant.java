/*
 * A Declaration with a selector expression. getSelectorServiceReferences lists the function
 * references in the selector; its flags add builtin functions and references reached through
 * invocations.
 */
package fiber.core.api.entity;

import fiber.core.api.Declaration;
import fiber.core.api.term.ref.FunctionReference;

import java.util.Collection;

/**
 * A variant of a structured type, chosen by its selector expression.
 */
public interface Variant extends Declaration {
    String getSelectorExpression();
    /** @return the function references in the selector, optionally through invocations */
    Collection<FunctionReference> getSelectorServiceReferences(boolean includeBuiltins, boolean includeTransitive);
}
