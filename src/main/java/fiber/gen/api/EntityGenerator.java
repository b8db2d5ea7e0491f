/*
 * A model generator that is also given the single entity whose output it writes.
 */
package fiber.gen.api;

import fiber.core.api.entity.Entity;

/**
 * A generator that writes the output of one entity.
 */
public interface EntityGenerator extends ModelGenerator {
    void setEntity(Entity entity);
}
