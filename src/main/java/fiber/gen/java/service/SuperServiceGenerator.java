/*
 * Generates the base class of a service with the same steps as ChildServiceGenerator. Unlike it,
 * this class does not turn overwrite off, so its output follows the model again on later runs.
 */
package fiber.gen.java.service;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.service.Service;
import fiber.gen.java.JavaServiceClassGenerator;

import java.util.Map;

/**
 * Writes the super class of a service, named after the service with "Base" appended: one method
 * per function. It is written again on every run, so the user edits the child class instead.
 */
public class SuperServiceGenerator extends JavaServiceClassGenerator {

	public static final String TEMPLATE = "SuperService.ftl";

	public SuperServiceGenerator(Model model, Service service, Map<String, String> packageMap, BuildContext buildContext) {
		super(model, service, packageMap, buildContext);
		setTemplateName(TEMPLATE);
	}

	/**
	 * Also records the path of the file, relative to the base path, as the potentially generated
	 * one.
	 */
	@Override
	public boolean generate(String path) {
		validateService();
		// For a service named "Orders" this gives "OrdersBase.java".
		setFilename(service.getName() + "Base.java");
		boolean result = super.generate(path);
		// Set after generation whatever super.generate returned.
		potentialGeneratedFilePath = getPackagePath() + "/" + filename;
		return result;
	}
}
