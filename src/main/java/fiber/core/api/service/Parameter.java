package fiber.core.api.service;

import fiber.core.api.Declaration;

/**
 * A parameter of a function or filter.
 */
public interface Parameter extends Declaration {
}
