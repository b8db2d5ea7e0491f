/*
 * Generates the user-editable class of a service. The constructor fixes the template and turns
 * overwrite off, and each generate call builds the file name from the service. The companion
 * "Base" class that this class extends comes from SuperServiceGenerator.
 */
package fiber.gen.java.service;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.service.Service;
import fiber.gen.java.JavaServiceClassGenerator;

import java.util.Map;

/**
 * Writes the class of a service, named after the service and extending its super class. The user
 * edits it, so it is written only when it does not exist yet.
 */
public class ChildServiceGenerator extends JavaServiceClassGenerator {

	public static final String TEMPLATE = "ChildService.ftl";

	public ChildServiceGenerator(Model model, Service service, Map<String, String> packageMap, BuildContext buildContext) {
		super(model, service, packageMap, buildContext);
		setTemplateName(TEMPLATE);
		// With overwrite off, an existing file keeps the user's edits across runs.
		setOverwrite(false);
	}

	/**
	 * Also records the path of the file, relative to the base path, as the potentially generated
	 * one, whether it was written now or kept.
	 */
	@Override
	public boolean generate(String path) {
		// validateService runs before the service's name is read for the file name.
		validateService();
		setFilename(service.getName() + ".java");
		boolean result = super.generate(path);
		// Recorded after super.generate whatever its result, so a file that was kept rather than
		// written is still listed.
		potentialGeneratedFilePath = getPackagePath() + "/" + filename;
		return result;
	}
}
