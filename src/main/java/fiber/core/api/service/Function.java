/*
 * A Declaration whose FunctionType signature gives the parameters and the return type.
 */
package fiber.core.api.service;

import fiber.core.api.Declaration;
import fiber.core.api.type.FunctionType;

/**
 * A function of a service: parameters and a return type.
 */
public interface Function extends Declaration {
    FunctionType getSignature();
}
