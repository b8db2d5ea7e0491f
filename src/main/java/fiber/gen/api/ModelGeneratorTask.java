/*
 * The contract for a generator that writes a model's files under a directory path. The build
 * context and model are set before generate is called. Afterwards the last output path and the
 * file maps can be read.
 */
package fiber.gen.api;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;

import java.util.Map;
import java.util.Set;

/**
 * A generator that writes its files for a model under an output directory.
 */
public interface ModelGeneratorTask {
    void setBuildContext(BuildContext buildContext);
    void setModel(Model model);
    /**
     * Generates under path and adds the path of every file written to outputFileSet, when given.
     * @return true when generation succeeded
     */
    boolean generate(String path, Set<String> outputFileSet);
    String getOutputPath();
    /** @return the directory the last generation wrote under */
    String getOutputPathForLastGeneration();
    /** @return the files generation would write (also those kept because they exist), by definition name */
    Map<String, Set<String>> getPotentiallyGeneratedFilesMap();
}
