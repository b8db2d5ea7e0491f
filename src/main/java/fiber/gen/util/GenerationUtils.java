/*
 * Static helpers in three groups. The first collects output file names per definition and merges
 * them. The second maps definition names to Java or ActionScript packages. The third checks
 * annotation groups, reporting errors or warnings through the BuildContext and returning whether
 * the check passed. The required and known item names come from two static tables filled once when
 * the class loads. Reports get their location and name from getLocation and getName, which
 * recognise only Definition, Declaration and Model.
 */
package fiber.gen.util;

import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Definition;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.type.StructuredType;
import fiber.core.util.StringUtils;
import fiber.gen.as.ActionScriptPackageNameResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers shared by the generators: output file bookkeeping, package maps and the checks of
 * annotation groups that the generators and validators rely on.
 */
public class GenerationUtils {

	/** Items each annotation group must have when an element carries the group. */
	private static final Map<String, List<String>> requiredItems = new HashMap<String, List<String>>();

	/** Known items of the entity annotation groups that are checked by name. */
	private static final Map<String, Set<String>> validEntityItems = new HashMap<String, Set<String>>();

	static {
		// DataManagement is the only group with required items, so validateAnnotations passes
		// every other group.
		requiredItems.put("DataManagement", Arrays.asList("managingService"));
		// The group named by a DataManagement fillFunc item, read by ASGenerationUtils.
		validEntityItems.put("fillFuncAnnotGroup", new HashSet<String>(Arrays.asList("propertySpecifier", "pagingEnabled",
				"positionalPagingParameters", "countOperation", "addItemToCollectionOperation",
				"removeItemFromCollectionOperation", "pageSize")));
	}

	/**
	 * @return the set recorded in the map for the definition's name, created and stored when missing
	 */
	public static Set<String> getFileSetForKeyName(Map<String, Set<String>> filesMap, Definition definition) {
		// Returns the stored set itself, so adding to it updates the map. Definitions with the
		// same name share one set.
		Set<String> files = filesMap.get(definition.getName());
		if (files == null) {
			files = new HashSet<String>();
			filesMap.put(definition.getName(), files);
		}
		return files;
	}

	/** Adds every file of every definition in the map to the output set. */
	public static void flattenOutputMapIntoSet(Map<String, Set<String>> filesMap, Set<String> outputFileSet) {
		for (Set<String> files : filesMap.values()) {
			// A file listed under several definitions appears only once in the output set.
			outputFileSet.addAll(files);
		}
	}

	/** @return true when the entity's ServerProperties.CustomDestinationFlag is "true", in any case */
	public static boolean isCustomDestination(Entity entity) {
		// parseBoolean gives false for null or any text other than "true" ignoring case.
		return Boolean.parseBoolean(entity.getAnnotationItem("ServerProperties", "CustomDestinationFlag"));
	}

	/** @return true when the type's ServerProperties.ServerType is LCDS or LCDS-introspected */
	public static boolean serverTypeIsLCDS(StructuredType type) {
		String serverType = type.getAnnotationItem("ServerProperties", "ServerType");
		// The comparison is case-sensitive, and a missing item gives false.
		return "LCDS".equals(serverType) || "LCDS-introspected".equals(serverType);
	}

	public static boolean hasSapAnnotationGroup(StructuredType type) {
		// A group that is present counts even when it has no items.
		return type.getAnnotationGroup("SAP") != null;
	}

	/**
	 * Maps each definition name to the Package item of the annotation group on the definition, else
	 * on the model. Definitions with neither are left out of the map.
	 */
	public static Map<String, String> buildPackageMap(Model model, String annotationGroup) {
		Map<String, String> packageMap = new HashMap<String, String>();
		// Read once. A definition's own Package overrides it: with model Package "app.model" and
		// no Package on any definition, every definition maps to "app.model".
		String modelPackage = model.getAnnotationItem(annotationGroup, "Package");
		for (Definition definition : model.getDefinitions()) {
			String packageName = definition.getAnnotationItem(annotationGroup, "Package");
			if (packageName == null) {
				packageName = modelPackage;
			}
			if (packageName != null) {
				packageMap.put(definition.getName(), packageName);
			}
		}
		return packageMap;
	}

	/**
	 * Reports an error for each required item of the group that the element's group lacks or leaves
	 * blank. An element without the group passes.
	 *
	 * @return true when no error was reported
	 */
	public static boolean validateAnnotations(String group, Annotations annotated, BuildContext buildContext) {
		Map<String, String> items = annotated.getAnnotationGroup(group);
		List<String> required = requiredItems.get(group);
		// A missing group passes, and so does any group without an entry in requiredItems.
		if (items == null || required == null) {
			return true;
		}
		boolean valid = true;
		// The loop does not stop at the first gap, so one call reports every missing item.
		for (String item : required) {
			if (StringUtils.isBlank(items.get(item))) {
				// Location and name are null for an element that is not a Definition, Declaration
				// or Model.
				buildContext.error(getLocation(annotated), "The \"{0}\" annotation group of \"{1}\" must set \"{2}\"",
						group, getName(annotated), item);
				valid = false;
			}
		}
		return valid;
	}

	/** @return the known item names of an entity annotation group, empty for a group not listed */
	public static Set<String> getSetOfAllValidEntityAnnotations(String group) {
		Set<String> items = validEntityItems.get(group);
		// Returns the stored set itself, or an immutable empty set.
		return items == null ? Collections.<String>emptySet() : items;
	}

	/**
	 * Reports the error message with its arguments when the declaration is null.
	 *
	 * @return true when the declaration exists
	 */
	public static boolean validateDeclarationExists(Object declaration, BuildContext buildContext, String message, Object... args) {
		if (declaration == null) {
			// Reported without a location, unlike the other checks.
			buildContext.error(message, args);
			return false;
		}
		return true;
	}

	/**
	 * Reports the error message with its arguments at the entity when it is not persistent.
	 *
	 * @return true when the entity is persistent
	 */
	public static boolean validateEntityIsPersistent(Entity entity, BuildContext buildContext, String message, Object... args) {
		if (!entity.isPersistentEntity()) {
			buildContext.error(entity.getLocation(), message, args);
			return false;
		}
		return true;
	}

	/**
	 * Warns once for each value that several items of the group share.
	 *
	 * @return the names of the items whose value another item of the group also has
	 */
	public static List<String> validateAnnotationValueUniqueness(String group, Annotations annotated, BuildContext buildContext) {
		List<String> names = new ArrayList<String>();
		// For a missing group this list is empty, so the loop below never runs and the group is
		// never read again.
		List<String> duplicates = getDuplicateAnnotationValues(group, annotated);
		for (String value : duplicates) {
			List<String> sharing = new ArrayList<String>();
			// A second pass finds every item holding the value. For example, items a="x", b="x",
			// c="y" give one warning for "x" naming a and b, and the method returns [a, b].
			for (Map.Entry<String, String> entry : annotated.getAnnotationGroup(group).entrySet()) {
				if (value.equals(entry.getValue())) {
					sharing.add(entry.getKey());
				}
			}
			buildContext.warn(getLocation(annotated), "The items {0} of the \"{1}\" annotation group of \"{2}\" share the value \"{3}\"",
					sharing, group, getName(annotated), value);
			names.addAll(sharing);
		}
		return names;
	}

	/** @return the values that more than one item of the group has, in the order first seen */
	public static List<String> getDuplicateAnnotationValues(String group, Annotations annotated) {
		// Values are added when first repeated, and the set reports each value once. For the value
		// order x, y, y, x the result is [y, x].
		Set<String> duplicates = new LinkedHashSet<String>();
		Map<String, String> items = annotated.getAnnotationGroup(group);
		if (items != null) {
			Set<String> seen = new HashSet<String>();
			for (String value : items.values()) {
				// Null values are ignored, so items without a value never count as duplicates.
				if (value != null && !seen.add(value)) {
					duplicates.add(value);
				}
			}
		}
		return new ArrayList<String>(duplicates);
	}

	/**
	 * Returns null for any other kind of element; the reports then carry no location.
	 */
	private static Location getLocation(Annotations annotated) {
		if (annotated instanceof Definition) {
			return ((Definition) annotated).getLocation();
		} else if (annotated instanceof Declaration) {
			return ((Declaration) annotated).getLocation();
		} else if (annotated instanceof Model) {
			return ((Model) annotated).getLocation();
		}
		return null;
	}

	private static String getName(Annotations annotated) {
		if (annotated instanceof Definition) {
			return ((Definition) annotated).getName();
		} else if (annotated instanceof Declaration) {
			return ((Declaration) annotated).getName();
		} else if (annotated instanceof Model) {
			return ((Model) annotated).getName();
		}
		return null;
	}

	/**
	 * Maps the name of every definition of the model (entity, value type, view, service) to its
	 * ActionScript package, as the resolver gives it.
	 */
	public static Map<String, String> buildASPackageMap(ActionScriptPackageNameResolver packageNameResolver, Model model) {
		Map<String, String> packageMap = new HashMap<String, String>();
		for (Definition definition : model.getDefinitions()) {
			// Every definition gets an entry, unlike buildPackageMap, holding whatever the
			// resolver returns.
			packageMap.put(definition.getName(), packageNameResolver.getPackageName(model, definition));
		}
		return packageMap;
	}
}
