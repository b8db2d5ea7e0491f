/*
 * Drives the plug-in from a background thread as a modeler would, and prints each result. run sets
 * up the scenario; generate starts asynchronous generation and then waits on two handshakes: the
 * completed queue, filled by codeGenerationComplete, and the messagesClosed semaphore, released by
 * closeDialogs on the display thread once it has pressed OK on a message dialog. The repository
 * calls getGenerators and projectHasGeneratorConfigured back, and both depend on a persistent
 * project property that createProject sets. closeDialogs reschedules itself until the display is
 * disposed, so run starts it before the first generation can open a dialog.
 */
package fiber.examples.eclipse.bundle;

import com.adobe.model.core.FiberCorePlugin;
import com.adobe.model.core.generators.GeneratorConfig;
import com.adobe.model.core.generators.GeneratorRepository;
import com.adobe.model.core.generators.IGeneratorRepositoryConfiguration;
import com.adobe.model.core.generators.ui.FileSelectionForDeletionDialog;
import com.adobe.model.core.generators.wrapper.CodeGenerationUtils;
import com.adobe.model.core.generators.wrapper.CodeGenerationWrapper;
import com.adobe.model.core.generators.wrapper.ICodeGenerationListener;
import com.adobe.model.core.validators.ValidatorRepository;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.gen.api.ModelGeneratorTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plays the modeler plug-in that calls com.adobe.model.core, and prints what the plug-in did. Its
 * generator configuration gives a project the generators registered at the plug-in's start once
 * the project is configured for them, and none otherwise (so the plug-in's default ActionScript
 * generator runs). The first model goes into a configured project, is generated, generated again
 * after its last entity is removed (with the cleanup dialog when -dialog is given, and a
 * screenshot of it when a file follows); every other model goes into a project of its own that is
 * not configured and is generated once. The dialogs the plug-in opens are closed with OK.
 */
public class Modeler implements IGeneratorRepositoryConfiguration, ICodeGenerationListener {
	/**
	 * Only the presence of this persistent project property counts: createProject sets it to
	 * "true" for a configured project and clears it with null otherwise.
	 */
	private static final QualifiedName CONFIGURED = new QualifiedName("fiber.examples.eclipse", "generators");

	private final Display display;
	/**
	 * One wrapper per finished generation; a blocking queue because completion is reported on
	 * another thread than the one waiting in generate.
	 */
	private final BlockingQueue<CodeGenerationWrapper> completed = new LinkedBlockingQueue<CodeGenerationWrapper>();
	/**
	 * Starts with no permits; each closed message dialog adds one, and generate takes one after a
	 * run with errors or warnings, so that run waits for its own dialog.
	 */
	private final Semaphore messagesClosed = new Semaphore(0);
	/**
	 * Used only on the display thread; a shell is handled the second time it is seen, one tick
	 * after it first appeared, so it has been laid out by then.
	 */
	private final Set<Shell> dialogsSeen = new HashSet<Shell>();
	/**
	 * Set by run before closeDialogs is first scheduled, and only read by closeDialogs afterwards.
	 */
	private String screenshot;

	Modeler(Display display) {
		this.display = display;
	}

	int run(String[] args) throws Exception {
		List<String> models = new ArrayList<String>(Arrays.asList(args));
		// -dialog counts only as the first argument.
		boolean cleanupDialog = !models.isEmpty() && models.get(0).equals("-dialog");
		if (cleanupDialog) {
			models.remove(0);
			// A .png name is taken as the screenshot file only when another argument follows it:
			// "-dialog shot.png a.fml" gives screenshot shot.png and model a.fml, while "-dialog
			// shot.png" alone treats shot.png as the model.
			screenshot = models.size() > 1 && models.get(0).endsWith(".png") ? models.remove(0) : null;
		}
		if (models.isEmpty()) {
			System.out.println("usage: [-dialog [screenshot.png]] model.fml [other.fml...]");
			// Status 2 marks a usage error, apart from 0 for a complete run and the 1 that
			// Workbench keeps when run throws.
			return 2;
		}
		for (GeneratorConfig config : FiberCorePlugin.getDefault().getConfiguredGenerators().values()) {
			System.out.println("generator registered: " + config.id + " (" + config.name + ") " + config.generatorClass.getName() + " type " + config.typeId);
		}
		for (AnnotationValidator validator : ValidatorRepository.getInstance().getValidators()) {
			System.out.println("validator registered: " + validator.getClass().getName());
		}
		// Registered before any project exists, so the repository consults this object for every
		// project created below.
		GeneratorRepository.getInstance().addGeneratorRepositoryConfiguration(this);
		// Starts the dialog watcher on the display thread; from then on it reschedules itself.
		display.asyncExec(this::closeDialogs);

		// The first model always goes into project Fiber, configured, replacing any project of
		// that name.
		IFile file = createProject("Fiber", new File(models.get(0)), true);
		generate(file, false);
		// The TreeMap copy sorts the package map by key so the printout is stable.
		System.out.println("ActionScript package map: " + new TreeMap<String, String>(CodeGenerationUtils.getASPackageMap(file.getProject(), file)));
		// Loaded a second time, outside any wrapper, only to list the annotation groups of its
		// first entity; the model needs at least one entity.
		Model model = new FmlModelPersistenceFactory().newModelLoader().loadModel(file.getLocation().toFile(), new BuildContextImpl());
		Entity entity = model.getEntities().iterator().next();
		for (String group : ValidatorRepository.getInstance().getAnnotationGroups(entity)) {
			System.out.println("annotation group of " + entity.getName() + ": " + group + " " + Arrays.asList(ValidatorRepository.getInstance().getItemNames(entity, group)));
		}
		System.out.println("read back by a new wrapper: " + paths(new CodeGenerationWrapper(file, null).getGeneratedFiles()));
		// Removing the entity between the two generations gives the second one generated files
		// that no longer match the model.
		System.out.println("entity removed: " + removeLastEntity(file));
		CodeGenerationWrapper wrapper = generate(file, cleanupDialog);
		System.out.println("stale: " + paths(wrapper.getFilesToDelete()) + ", unmodified: " + paths(wrapper.getUnmodifiedFilesToDelete()));
		// Whether each stale file still exists after the second generation shows which ones were
		// deleted and which were kept.
		for (List<IResource> stale : wrapper.getFilesToDelete().values()) {
			for (IResource resource : stale) {
				System.out.println((resource.exists() ? "kept: " : "deleted: ") + resource.getFullPath());
			}
		}
		for (int i = 1; i < models.size(); i++) {
			File other = new File(models.get(i));
			// Each further model gets an unconfigured project named after its file minus the last
			// extension, e.g. "orders.v2.fml" gives "orders.v2".
			generate(createProject(other.getName().replaceAll("\\.[^.]*$", ""), other, false), false);
		}
		return 0;
	}

	private IFile createProject(String name, File model, boolean configured) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			// Deletes the contents on disk as well and forces past out-of-sync resources, so each
			// run starts from the given model file.
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		project.setPersistentProperty(CONFIGURED, configured ? "true" : null);
		IFile file = project.getFile(model.getName());
		try (FileInputStream in = new FileInputStream(model)) {
			// force true creates the file even where the workspace and the local file system
			// disagree.
			file.create(in, true, null);
		}
		return file;
	}

	/**
	 * Generates all code for the model file as the modeler does (asynchronously, showing errors
	 * and warnings), waits for the listener and for the message dialog, and prints the results.
	 */
	private CodeGenerationWrapper generate(IFile file, boolean cleanupDialog) throws Exception {
		System.out.println("generating " + file.getFullPath());
		CodeGenerationWrapper wrapper = new CodeGenerationWrapper(file, null) {
			@Override
			protected Model loadModel(IFile modelFile) {
				// As the modeler does: the validators the plug-in registered check the model too.
				Model model = super.loadModel(modelFile);
				// A null model gets an empty array, so the loop is skipped and null goes back to
				// the wrapper unchanged.
				for (AnnotationValidator validator : model == null ? new AnnotationValidator[0] : ValidatorRepository.getInstance().getValidators()) {
					model.registerAnnotationValidator(validator);
				}
				return model;
			}
		};
		// Must be set before generateAllCodeForModel, which starts the work.
		wrapper.setShowCleanupDialog(cleanupDialog);
		wrapper.addListener(this);
		wrapper.generateAllCodeForModel(true, true);
		// poll returns null after 120 seconds without a report; the exception then ends run, and
		// Workbench leaves its status at 1.
		if (completed.poll(120, TimeUnit.SECONDS) == null) {
			throw new IllegalStateException("generation did not complete (see the workspace's .metadata/.log)");
		}
		System.out.println("errors: " + wrapper.hasErrors() + ", warnings: " + wrapper.hasWarnings());
		System.out.println("added: " + paths(wrapper.getAddedFiles()));
		System.out.println("generated: " + paths(wrapper.getGeneratedFiles()));
		// Searches the whole project, subfolders included; any severity other than error, a
		// missing one (-1) included, prints as warning.
		for (IMarker marker : file.getProject().findMarkers(CodeGenerationUtils.CODE_GEN_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE)) {
			System.out.println("marker: " + (marker.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR ? "error" : "warning") + " on "
					+ marker.getResource().getFullPath() + " line " + marker.getAttribute(IMarker.LINE_NUMBER, -1) + ": " + marker.getAttribute(IMarker.MESSAGE, ""));
		}
		// A permit is awaited only after errors or warnings; after 60 seconds without one the run
		// goes on and only says so.
		if ((wrapper.hasErrors() || wrapper.hasWarnings()) && !messagesClosed.tryAcquire(60, TimeUnit.SECONDS)) {
			System.out.println("no message dialog");
		}
		return wrapper;
	}

	public void codeGenerationComplete(CodeGenerationWrapper generationResult) {
		// The queue is unbounded, so add never blocks the reporting thread.
		completed.add(generationResult);
	}

	/**
	 * The registered generators for a configured project, none for another; none is inactive
	 * (GeneratorRepository asks for the inactive ones too when it looks one up by type).
	 */
	public List<Class<ModelGeneratorTask>> getGenerators(IProject project, List<Class<ModelGeneratorTask>> generators, boolean includeInactive) {
		// The list passed in is copied, never changed; for a configured project every registered
		// generator is appended, since each one's own type id makes projectHasGeneratorConfigured
		// true, and includeInactive does not change the result. E.g. two registered generators and
		// an input of one class give three for project Fiber and one for the others.
		List<Class<ModelGeneratorTask>> result = new ArrayList<Class<ModelGeneratorTask>>(generators);
		for (GeneratorConfig config : FiberCorePlugin.getDefault().getConfiguredGenerators().values()) {
			if (projectHasGeneratorConfigured(project, config.typeId)) {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				Class<ModelGeneratorTask> generatorClass = (Class) config.generatorClass;
				result.add(generatorClass);
			}
		}
		return result;
	}

	public boolean projectHasGeneratorConfigured(IProject project, String typeId) {
		try {
			// Any type id carried by a registered generator counts once the project has the
			// property; an id no registered generator has is false even for a configured project.
			if (project.getPersistentProperty(CONFIGURED) != null) {
				for (GeneratorConfig config : FiberCorePlugin.getDefault().getConfiguredGenerators().values()) {
					if (config.typeId.equals(typeId)) {
						return true;
					}
				}
			}
		} catch (CoreException e) {
			// a closed or missing project has no generator configured
		}
		return false;
	}

	/**
	 * Removes the last entity element from the model file.
	 *
	 * @return its name
	 */
	private String removeLastEntity(IFile file) throws Exception {
		// Parsed from the file's location on disk, so it reads what createProject wrote.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.getLocation().toFile());
		NodeList entities = document.getElementsByTagName("entity");
		// getElementsByTagName lists nested entity elements too, in document order, and the last
		// one is taken; the file needs at least one entity element.
		Element entity = (Element) entities.item(entities.getLength() - 1);
		entity.getParentNode().removeChild(entity);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A transformer without a stylesheet copies the DOM as it is, now without the removed
		// element.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		// force true and no local history; the workspace records the change, so the next
		// generation loads the shortened model.
		file.setContents(new ByteArrayInputStream(out.toByteArray()), true, false, null);
		// The detached element keeps its attributes, so its name can still be read after removal.
		return entity.getAttribute("name");
	}

	/**
	 * Runs on the display thread every 250 ms: prints a dialog of the plug-in that has been open
	 * for a tick (its labels, the files checked in its tree), takes the screenshot of the cleanup
	 * dialog when asked, and presses its OK button.
	 */
	private void closeDialogs() {
		for (Shell shell : display.getShells()) {
			// Dialog shells are recognized by a JFace Dialog in their data; add returns false only
			// for a shell already seen on an earlier tick.
			if (shell.isVisible() && shell.getData() instanceof Dialog && !dialogsSeen.add(shell)) {
				List<Control> controls = new ArrayList<Control>();
				controls(shell, controls);
				List<String> texts = new ArrayList<String>();
				Button ok = null;
				for (Control control : controls) {
					// Labels with empty text, such as image-only labels, are left out.
					if (control instanceof Label && !((Label) control).getText().isEmpty()) {
						texts.add(((Label) control).getText());
					} else if (control instanceof Tree) {
						checked(((Tree) control).getItems(), texts);
					} else if (control instanceof Button && Integer.valueOf(IDialogConstants.OK_ID).equals(control.getData())) {
						ok = (Button) control;
					}
				}
				// The deletion-selection dialog is the cleanup dialog; it alone can be captured
				// and it releases no permit.
				boolean cleanup = shell.getData() instanceof FileSelectionForDeletionDialog;
				System.out.println("dialog " + shell.getData().getClass().getSimpleName() + " \"" + shell.getText() + "\": " + texts);
				if (cleanup && screenshot != null) {
					try {
						// update paints pending changes first; the external import command then
						// grabs the whole root window, and waitFor blocks the display thread until
						// it ends and its exit code is printed.
						display.update();
						System.out.println("screenshot " + screenshot + ": " + new ProcessBuilder("import", "-window", "root", screenshot).inheritIO().start().waitFor());
					} catch (Exception e) {
						System.out.println("screenshot failed: " + e);
					}
				}
				// Taken before OK is pressed, since pressing it closes and disposes the dialog's
				// shell.
				Shell parent = (Shell) shell.getParent();
				// A synthetic Selection event runs the button's listeners as a click would.
				ok.notifyListeners(SWT.Selection, new Event());
				// with no window manager under Xvfb, nothing gives the parent back its activation
				parent.forceActive();
				if (!cleanup) {
					// One permit per closed message dialog, matching the one permit generate takes
					// after a run with errors or warnings.
					messagesClosed.release();
				}
			}
		}
		// Stops rescheduling once the display has been disposed at workbench exit.
		if (!display.isDisposed()) {
			display.timerExec(250, this::closeDialogs);
		}
	}

	private static void controls(Control control, List<Control> controls) {
		// Depth-first, parent before its children, starting with the shell itself.
		controls.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				controls(child, controls);
			}
		}
	}

	/**
	 * Walks every level, unchecked parents included, and reports only checked items whose data is
	 * a workspace resource.
	 */
	private static void checked(TreeItem[] items, List<String> texts) {
		for (TreeItem item : items) {
			if (item.getChecked() && item.getData() instanceof IResource) {
				texts.add("checked " + ((IResource) item.getData()).getFullPath());
			}
			checked(item.getItems(), texts);
		}
	}

	private static Map<String, List<String>> paths(Map<String, List<IResource>> files) {
		Map<String, List<String>> paths = new TreeMap<String, List<String>>();
		for (Map.Entry<String, List<IResource>> entry : files.entrySet()) {
			List<String> list = new ArrayList<String>();
			for (IResource resource : entry.getValue()) {
				// A null resource stays visible as "null"; the TreeMap prints the keys sorted.
				list.add(resource == null ? "null" : resource.getFullPath().toString());
			}
			paths.put(entry.getKey(), list);
		}
		return paths;
	}
}
