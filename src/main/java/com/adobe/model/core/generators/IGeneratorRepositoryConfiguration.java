package com.adobe.model.core.generators;

import fiber.gen.api.ModelGeneratorTask;

import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * GeneratorRepository calls implementations in registration order and passes each one the previous
 * result. The returned list must be non-null, because isEmpty() is called on it. Returning an
 * empty list from the last configuration selects the default generator.
 */
public interface IGeneratorRepositoryConfiguration {
	/**
	 * Returns the generators associated with a specific repository configuration.
	 * 
	 * You should try to stay immutable throughout this call and not alterate the 'generators' list.
	 * 
	 * @param project
	 * @param generators the list of generators to be appended. (should NOT be altered!)
	 * @param includeInactive forces all generators to be put in return list. 
	 * @return the generator classes
	 */
	List<Class<ModelGeneratorTask>> getGenerators(IProject project, List<Class<ModelGeneratorTask>> generators, boolean includeInactive);

	/**
	 * Return if this particular configuration has a definite answer regarding a given generator being available in a given project.
	 * 
	 * @param project
	 * @param typeId
	 * @return true if the generator is configured for the project
	 */
	boolean projectHasGeneratorConfigured(IProject project, String typeId);
}
