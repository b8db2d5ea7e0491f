/*
 * Builds an OSGi framework from the first FrameworkFactory on the class path, installs the usable
 * jars of the host folder, the plug-in jar and a generated example bundle, and hands the process's
 * arguments to Workbench.run inside that bundle. main fixes the order: launch properties, init,
 * installs, start, resolve, explicit starts, then the reflective call. hostBundle and
 * exampleBundle prepare the jars to install, bundleManifest gives the headers common to every
 * generated bundle, and writeJar writes each prepared jar into target/eclipse/bundles. The
 * framework is stopped and awaited in a finally block, so a failing workbench call still shuts it
 * down.
 */
package fiber.examples.eclipse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts the plug-in com.adobe.model.core in an Eclipse host: Equinox with the platform bundles of
 * target/host, the plug-in's jar, and the example bundle fiber.examples.eclipse that it builds from
 * the classes of package fiber.examples.eclipse.bundle. That bundle then runs a workbench and plays
 * the modeler plug-in (see {@code fiber.examples.eclipse.bundle.Workbench}).
 * <p>
 * {@code java -cp target/host/org.eclipse.osgi-3.19.0.jar:target/test-classes fiber.examples.eclipse.Launcher
 * [-dialog [shot.png]] model.fml [other.fml...]}, with a display (Xvfb). System properties:
 * fiber.target (the build folder, default target), fiber.plugin (the plug-in's jar, default
 * target/com.adobe.model.core-1.0.0.jar).
 */
public final class Launcher {
	/**
	 * Path relative to the class-path root, with a trailing slash so it serves both as the
	 * directory to list and as the prefix of every jar entry name.
	 */
	private static final String BUNDLE_PACKAGE = "fiber/examples/eclipse/bundle/";

	private Launcher() {
	}

	public static void main(String[] args) throws Exception {
		File target = new File(System.getProperty("fiber.target", "target")).getAbsoluteFile();
		// The plug-in path is used as given, so a relative fiber.plugin value resolves against the
		// working directory, not against the target folder.
		File plugin = new File(System.getProperty("fiber.plugin", new File(target, "com.adobe.model.core-1.0.0.jar").getPath()));
		File work = new File(target, "eclipse"), bundles = new File(work, "bundles");
		// Also creates target/eclipse; the result is ignored, so a folder that cannot be made only
		// shows when writeJar fails to open a file in it.
		bundles.mkdirs();
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("osgi.configuration.area", new File(work, "configuration").toURI().toString());
		properties.put("osgi.instance.area", new File(work, "workspace").toURI().toString());
		// Storage is wiped on the first init of this framework instance, so bundles installed by
		// an earlier run are not carried over.
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// the registry's cache outlives the clean above: it would keep the extensions of an older build
		properties.put("eclipse.noRegistryCache", "true");
		// The first factory found wins; with none on the class path, next() throws
		// NoSuchElementException.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		// init gives a bundle context to install into, but nothing is resolved or started until
		// framework.start below.
		framework.init();
		// Stays 1 until the workbench call returns its own status.
		int status = 1;
		try {
			BundleContext context = framework.getBundleContext();
			// listFiles returns null when target/host is missing; the listing order does not
			// matter because every bundle is installed before anything is resolved.
			for (File jar : new File(target, "host").listFiles()) {
				File bundle = hostBundle(jar, bundles);
				if (bundle != null) {
					// A reference: location makes the framework use the jar where it lies instead
					// of copying it into its storage.
					context.installBundle("reference:" + bundle.toURI());
				}
			}
			Bundle core = context.installBundle("reference:" + plugin.toURI());
			// exampleBundle rewrites the example jar on every run.
			Bundle example = context.installBundle("reference:" + exampleBundle(bundles).toURI());
			framework.start();
			// A null list asks to resolve every installed bundle; one that cannot be resolved
			// stays INSTALLED, which the loop below prints instead of failing.
			framework.adapt(FrameworkWiring.class).resolveBundles(null);
			for (Bundle b : context.getBundles()) {
				if (b.getState() == Bundle.INSTALLED) {
					System.out.println("unresolved bundle: " + b.getSymbolicName());
				} else if ("org.apache.felix.scr".equals(b.getSymbolicName())) {
					// The declarative services bundle is the only host bundle started by hand, and
					// only after it resolved, since unresolved bundles take the first branch.
					b.start();
				}
			}
			// The plug-in starts before the example bundle, which requires it and contributes to
			// its generator extension point.
			core.start();
			example.start();
			// Loaded through the example bundle so Workbench sees the Eclipse classes; run is
			// static, hence the null target, and args is cast to Object so it is passed as the one
			// String[] argument rather than spread as varargs. The returned Integer becomes the
			// exit status.
			status = (Integer) example.loadClass("fiber.examples.eclipse.bundle.Workbench").getMethod("run", String[].class).invoke(null, (Object) args);
		} finally {
			framework.stop();
			// A timeout of 0 waits without limit for the framework to stop.
			framework.waitForStop(0);
		}
		System.exit(status);
	}

	/**
	 * The bundle to install for a jar of the host folder: the jar itself, commons-jxpath with its
	 * hard imports made optional, batik-css and xml-apis-ext wrapped as bundles; null for the
	 * framework and for other jars that are no bundle.
	 */
	private static File hostBundle(File jar, File bundles) throws IOException {
		String name = jar.getName();
		try (JarFile in = new JarFile(jar)) {
			Manifest manifest = in.getManifest();
			// A jar without a manifest gets empty attributes, so it fails the symbolic-name test
			// below and is treated as no bundle unless its name is one of the wrapped ones.
			Attributes main = manifest != null ? manifest.getMainAttributes() : new Attributes();
			// The framework jar already runs as the system bundle and is not installed a second
			// time.
			if (name.startsWith("org.eclipse.osgi-")) {
				return null;
			} else if (name.startsWith("commons-jxpath-")) {
				String imports = main.getValue(Constants.IMPORT_PACKAGE);
				// Each listed package name followed by a comma or the end of the header gets
				// ;resolution:=optional appended, e.g. "org.jdom,javax.servlet.http" becomes
				// "org.jdom;resolution:=optional,javax.servlet.http;resolution:=optional"; a name
				// already followed by attributes such as ;version= is not matched and stays
				// mandatory.
				main.putValue(Constants.IMPORT_PACKAGE, imports.replaceAll("(javax\\.servlet[a-z.]*|org\\.apache\\.commons\\.beanutils|org\\.jdom[a-z.]*)(?=,|$)", "$1;resolution:=optional"));
				// The manifest entry and directories are left out because writeJar writes the
				// edited manifest itself and a second META-INF/MANIFEST.MF entry would collide
				// with it.
				Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
				for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
					JarEntry entry = e.nextElement();
					if (!entry.isDirectory() && !entry.getName().equals(JarFile.MANIFEST_NAME)) {
						entries.put(entry.getName(), in.getInputStream(entry).readAllBytes());
					}
				}
				// manifest is the jar's own object edited in place above, so every other header is
				// kept; the copy takes the same file name under the bundles folder.
				return writeJar(new File(bundles, name), manifest, entries);
			} else if (main.getValue(Constants.BUNDLE_SYMBOLICNAME) != null) {
				// A jar that already declares a symbolic name is installed from the host folder
				// unchanged.
				return jar;
			}
			String symbolicName = name.startsWith("batik-css-") ? "org.apache.batik.css" : name.startsWith("xml-apis-ext-") ? "xml-apis-ext" : null;
			if (symbolicName == null) {
				return null;
			}
			// Takes the dotted number before .jar, e.g. "name-1.2.jar" gives "1.2".
			String version = name.replaceAll("^.*-([0-9.]+)\\.jar$", "$1");
			TreeSet<String> packages = new TreeSet<String>();
			for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
				String entry = e.nextElement().getName();
				// indexOf('/') > 0 leaves out classes of the default package, which cannot be
				// exported; e.g. "a/b/C.class" adds "a.b;version=1.2", and the TreeSet drops the
				// repeats from other classes of a.b and sorts the list.
				if (entry.endsWith(".class") && entry.indexOf('/') > 0) {
					packages.add(entry.substring(0, entry.lastIndexOf('/')).replace('/', '.') + ";version=" + version);
				}
			}
			Manifest wrapper = bundleManifest(symbolicName, version);
			// The wrapper holds the original jar as a single inner entry named like the jar and
			// puts that entry on its class path, so the classes load from the nested jar.
			wrapper.getMainAttributes().putValue(Constants.BUNDLE_CLASSPATH, name);
			wrapper.getMainAttributes().putValue(Constants.EXPORT_PACKAGE, String.join(",", packages));
			// The wrapper declares no imports, so a dynamic import of every package is what lets
			// the wrapped classes reach packages of other bundles.
			wrapper.getMainAttributes().putValue(Constants.DYNAMICIMPORT_PACKAGE, "*");
			return writeJar(new File(bundles, name), wrapper, Map.of(name, Files.readAllBytes(jar.toPath())));
		}
	}

	/**
	 * The example bundle: its manifest, its plugin.xml (the typed generator it contributes and the
	 * empty perspective of the workbench) and the classes of package fiber.examples.eclipse.bundle.
	 */
	private static File exampleBundle(File bundles) throws Exception {
		// singleton:=true goes with the symbolic name because the bundle contributes extensions
		// through plugin.xml, which the Eclipse registry accepts only from singleton bundles.
		Manifest manifest = bundleManifest("fiber.examples.eclipse;singleton:=true", "1.0.0");
		manifest.getMainAttributes().putValue(Constants.REQUIRE_BUNDLE, "com.adobe.model.core,org.eclipse.core.runtime,"
				+ "org.eclipse.core.resources,org.eclipse.jface,org.eclipse.swt,org.eclipse.ui,org.eclipse.equinox.app");
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		// The generator id must equal ExampleGenerator.getGeneratorID and the perspective id
		// Workbench.getInitialWindowPerspectiveId; both classes are named here by their full
		// names.
		entries.put("plugin.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?eclipse version=\"3.4\"?>\n<plugin>\n"
				+ " <extension point=\"com.adobe.model.generators.config\">\n"
				+ "  <generator id=\"fiber.examples.eclipse.java\" name=\"Example Java generator\" class=\"fiber.examples.eclipse.bundle.ExampleGenerator\"/>\n"
				+ " </extension>\n <extension point=\"org.eclipse.ui.perspectives\">\n"
				+ "  <perspective id=\"fiber.examples.eclipse.perspective\" name=\"Fiber example\" class=\"fiber.examples.eclipse.bundle.Workbench\"/>\n"
				+ " </extension>\n</plugin>\n").getBytes("UTF-8"));
		// The code-source location of Launcher must be a directory such as target/test-classes,
		// because the bundle's classes are read as plain files from it.
		File classes = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()), BUNDLE_PACKAGE);
		for (File c : classes.listFiles()) {
			// Every file of the package directory, inner classes such as Modeler$1.class included,
			// goes into the bundle under the same path.
			entries.put(BUNDLE_PACKAGE + c.getName(), Files.readAllBytes(c.toPath()));
		}
		return writeJar(new File(bundles, "fiber.examples.eclipse.jar"), manifest, entries);
	}

	private static Manifest bundleManifest(String symbolicName, String version) {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Bundle-ManifestVersion 2 selects the OSGi R4 header syntax that the singleton:= and
		// resolution:= directives belong to.
		main.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		main.putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
		main.putValue(Constants.BUNDLE_VERSION, version);
		return manifest;
	}

	private static File writeJar(File file, Manifest manifest, Map<String, byte[]> entries) throws IOException {
		// JarOutputStream writes the manifest first; entries then follow in map order, and an
		// existing file is overwritten.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				out.putNextEntry(new JarEntry(entry.getKey()));
				out.write(entry.getValue());
			}
		}
		// The stream is closed by the time the file is returned, so the zip directory is complete
		// before the framework reads the jar.
		return file;
	}
}
