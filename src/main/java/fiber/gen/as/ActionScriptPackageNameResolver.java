package fiber.gen.as;

import fiber.core.api.Definition;
import fiber.core.api.Model;

/**
 * Chooses the ActionScript package of the classes generated for a definition of a model.
 */
public interface ActionScriptPackageNameResolver {

    /**
     * @return the dotted ActionScript package of the definition's classes
     */
    String getPackageName(Model model, Definition definition);
}
