/*
 * A model generator task that is also given the one entity whose files it writes.
 */
package fiber.gen.api;

import fiber.core.api.entity.Entity;

/**
 * A generator task that writes the files of one entity.
 */
public interface EntityGeneratorTask extends ModelGeneratorTask {
    void setEntity(Entity entity);
}
