package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * The single-precision floating-point type.
 */
public interface FloatType extends Type {
}
