/*
 * All calls go through proxy resources. createMarker on a proxy stores a fresh attribute map under
 * the resource's name in the shared markers map, replacing any earlier one, so each check reads
 * what the latest marker on that resource received. The project proxy's getFile returns the
 * template proxy only for /templates/VO.ftl. That is how a message located at
 * /ws/p/templates/VO.ftl, under the project location /ws/p, reaches the template.
 */
package com.adobe.model.core.generators.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fiber.core.impl.LocationImpl;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

/**
 * CodeGenerationUtils.addProblem turns a build message into a problem marker: on a template of the
 * generator when the message is located in one, else on the project; with the line parsed from
 * "at line N, column"; warning or error severity. Workspace resources are stood in for by proxies.
 */
class CodeGenerationUtilsTest {
	private final Map<String, Map<String, Object>> markers = new HashMap<String, Map<String, Object>>();
	private final IFile template = resource(IFile.class, "template", null);
	private final IProject project = resource(IProject.class, "project", template);

	@Test
	void parsesLinesAndLevels() {
		assertTrue(CodeGenerationUtils.addProblem(message(null, EclipseBuildContext.ERROR_LEVEL, "bad tag at line 12, column 5"), project, List.of()));
		assertEquals(12, markers.get("project").get(IMarker.LINE_NUMBER));
		assertEquals(IMarker.SEVERITY_ERROR, markers.get("project").get(IMarker.SEVERITY));
		assertEquals("bad tag at line 12, column 5", markers.get("project").get(IMarker.MESSAGE));

		assertTrue(CodeGenerationUtils.addProblem(message(null, EclipseBuildContext.WARNING_LEVEL, "odd at line twelve, column 5"), project, List.of()));
		// "twelve" is not a number, so no line is set, and the new map has no LINE_NUMBER key at
		// all.
		assertNull(markers.get("project").get(IMarker.LINE_NUMBER));
		assertEquals(IMarker.SEVERITY_WARNING, markers.get("project").get(IMarker.SEVERITY));

		assertTrue(CodeGenerationUtils.addProblem(message(null, EclipseBuildContext.INFO_LEVEL, "note at line 3"), project, List.of()));
		assertNull(markers.get("project").get(IMarker.LINE_NUMBER));
		assertEquals(IMarker.SEVERITY_ERROR, markers.get("project").get(IMarker.SEVERITY));
	}

	@Test
	void placesMarkersOnTemplates() {
		List<IResource> templates = List.of(template);
		assertTrue(CodeGenerationUtils.addProblem(message("/ws/p/templates/VO.ftl", EclipseBuildContext.ERROR_LEVEL, "at line 2, column 1"), project, templates));
		// remove clears the template entry, so the next call's check that no template marker
		// exists starts from nothing.
		assertEquals(2, markers.remove("template").get(IMarker.LINE_NUMBER));
		assertFalse(markers.containsKey("project"));
		// /elsewhere is not under /ws/p, so the message is not matched to the template and the
		// marker falls back to the project.
		assertTrue(CodeGenerationUtils.addProblem(message("/elsewhere/VO.ftl", EclipseBuildContext.ERROR_LEVEL, "at line 2, column 1"), project, templates));
		assertTrue(markers.containsKey("project") && !markers.containsKey("template"));
	}

	@Test
	void dropsTemplateLoadingErrors() {
		assertFalse(CodeGenerationUtils.addProblem(message(null, EclipseBuildContext.ERROR_LEVEL, "error loading template VO.ftl"), project, List.of()));
		assertTrue(markers.isEmpty());
	}

	private static BuildMessage message(String path, int level, String text) {
		// A null path gives no location, so the first test's markers can only go to the project
		// and take their line from the text.
		return new BuildMessage(null, path == null ? null : new LocationImpl(path, 2, 1), level, text);
	}

	/** A resource whose markers record their attributes under its name; the project at /ws/p. */
	private <T> T resource(Class<T> type, String name, IFile file) {
		// equals and hashCode work by identity, so the template proxy matches itself in the
		// templates list; every other method returns null.
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getLocation":
				return new Path("/ws/p");
			case "getFile":
				return args[0].toString().equals("/templates/VO.ftl") ? file : resource(IFile.class, "other", null);
			case "createMarker":
				Map<String, Object> attributes = new HashMap<String, Object>();
				markers.put(name, attributes);
				// The marker proxy treats any call as setAttribute(key, value) and puts its first
				// two arguments into the map.
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMarker.class }, (m, setter, values) -> attributes.put((String) values[0], values[1]));
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				return null;
			}
		}));
	}
}
