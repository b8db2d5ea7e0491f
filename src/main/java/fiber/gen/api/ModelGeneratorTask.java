package fiber.gen.api;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;

import java.util.Map;
import java.util.Set;

/**
 * A generator that writes its files for a model under an output directory.
 */
public interface ModelGeneratorTask {
    BuildContext getBuildContext();
    void setBuildContext(BuildContext buildContext);
    void setModel(Model model);
    boolean generate(String path);
    /** Generates under path and adds the path of every file written to outputFileSet, when given. */
    /** @return true when generation succeeded */
    boolean generate(String path, Set<String> outputFileSet);
    void setOutputPath(String path);
    String getOutputPath();
    /** @return the directory the last generation wrote under */
    String getOutputPathForLastGeneration();
    /** @return the files written, by the name of the definition they were generated from */
    Map<String, Set<String>> getGeneratedFilesMap();
    /** @return the files generation would write (also those kept because they exist), by definition name */
    Map<String, Set<String>> getPotentiallyGeneratedFilesMap();
}
