package com.adobe.model.core.generators;

import com.adobe.model.core.FiberCorePlugin;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.gen.api.ModelGeneratorTask;
import fiber.gen.as.ASGenerator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.resources.IProject;

/**
 * <p>
 * The generator repository that is used to retrieve the specific generators per
 * context.
 * </p>
 */
public final class GeneratorRepository {
	/**
	 * An eager singleton; the constructor does no work.
	 */
	private static final GeneratorRepository repository = new GeneratorRepository();

	/**
	 * Configurations are consulted in the order they were added. Duplicates by equals() are never
	 * added.
	 */
	private List<IGeneratorRepositoryConfiguration> config = new ArrayList<IGeneratorRepositoryConfiguration>();

	protected GeneratorRepository() {
	}

	public static GeneratorRepository getInstance() {
		return repository;
	}

	/**
	 * return the (typed) generator associated with type
	 * 
	 * @param targetProject
	 *        the project for which the generator is asked
	 * @param typeId
	 * @return the matching generator, or null if none matches
	 */
	public TypedModelGeneratorTask getSpecificGenerator(IProject targetProject, String typeId) {
		if (typeId == null) {
			return null;
		}
		// Includes inactive generators. Every call creates and inits new instances, and the first
		// with a matching type id wins.
		ModelGeneratorTask[] generatorTasks = getGenerators(targetProject, true);
		for (ModelGeneratorTask modelGeneratorTask : generatorTasks) {
			if (modelGeneratorTask instanceof TypedModelGeneratorTask) {
				if (typeId.equals(((TypedModelGeneratorTask) modelGeneratorTask).getGenerationTypeID())) {
					return (TypedModelGeneratorTask) modelGeneratorTask;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the active generators for a given project
	 * 
	 * @param project
	 * @return the active generators
	 */
	public ModelGeneratorTask[] getGenerators(IProject project) {
		return getGenerators(project, false);
	}

	/**
	 * Returns the active generators AND additionnal generators if wanted. If
	 * includeInactive is sent true ALL generators extensions in classpath
	 * pointing to ModelGeneratorTask will be passed, regardless of being active
	 * or not. This allows for a finer study of non-applied features.
	 * 
	 * @param project
	 * @param includeInactive
	 * @return the instantiated generators
	 */
	@SuppressWarnings("unchecked")
	public ModelGeneratorTask[] getGenerators(IProject project, boolean includeInactive) {
		List<Class<ModelGeneratorTask>> classes = new ArrayList<Class<ModelGeneratorTask>>();
		for (IGeneratorRepositoryConfiguration generatorRepositoryConfiguration : config) {
			// Each configuration receives the list returned by the previous one, and its result
			// replaces it. A configuration can therefore append to or replace earlier results.
			classes = generatorRepositoryConfiguration.getGenerators(project, classes, includeInactive);
		}
		// This default generator is neither typed nor init()ed.
		if (classes.isEmpty()) {
			// if nothing is configured, just return AS Generator
			return new ModelGeneratorTask[] { new ASGenerator() };
		} else {
			// Prepare the generators
			ModelGeneratorTask[] result = new ModelGeneratorTask[classes.size()];
			for (int i = 0; i < classes.size(); i++) {
				try {
					// A class that fails to instantiate is logged and left out of the result.
					result[i] = classes.get(i).newInstance();
				} catch (Exception e) {
					FiberCorePlugin.getDefault().log(MessageFormat.format("Unable to instantiate class {0}", classes.get(i).getName()), e);
					continue;
				}
				if (result[i] instanceof TypedModelGeneratorTask) {
					TypedModelGeneratorTask t = (TypedModelGeneratorTask) result[i];
					// The generator's own id is used as its configuration id.
					t.init(t.getGeneratorID(), project);
				}
			}
			return Arrays.stream(result).filter(Objects::nonNull).toArray(ModelGeneratorTask[]::new);
		}
	}

	/**
	 * Returns if a generator typeId has been configured a given project.
	 * 
	 * If an IGeneratorRepositoryConfiguration implementation cannot answer the
	 * for a given project it should answer false.
	 * 
	 * @param project
	 * @param typeId
	 * @return true if any configuration reports the generator as configured
	 */
	public boolean projectHasGeneratorConfigured(IProject project, String typeId) {
		// Returns true on the first configuration that answers true, and false when none are
		// registered.
		for (IGeneratorRepositoryConfiguration generatorRepositoryConfiguration : config) {
			if (generatorRepositoryConfiguration.projectHasGeneratorConfigured(project, typeId)) {
				return true;
			}
		}
		return false;
	}

	public void setBuildContext(ModelGeneratorTask[] generators, BuildContext buildContext) {
		for (ModelGeneratorTask generatorTask : generators) {
			generatorTask.setBuildContext(buildContext);
		}
	}

	public void setModel(ModelGeneratorTask[] generators, Model model) {
		for (ModelGeneratorTask generatorTask : generators) {
			generatorTask.setModel(model);
		}
	}

	public void addGeneratorRepositoryConfiguration(IGeneratorRepositoryConfiguration generatorRepositoryConfiguration) {
		if (!config.contains(generatorRepositoryConfiguration)) {
			config.add(generatorRepositoryConfiguration);
		}
	}

	public void removeGeneratorRepositoryConfiguration(IGeneratorRepositoryConfiguration generatorRepositoryConfiguration) {
		config.remove(generatorRepositoryConfiguration);
	}
}
