package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * The 64-bit integer type.
 */
public interface LongType extends Type {
}
