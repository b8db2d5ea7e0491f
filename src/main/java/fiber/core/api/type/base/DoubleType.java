package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * The double-precision floating-point type.
 */
public interface DoubleType extends Type {
}
