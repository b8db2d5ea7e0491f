/*
 * A model generator task that is also given the one service whose files it writes.
 */
package fiber.gen.api;

import fiber.core.api.service.Service;

/**
 * A generator task that writes the files of one service.
 */
public interface ServiceGeneratorTask extends ModelGeneratorTask {
    void setService(Service service);
}
