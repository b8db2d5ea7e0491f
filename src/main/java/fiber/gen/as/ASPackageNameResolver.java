/*
 * Resolves a definition's ActionScript package through a three-step fallback, so every definition
 * gets a package even without annotations.
 */
package fiber.gen.as;

import fiber.core.api.Definition;
import fiber.core.api.Model;

/**
 * The default package name resolver: the Package item of the definition's ActionScriptGeneration
 * annotation group, else that of the model, else the model's name.
 */
public class ASPackageNameResolver implements ActionScriptPackageNameResolver {

    public String getPackageName(Model model, Definition definition) {
        String packageName = definition.getAnnotationItem("ActionScriptGeneration", "Package");
        if (packageName == null) {
            packageName = model.getAnnotationItem("ActionScriptGeneration", "Package");
        }
        // With neither annotation set, the model's name serves as the package.
        return packageName != null ? packageName : model.getName();
    }
}
