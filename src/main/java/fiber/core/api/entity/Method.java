package fiber.core.api.entity;

import fiber.core.api.service.Function;

/**
 * A function member of a structured type, computed from its expression.
 */
public interface Method extends Function {
}
