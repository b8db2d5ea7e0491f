/*
 * A model generator task that is also given the one structured type whose files it writes.
 */
package fiber.gen.api;

import fiber.core.api.type.StructuredType;

/**
 * A generator task that writes the files of one structured type.
 */
public interface StructuredTypeGeneratorTask extends ModelGeneratorTask {
    void setStructuredType(StructuredType type);
}
