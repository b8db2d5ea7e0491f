/*
 * Gives every member of a definition a name, a source location and annotations.
 */
package fiber.core.api;

/**
 * A named element declared inside a definition: a property, filter, method, variant, source, function or parameter.
 */
public interface Declaration extends Annotations {
    String getName();
    Location getLocation();
}
