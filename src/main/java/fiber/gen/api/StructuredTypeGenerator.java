/*
 * A model generator that is also given the one structured type whose output it writes.
 */
package fiber.gen.api;

import fiber.core.api.type.StructuredType;

/**
 * A generator that writes the output of one structured type.
 */
public interface StructuredTypeGenerator extends ModelGenerator {
    void setStructuredType(StructuredType type);
}
