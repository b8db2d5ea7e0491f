/*
 * Registers an anonymous configuration on the shared GeneratorRepository instance and checks two
 * lookups. It then removes the configuration in a finally, so later users of the singleton see it
 * unchanged.
 */
package com.adobe.model.core.generators;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.model.core.generators.wrapper.CodeGenerationUtils;

import fiber.examples.eclipse.bundle.ExampleGenerator;
import fiber.gen.api.ModelGeneratorTask;
import fiber.gen.as.ASGenerator;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

/**
 * GeneratorRepository with a configuration whose only generator is inactive.
 */
class GeneratorRepositoryTest {
	@Test
	void findsAnInactiveGeneratorByTypeButRunsOnlyActiveOnes() {
		IGeneratorRepositoryConfiguration inactiveOnly = new IGeneratorRepositoryConfiguration() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public List<Class<ModelGeneratorTask>> getGenerators(IProject project, List<Class<ModelGeneratorTask>> generators, boolean includeInactive) {
				// With includeInactive the configuration offers only ExampleGenerator; without it,
				// it returns the list it was given, adding nothing active. The raw cast is needed
				// because List.of infers a list of Class<ExampleGenerator>, which is not a
				// List<Class<ModelGeneratorTask>>.
				return includeInactive ? (List) List.of(ExampleGenerator.class) : generators;
			}

			public boolean projectHasGeneratorConfigured(IProject project, String typeId) {
				return false;
			}
		};
		GeneratorRepository repository = GeneratorRepository.getInstance();
		repository.addGeneratorRepositoryConfiguration(inactiveOnly);
		try {
			assertTrue(repository.getSpecificGenerator(null, CodeGenerationUtils.JAVA_GENERATOR_TYPE_ID) instanceof ExampleGenerator);
			// no active generator, so the default ActionScript generator
			assertTrue(repository.getGenerators(null)[0] instanceof ASGenerator);
		} finally {
			repository.removeGeneratorRepositoryConfiguration(inactiveOnly);
		}
	}
}
