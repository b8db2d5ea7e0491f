/*
 * Adds raw query text to Filter, where CriteriaFilter has a term instead.
 */
package fiber.core.api.entity;

/**
 * A filter whose query text is passed to the persistence layer as written.
 */
public interface PassthroughFilter extends Filter {
    String getQuery();
}
