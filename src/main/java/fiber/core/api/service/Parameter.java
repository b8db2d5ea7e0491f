package fiber.core.api.service;

import fiber.core.api.Declaration;
import fiber.core.api.type.Type;

/**
 * A parameter of a function or filter.
 */
public interface Parameter extends Declaration {
    Type getType();
}
