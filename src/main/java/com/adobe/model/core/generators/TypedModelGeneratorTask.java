package com.adobe.model.core.generators;

import fiber.gen.api.ModelGeneratorTask;

import org.eclipse.core.resources.IProject;

/**
 * Generator with a type id.
 */
public interface TypedModelGeneratorTask extends ModelGeneratorTask {
	/**
	 * unique id that describes the output generation (id of model2model for
	 * eg.)
	 * 
	 * @return the generation type id
	 */
	public String getGenerationTypeID();

	/**
	 * return unique id of generator (naming of class for eg.)
	 * 
	 * @return the generator id
	 */
	public String getGeneratorID();

	/**
	 * must be called after creation to let the generator retrieve his
	 * configuration
	 * 
	 * @param uniqueConfigId
	 * @param targetProject
	 */
	public void init(String uniqueConfigId, IProject targetProject);

}
