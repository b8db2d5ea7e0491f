package com.adobe.model.core.generators;

/**
 * Instances are created by FiberCorePlugin.registerGenerators, only for classes implementing
 * TypedModelGeneratorTask.
 */
public class GeneratorConfig {
	/** Generator class, an implementation of TypedModelGeneratorTask */
	public Class<TypedModelGeneratorTask> generatorClass;

	/** Unique Id of the specialization task */
	public String id;
	/** unique id of the generation type */
	public String typeId;

	/** Human readable name */
	public String name;
}
