/*
 * Both parts are Terms, so the base and the index can be any expression.
 */
package fiber.core.api.term;

/**
 * An element of a collection by index, written base[index].
 */
public interface IndexLookup extends Term {
    Term getBase();
    Term getIndex();
}
