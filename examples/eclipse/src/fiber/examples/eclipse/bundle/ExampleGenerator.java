/*
 * Adapts the project's Java generator to the plug-in's typed-generator contract so the example
 * bundle can register it through plugin.xml; the id returned here matches the one declared there,
 * and the Java type id files it under Java generation.
 */
package fiber.examples.eclipse.bundle;

import com.adobe.model.core.generators.TypedModelGeneratorTask;
import com.adobe.model.core.generators.wrapper.CodeGenerationUtils;

import fiber.gen.java.JavaGenerator;

import org.eclipse.core.resources.IProject;

/**
 * The typed generator the example bundle contributes to com.adobe.model.generators.config: the
 * project's Java generator, under the Java generation type.
 */
public class ExampleGenerator extends JavaGenerator implements TypedModelGeneratorTask {
	public String getGenerationTypeID() {
		return CodeGenerationUtils.JAVA_GENERATOR_TYPE_ID;
	}

	public String getGeneratorID() {
		return "fiber.examples.eclipse.java";
	}

	public void init(String uniqueConfigId, IProject targetProject) {
		// the example keeps no configuration of its own: the generator writes under the path it is given
	}
}
