/*
 * A model generator that is also given the one service whose output it writes.
 */
package fiber.gen.api;

import fiber.core.api.service.Service;

/**
 * A generator that writes the output of one service.
 */
public interface ServiceGenerator extends ModelGenerator {
    void setService(Service service);
}
