/*
 * Bundle activator. On start it records itself as the shared instance, then reads two extension
 * points and builds tables of generator and validator configurations keyed by id. Both tables read
 * their declared elements through getValidConfigurationElements, which drops entries with missing
 * or repeated ids, and then instantiate each declared class once to check its type. Validators are
 * also pushed into the ValidatorRepository singleton, while generators stay here for
 * getConfiguredGenerators. Errors go to the log inherited from AbstractPluginWithLog.
 */
package com.adobe.model.core;

import com.adobe.model.core.generators.GeneratorConfig;
import com.adobe.model.core.generators.TypedModelGeneratorTask;
import com.adobe.model.core.validators.ValidatorConfig;
import com.adobe.model.core.validators.ValidatorRepository;

import fiber.core.api.AnnotationValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class FiberCorePlugin extends AbstractPluginWithLog {
	public static final String PLUGIN_ID = "com.adobe.model.core"; //$NON-NLS-1$
	public static final String GENERATORS_EXTENSION_ID = "com.adobe.model.generators.config"; //$NON-NLS-1$
	public static final String VALIDATORS_EXTENSION_ID = "com.adobe.model.validation"; //$NON-NLS-1$

	// The shared instance
	private static FiberCorePlugin plugin;

	/**
	 * Filled by registerGenerators during start; null before the bundle has started.
	 */
	private Map<String, GeneratorConfig> generators;
	private Map<String, ValidatorConfig> validators;

	/**
	 * The constructor
	 */
	public FiberCorePlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// Registration runs after super.start and after the shared instance is set, so getDefault
		// and the bundle log already work for any code reached while creating extensions.
		registerGenerators();
		registerValidators();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop so getDefault returns null once stopping begins; the two
		// tables are left as they are.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * @return the shared instance
	 */
	public static FiberCorePlugin getDefault() {
		return plugin;
	}

	/**
	 * Get the configuration elements of a plugin for a given element name,
	 * skipping elements with an empty or duplicate id.
	 * 
	 * @param extensionPointId
	 * @param elementName
	 * @return Array of configuration elements
	 */
	private IConfigurationElement[] getValidConfigurationElements(String extensionPointId, String elementName) {
		List<IConfigurationElement> cfgEls = new ArrayList<IConfigurationElement>();
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = extensionRegistry.getExtensionPoint(extensionPointId);
		if (extensionPoint != null) {
			// Ids seen so far across every extension of the point, so the first element with a
			// given id is kept and any later one with the same id is only logged.
			List<String> registeredIds = new ArrayList<String>();
			IExtension[] extensions = extensionPoint.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] configurationElements = extensions[i].getConfigurationElements();
				for (int j = 0; j < configurationElements.length; j++) {
					// Elements with any other name are skipped without a log entry.
					if (configurationElements[j].getName().equals(elementName)) {
						String id = configurationElements[j].getAttribute("id");
						if (id == null || "".equals(id)) {
							// A null cause works here because the message is non-blank, so
							// newStatus never reads the cause's message.
							log(MessageFormat.format("id is null or empty while attempting to load {0}", elementName), null);
						} else if (registeredIds.contains(id)) {
							log(MessageFormat.format("the {0} id {1} has already been loaded", elementName, id), null);
						} else {
							registeredIds.add(id);
							cfgEls.add(configurationElements[j]);
						}
					}
				}
			}
		}
		return cfgEls.toArray(new IConfigurationElement[cfgEls.size()]);
	}

	@SuppressWarnings("unchecked")
	private void registerGenerators() {
		generators = new HashMap<String, GeneratorConfig>();
		for (IConfigurationElement configurationElement : getValidConfigurationElements(GENERATORS_EXTENSION_ID, "generator")) {
			GeneratorConfig config = new GeneratorConfig();
			config.id = configurationElement.getAttribute("id");
			config.name = configurationElement.getAttribute("name");
			try {
				// The instance is created only to test its type and read its type id; only its
				// class is kept. An object that is not a TypedModelGeneratorTask is skipped
				// without logging.
				Object o = configurationElement.createExecutableExtension("class");
				if (o instanceof TypedModelGeneratorTask) {
					// getClass returns a wildcard class type, hence the unchecked cast allowed by
					// the annotation on this method.
					config.generatorClass = (Class<TypedModelGeneratorTask>) o.getClass();
					config.typeId = ((TypedModelGeneratorTask) o).getGenerationTypeID();
					generators.put(config.id, config);
				}
			} catch (CoreException e) {
				log(MessageFormat.format("Couldn't register *TypedModelGeneratorTask for id {0}", config.id), e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void registerValidators() {
		validators = new HashMap<String, ValidatorConfig>();
		for (IConfigurationElement configurationElement : getValidConfigurationElements(VALIDATORS_EXTENSION_ID, "validator")) {
			String id = configurationElement.getAttribute("id");
			String name = configurationElement.getAttribute("name");
			try {
				Object o = configurationElement.createExecutableExtension("class");
				if (o instanceof AnnotationValidator) {
					ValidatorConfig config = new ValidatorConfig(id, name, (Class<AnnotationValidator>) o.getClass());
					validators.put(id, config);
					// Each accepted validator is also handed to the shared ValidatorRepository, so
					// it reaches that repository's users and not only this map.
					ValidatorRepository.getInstance().addValidatorConfiguration(config);
				}
			} catch (CoreException e) {
				log(MessageFormat.format("Couldn't register AnnotationValidator for id {0}", id), e);
			}
		}
	}

	/**
	 * Returns the live map, not a copy; it is null before start.
	 */
	public Map<String, GeneratorConfig> getConfiguredGenerators() {
		return generators;
	}
}
