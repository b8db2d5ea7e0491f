/*
 * Holds the written function name together with the Function and Service it names.
 */
package fiber.core.api.term.ref;

import fiber.core.api.service.Function;
import fiber.core.api.service.Service;

/**
 * A function of a service, named in an invocation.
 */
public interface FunctionReference extends Reference {
    String getFunctionName();
    Function getFunction();
    Service getService();
}
