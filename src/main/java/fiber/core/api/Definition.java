/*
 * Gives every top-level model element a name, a source location and annotations.
 */
package fiber.core.api;

/**
 * A named top-level element of a model: a structured type (entity, value type, view) or a service.
 */
public interface Definition extends Annotations {
    String getName();
    Location getLocation();
}
