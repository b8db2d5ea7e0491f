package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * The 32-bit integer type.
 */
public interface IntegerType extends Type {
}
