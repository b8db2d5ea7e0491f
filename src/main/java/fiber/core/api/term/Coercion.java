/*
 * The wrapped term keeps its own type, which differs from the coercion's type.
 */
package fiber.core.api.term;

/**
 * Widens a term to another type; getType is the target type.
 */
public interface Coercion extends Term {
    Term getTerm();
}
