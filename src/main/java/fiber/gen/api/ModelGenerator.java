/*
 * The contract for writing one generated output of a model to a writer, with success reported as a
 * boolean.
 */
package fiber.gen.api;

import fiber.core.api.Model;

import java.io.Writer;

/**
 * A generator that writes one output for a model to a writer.
 */
public interface ModelGenerator {
    void setModel(Model model);
    /** @return true when generation succeeded */
    boolean generate(Writer writer);
}
