package com.adobe.model.core.generators.wrapper;

import com.adobe.model.core.FiberCorePlugin;
import com.adobe.model.core.generators.GeneratorRepository;
import com.adobe.model.core.generators.TypedModelGeneratorTask;
import com.adobe.model.core.generators.ui.FileSelectionForDeletionDialog;

import fiber.core.api.Definition;
import fiber.core.api.Model;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.core.impl.LocationImpl;
import fiber.core.util.StringUtils;
import fiber.gen.api.ModelGeneratorTask;
import fiber.gen.api.TemplateGenerator;
import fiber.gen.as.ASGenerator;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class CodeGenerationWrapper {
	
	public static String GENERATED_DEFINITIONS = "generated_definitions"; //$NON-NLS-1$
	public static String GENERATOR_NAMES = "fiber_generators_used"; //$NON-NLS-1$
	public static String GENERATOR_OUTPUTPATH = "generator_outputpath"; //$NON-NLS-1$
	public static String GENERATED_DEFINITION_NAMES = "generated_definition_names"; //$NON-NLS-1$
	
	public static String FIBER_KEY_PREFIX = "___fiber_key_"; //$NON-NLS-1$
	
	public static String TIMESTAMP_KEY_PREFIX = "___timestamp_"; //$NON-NLS-1$
	
	protected IFile file;
	protected Model model;
	protected EclipseBuildContext buildContext;
	
	protected boolean hasWarnings = false;
	protected boolean hasErrors = false;
	
	protected boolean isInPrimaryThread = false;
	
	protected String basePath;
	protected String asPath;
	
	private Shell mainShell;
	
	private boolean doAutomaticCleanup;
	private boolean showCleanupDialog;
	
	private Map<String, List<IResource>> unmodifiedFilesToDelete;
	private Map<String, List<IResource>> filesToDelete;
	private Map<String, List<IResource>> addedFiles;
	private Map<String, List<IResource>> generatedFiles;
	
	private List<ICodeGenerationListener> listeners;
	
	/**
	 * Constructor with all the necessary parameters initialized.
	 * 
	 * @param file The file containing the model being generated
	 * @param model The model being generated
	 * @param buildContext The build context of the model
	 * @param asPath The path to the ActionScript
	 */
	public CodeGenerationWrapper(IFile file, Model model, EclipseBuildContext buildContext, IPath asPath) {
		this.model = model;
		this.buildContext = buildContext;
		
		// init runs from the constructor, so overrides of getBasePath, getASPath or
		// loadPreviouslyGeneratedFiles run before a subclass's own fields are initialized.
		init(file, asPath);
	}
	
	/**
	 * Constructor that loads the .fiber file and sets up the necessary object before generators can be run
	 * @param file The .fiber file being loaded and generated
	 * @param asPath The path to save the AS code for Flex integration
	 */
	public CodeGenerationWrapper(IFile file, IPath asPath) {
		
		// The build context has to exist before loadModel, which reads the field.
		buildContext = new EclipseBuildContext(new LocationImpl(file.getFullPath().toOSString()));
		model = loadModel(file);
		init(file, asPath);
	}
	
	/**
	 * Performs standard initialization of the object. Assumes that the constructor has
	 * already set the model and build objects and then calls this method.
	 * 
	 * @param file The file containing the model being generated
	 * @param asPath The path to the ActionScript, if any
	 */
	protected void init(IFile file, IPath asPath) {
		listeners = new ArrayList<ICodeGenerationListener>();
		// Must be set before loadPreviouslyGeneratedFiles and getBasePath below, which both read
		// it.
		this.file = file;
		
		unmodifiedFilesToDelete = new HashMap<String, List<IResource>>();
		filesToDelete = new HashMap<String, List<IResource>>();
		addedFiles = new HashMap<String, List<IResource>>();
		// Holds the previous run's files until the first generation, when clearFileLists empties
		// it.
		generatedFiles = loadPreviouslyGeneratedFiles();
		
		mainShell = null;
		this.setDoAutomaticCleanup(true);
		this.setShowCleanupDialog(false);
		
		basePath = getBasePath();
		
		// By default the AS path is the project location.
		if (asPath == null) {
			this.asPath = this.getASPath(basePath);
		}
		else {
			this.asPath = asPath.toFile().getAbsolutePath();
		}
	}
	
	/**
	 * Loads the model contained in the file. This method can be overridden
	 * to change the model loading process.
	 * 
	 * @param file The file being loaded
	 * @return The newly loaded {@link Model}
	 */
	protected Model loadModel(IFile file) {
		return new FmlModelPersistenceFactory().newModelLoader().loadModel(file.getLocation().toFile(), buildContext, false);
	}
	
	/**
	 * Gets the current shell that should be used by this object.
	 * 
	 * @return The active shell of the workbench display
	 */
	protected Shell getShell() {
		// The shell is cached once found. While it is null, every call looks it up again.
		if (mainShell == null) {
			if (!isInPrimaryThread) {
				// syncExec blocks this thread until the display thread has read the active shell.
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					public void run() {
						CodeGenerationWrapper.this.mainShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
					}
				});
			}
			else {
				this.mainShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
			}
		}
		
		return this.mainShell;
	}
	
	/**
	 * 
	 * @return The project the _fiber file input to the wrapper is in
	 */
	public IProject getProject() {
		return file.getProject();
	}
	
	/**
	 * 
	 * @return The file passed into the wrapper
	 */
	public IFile getFile() {
		return file;
	}
	
	/**
	 * This is the main method for getting all the updates for all of the relevant generators
	 * on a set of model files.  The generation runs asynchronously on the display thread.
	 */
	public void generateAllCodeForModel(boolean showErrors, boolean showWarnings) {
		generateAllCodeForModel(showErrors, showWarnings, false);
	}
	
	/**
	 * This is the main method for getting all the updates for all of the relevant generators
	 * on a set of model files.  The generation runs either immediately or asynchronously on
	 * the display thread.
	 */
	public void generateAllCodeForModel(final boolean showErrors, final boolean showWarnings, final boolean runSynchronously) {
		Runnable runnable = new Runnable() {
			public void run() {
				// Lets getShell read the active shell directly instead of going through syncExec.
				// It is reset in finally so later calls from other threads use syncExec.
				isInPrimaryThread = true;
				try {
					internalGenerateAllCodeForModel(showErrors, showWarnings, runSynchronously);
				}
				finally {
					isInPrimaryThread = false;
				}
			}
		};
		
		if (runSynchronously) {
			runnable.run();
		}
		else {
			// Returns at once; hasErrors, hasWarnings and the file maps are only meaningful once
			// the listeners are notified.
			PlatformUI.getWorkbench().getDisplay().asyncExec(runnable);
		}
	}
	
	/**
	 * Runs all of the generators, cleans up stale files and notifies the listeners.
	 */
	protected void internalGenerateAllCodeForModel(boolean showErrors, boolean showWarnings, boolean runSynchronously) {
		// Get the generators and set them up for actual execution
		ModelGeneratorTask[] generators = this.getGenerators();
		
		this.setupGenerators(generators);
		
		// Try to initialize the cursor so the user knows the generation is happening
		// This isn't really important, so we don't care if these fail.
		Shell shell = null;
		
		// Synchronous runs never fetch the shell here, so they get no wait cursor and no error or
		// warning dialog at the end. The cleanup dialog still fetches one.
		if (!runSynchronously) {
			shell = this.getShell();
		}
		
		Cursor oldCursor = null;
		Cursor cursor = null;
		
		try {
			if (shell != null) {
				oldCursor = shell.getCursor();
				cursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(cursor);
			}
		}
		catch (Throwable t) {
			// Don't really care if these work or not, nothing is really fatal at this point.
			oldCursor = null;
			cursor = null;
		}
		
		// Clear or initialize any warnings or errors from a previous generation
		hasWarnings = false;
		hasErrors = false;

		try {
			// Remove any of the markers on this project from previous runs
			CodeGenerationUtils.deleteCodeGenMarkersForResource(file.getProject());
			
			this.clearFileLists();
			
			// Run all of the generators
			List<String> generatorNames = new ArrayList<String>();
			
			for (ModelGeneratorTask generator : generators) {
				this.generateCodeForGenerator(generator);
				
				String name = this.getGeneratorName(generator);
				generatorNames.add(name);
				
				// Stored with FIBER_KEY_PREFIX plus GENERATOR_OUTPUTPATH as the qualifier and the
				// generator name as the key, the reverse of the per-generator properties.
				// loadPreviouslyGeneratedFiles reads it the same way.
				setProperty(GENERATOR_OUTPUTPATH, name, this.getLastOutputDirectoryForGenerator(generator));
			}
			
			// Together with the output paths and GENERATED_DEFINITION_NAMES, this lets the next
			// wrapper rebuild generatedFiles in loadPreviouslyGeneratedFiles.
			saveGeneratorsUsed(generatorNames);
			
			// Do some post-generation stuff.  This also has safety checks for whether we actually want to
			// clean up.
			if (this.doAutomaticCleanup && !this.filesToDelete.isEmpty()) {			
				boolean shouldDelete = true;
				List<IResource> filesToBeDeleted = null;
				
				// If we don't want the user to have to confirm the deletion, immediately
				// return the list of files to delete.
				if (!this.showCleanupDialog) {
					filesToBeDeleted = new ArrayList<IResource>();
					
					// Only allow the unmodified files to be deleted
					for (List<IResource> resources : this.unmodifiedFilesToDelete.values()) {
						filesToBeDeleted.addAll(resources);
					}
				}
				else {
					FileSelectionForDeletionDialog dlg = new FileSelectionForDeletionDialog(this.getShell(), this.filesToDelete, this.unmodifiedFilesToDelete);
					int result = dlg.open();
					
					// Any result other than OK deletes nothing.
					shouldDelete = (result == Dialog.OK);
					filesToBeDeleted = dlg.getSelectedFiles();
				}
				
				if (shouldDelete) {
					for (IResource resource : filesToBeDeleted) {						
						// The parent is read before the delete so empty directories can be removed
						// upward. A CoreException from either step is logged under this file's
						// path and the loop goes on.
						try {
							// Delete the file
							IContainer container = resource.getParent();
							
							// With force false, a resource out of sync with the file system fails
							// with a CoreException.
							resource.delete(false, new NullProgressMonitor());
							
							// Check the container to see if it needs to be deleted
							this.checkForParentDelete(container);
						}
						catch (CoreException e) {
							FiberCorePlugin.getDefault().log(MessageFormat.format(Messages.CodeGenerationWrapper_0, resource.getFullPath().toOSString()), e);
						}
					}
				}
			}
		}
		finally {
			if (shell != null && cursor != null) {
				// Restore the cursor if possible.
				shell.setCursor(oldCursor);
				
				cursor.dispose();
			}
		}
		
		// Notify any of the listeners about our completion
		for (ICodeGenerationListener listener : listeners) {
			// Runs after the cursor is restored and is not reached if generation throws. A
			// listener that adds or removes listeners here can break this iteration.
			listener.codeGenerationComplete(this);
		}
		
		// Show the appropriate message to the user
		if (shell != null && ((hasErrors && showErrors) || (hasWarnings && showWarnings))) {
			this.showErrorOrWarningMessage();
		}
	}
	
	/**
	 * Recursively deletes the parent directories of {@link IContainer}s if they become
	 * empty after deleting a file (especially a generated file). This method can be
	 * overridden to change that behavior.
	 * <p>
	 * The default behavior is to delete the container if its directory is empty and then
	 * check its parent the same way.
	 * 
	 * @param container The container to be checked for an immediate delete
	 * @throws CoreException 
	 */
	protected void checkForParentDelete(IContainer container) throws CoreException {
		// Check the container to see if it needs to be deleted
		File parentDirectory = container.getLocation().toFile();
		
		// java.io.File.delete removes only an empty directory, so the disk delete doubles as the
		// emptiness test and the workspace resource is then deleted to match. Recursion stops at
		// the first directory that is not empty.
		if (parentDirectory.isDirectory()) {
			// Deleting only succeeds if the directory is actually empty
			parentDirectory.delete();
			
			if (!parentDirectory.exists()) {
				// If the containing directory(s) need to be deleted, delete this one, we are good.
				IContainer parent = container.getParent();
				container.delete(false, new NullProgressMonitor());
				
				// This could still be empty, recurse to see if it should be deleted
				this.checkForParentDelete(parent);
			}
		}
	}
	
	protected void clearFileLists() {
		addedFiles.clear();
		unmodifiedFilesToDelete.clear();
		filesToDelete.clear();
		// After a run, getGeneratedFiles reflects only this run, not the files loaded in init.
		generatedFiles.clear();
	}
	
	/**
	 * Gets all of the generators that should be run. Can be overridden to
	 * use any set of generators that are needed to be run.  This method is not
	 * needed for normal behavior.
	 * 
	 * @return The list of {@link ModelGeneratorTask}s to run
	 */
	protected ModelGeneratorTask[] getGenerators() {
		return GeneratorRepository.getInstance().getGenerators(file.getProject());
	}
	
	/**
	 * Sets up the actual runtime elements of each generator.  This is necessary prior
	 * to running the generators.  This method can be overridden if {@link #getGenerators()}
	 * is overridden.  If both are not overridden, there is logic contained in the
	 * {@link GeneratorRepository} that sets up each {@link ModelGeneratorTask}
	 * automatically.
	 * 
	 * @param generators The generators being run
	 */
	protected void setupGenerators(ModelGeneratorTask[] generators) {
		// Set up the generators with the build context and model
		GeneratorRepository.getInstance().setBuildContext(generators, buildContext);
		GeneratorRepository.getInstance().setModel(generators, model);
	}
	
	/**
	 * Retrieves the base path that will be input into all of the
	 * {@link ModelGeneratorTask}s. By default, this is the root of the
	 * project.  The files are then calculate from this base path and
	 * relative to it.
	 * <p>
	 * Individual generators can override this method and use the base logic
	 * that is contained in this method when determining the base paths
	 * should be to modify them.
	 * 
	 * @return The base path on disk for all of the generators
	 */
	protected String getBasePath() {
		return file.getProject().getLocation().toOSString();
	}
	
	/**
	 * Gets the specific path where ActionScript related files should
	 * be generated.
	 * 
	 * @param projectLocation The project's location
	 * @return The path where ActionScript files should be generated
	 */
	protected String getASPath(String projectLocation) {
		return projectLocation;
	}
	
	/**
	 * Runs the supplied generator to update the generated files.
	 * 
	 * @param generator The generator to run
	 */
	protected void generateCodeForGenerator(ModelGeneratorTask generator) {
		String pathString = null;
		List<IResource> templateResources = getTemplateResourcesForGenerator(generator);
		
		// Remove any markers the generator may generate
		for (IResource resource : templateResources) {
			CodeGenerationUtils.deleteCodeGenMarkersForResource(resource);
		}
		
		// First do some cleanup for any definitions no longer in the model
		this.cleanupGeneratedFilesForDefinitionsNotInModel(generator);
		
		// ActionScript generators use the AS path, all others use the base path
		Set<String> generatedFiles = new HashSet<String>();
		
		// Typed generators get the AS path only through their generation type ID. ASGenerator is
		// checked only for untyped generators, so a typed ASGenerator with another type ID uses
		// basePath.
		if ((generator instanceof TypedModelGeneratorTask && CodeGenerationUtils.AS_GENERATOR_TYPE_ID.equals(((TypedModelGeneratorTask)generator).getGenerationTypeID())) ||
			(!(generator instanceof TypedModelGeneratorTask) && generator instanceof ASGenerator)) {
			pathString = asPath;
		}
		else {
			pathString = basePath;
		}
		
		// Runs after the stale-definition scan above, which still reads the previous run's
		// GENERATED_DEFINITIONS; saveGeneratedFilesForGenerator below replaces it. The local set
		// shadows the generatedFiles field, and what generate adds to it is not read here.
		generator.generate(pathString, generatedFiles);
		
		// Refresh the project resources so it will be up to date moving forward
		refreshProjectResources(generator);
		
		// Store the generated files and definitions from this run
		this.saveGeneratedFilesForGenerator(generator);
		this.saveGeneratedDefinitionsForGenerator(generator);
		
		// Try to cleanup the errors and warnings from the generator
		cleanupErrorsAndWarnings(templateResources);
	}
	
	/**
	 * Get a list of files that are to be treated like resources, and should receive
	 * markers for warnings/errors if necessary.
	 * 
	 * @param generator The generator whose template resources are wanted
	 * @return The template resources, or an empty list if the generator is not a {@link TemplateGenerator}
	 */
	protected List<IResource> getTemplateResourcesForGenerator(ModelGeneratorTask generator) {
		if (generator instanceof TemplateGenerator) {
			return CodeGenerationUtils.getTemplateResources((TemplateGenerator) generator, file.getProject());
		}
		
		return new ArrayList<IResource>();
	}
	
	/**
	 * Puts the warnings and errors from the {@link EclipseBuildContext} into a useful format for the end
	 * user.
	 */
	protected void cleanupErrorsAndWarnings(List<IResource> templateResources) {
		IProject project = file.getProject();
		
		if (this.buildContext.getWarningCount() > 0) {
			for (BuildMessage warning : this.buildContext.getWarnings()) {
				// addProblem is evaluated first so that it runs for every message, even after
				// hasWarnings is already true.
				this.hasWarnings = CodeGenerationUtils.addProblem(warning, project, templateResources) || this.hasWarnings;
			}
			
			// The build context is shared by all generators. Clearing it keeps this generator's
			// messages from being reported again for the next one.
			this.buildContext.clearWarnings();
		}
		
		if (this.buildContext.getErrorCount() > 0) {
			for  (BuildMessage error : this.buildContext.getErrors()) {
				this.hasErrors = CodeGenerationUtils.addProblem(error, project, templateResources) || this.hasErrors;
			}
			
			this.buildContext.clearErrors();
		}
	}
	
	/**
	 * Refreshes the output directory of the generator recursively.
	 * This is done in a background job, which this method waits for.
	 * 
	 * @param generator The generator whose output is refreshed
	 */
	protected void refreshProjectResources(ModelGeneratorTask generator) {
		// Falls back to the output path stored by the previous run, because this run's path is
		// stored only after generateCodeForGenerator returns.
		String dir = generator.getOutputPathForLastGeneration();
		
		if (dir == null) {
			dir = this.getProperty(GENERATOR_OUTPUTPATH, this.getGeneratorName(generator));
		}
		
		// An empty relative path looks up the directory itself. The result is null when the
		// directory is outside the project, and then nothing is refreshed.
		IResource resource = getResourceForPathString(dir, ""); //$NON-NLS-1$
		
		// Refresh the resource
		if (resource != null) {
			final IResource resourceToRefresh = resource;
			
            Job refreshJob = new Job("Refresh workspace after generating code") { //$NON-NLS-1$
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
	                    resourceToRefresh.refreshLocal(IResource.DEPTH_INFINITE, monitor);
	                }
	                catch (CoreException e) {
	                    FiberCorePlugin.getDefault().log(Messages.CodeGenerationWrapper_3, e);
	                }
					
					return Status.OK_STATUS;
				}
			};
            
            // Awaited, so the files just generated are known to the workspace when they are recorded.
            refreshJob.schedule();
            try { refreshJob.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
	}
	
	/**
	 * Shows the appropriate message indicating that there were problems during generation.
	 */
	protected void showErrorOrWarningMessage() {
		String temp = Messages.CodeGenerationWrapper_4;
		
		if (hasErrors) {
			temp = Messages.CodeGenerationWrapper_5;
		}
		
		MessageDialog.openInformation(this.getShell(), Messages.CodeGenerationWrapper_6, temp + Messages.CodeGenerationWrapper_7);
	}
	
	/**
	 * Deletes files that are no longer in the model for the definitions that correspond to this
	 * specific generator.
	 */
	protected void cleanupGeneratedFilesForDefinitionsNotInModel(ModelGeneratorTask generator) {
		String generatorId = this.getGeneratorName(generator);
		Collection<Definition> defs = model.getDefinitions();
		
		// The stored value is actually a string separated by ',' containing
		// the definitions generated on the previous run.
		String temp = this.getProperty(generatorId, GENERATED_DEFINITIONS);
		
		// On the first run, or with no stored list, nothing counts as stale.
		if (StringUtils.isEmpty(temp)) {
			return;
		}
		
		String[] definitionNames = this.splitStringIntoStringArray(temp);
		
		for (String definitionName : definitionNames) {
			// Skip definitions that still exist in the model
			if (!this.isDefinitionNameInCollection(definitionName, defs)) { 
				String nameFilesString = this.getProperty(generatorId, definitionName);
				
				if (!StringUtils.isEmpty(nameFilesString)) {
					String [] fileNames = this.splitStringIntoStringArray(nameFilesString);
					
					for (String fileName : fileNames) {
						// Add these to the set to be deleted
						this.addFileForDeletion(generator, fileName, definitionName);
					}
				}
			}
		}
	}
	
	/**
	 * Adds the information for a file that is potentially going to be deleted.
	 * 
	 * @param generator The generator that wants this file deleted
	 * @param fileName The name of the file to be deleted
	 * @param definitionName The model definition that wants this file deleted
	 */
	protected void addFileForDeletion(ModelGeneratorTask generator, String fileName, String definitionName) {
		String generatorId = this.getGeneratorName(generator);
		
		// Get the file for deletion and check the timestamp
		IResource resource = getResourceForPathString(generator, fileName);
		
		if (resource != null) {
			// Every stale file goes into filesToDelete. Only those whose stamp still matches also
			// go into unmodifiedFilesToDelete and lose their stored properties. The properties
			// removed include the whole stored file list for definitionName, not just this file's
			// entry.
			long lastModificationTimestamp = resource.getModificationStamp();
			String modStamp = this.getProperty(generatorId, TIMESTAMP_KEY_PREFIX + fileName);
			// A missing or unparsable stored stamp leaves modTime equal to the current stamp. Such
			// a file counts as unmodified and is deleted without asking unless the cleanup dialog
			// is shown.
			long modTime = lastModificationTimestamp;
			
			// Try to convert the time to a long.  This may throw if the property is missing or malformed
			try {
				modTime = Long.valueOf(modStamp).longValue();
			}
			catch (RuntimeException e) {
				// Don't worry about this for normal behavior.  We will just delete it regardless
			}
			
			// Add the file for deletion
			this.getListFromMapForName(this.filesToDelete, definitionName).add(resource);
			
			// If the modification is still the same, include it for deletion as well.
			if (modTime == lastModificationTimestamp) {
				// Remove properties, as they are no longer needed
				deleteProperty(generatorId, definitionName);
				deleteProperty(generatorId, TIMESTAMP_KEY_PREFIX + fileName);
				
				this.getListFromMapForName(this.unmodifiedFilesToDelete, definitionName).add(resource);
			}
		}
	}
	
	/**
	 * Gets the list stored in the map for the definition name, creating and storing it if missing.
	 * 
	 * @param map The map holding the lists
	 * @param defName The definition name
	 * @return The list for the definition name
	 */
	private List<IResource> getListFromMapForName(Map<String, List<IResource>> map, String defName) {
		List<IResource> resources = null;
		
		if (map.containsKey(defName)) {
			resources = map.get(defName);
		}
		
		// A missing key gets a new empty list stored, so the maps can hold definitions with empty
		// lists.
		if (resources == null) {
			resources = new ArrayList<IResource>();
			map.put(defName, resources);
		}
		
		return resources;
	}
	
	/**
	 * Gets the appropriate directory for the last generator using the correct priority.
	 * 
	 * @param generator The {@link ModelGeneratorTask} whose directory is being retrieved
	 * @return The directory the generator was run on
	 */
	private String getLastOutputDirectoryForGenerator(ModelGeneratorTask generator) {
		// Priority: the last generation's path, then the configured output path, then the project
		// location.
		String dir = file.getProject().getLocation().toOSString();
		
		if (generator.getOutputPathForLastGeneration() != null) {
			dir = generator.getOutputPathForLastGeneration();
		}
		else if (generator.getOutputPath() != null) {
			dir = generator.getOutputPath();
		}
		
		return dir;
	}
	
	/**
	 * Finds the resource for a path relative to the generator's last output directory.
	 * 
	 * @param generator The generator whose output directory is used
	 * @param relativePath The path relative to the output directory
	 * @return The resource, or <code>null</code> if it is not in the project
	 */
	private IResource getResourceForPathString(ModelGeneratorTask generator, String relativePath) {
		String dir = getLastOutputDirectoryForGenerator(generator);
		return getResourceForPathString(dir, relativePath);
	}
	
	/**
	 * Finds the resource for a path relative to the given directory.
	 * 
	 * @param dir The directory on disk
	 * @param relativePath The path relative to the directory
	 * @return The resource, or <code>null</code> if it is not in the project
	 */
	private IResource getResourceForPathString(String dir, String relativePath) {
		// Create the full path and find it
		IPath p = Path.fromOSString(dir + File.separatorChar + relativePath);
		IProject project = file.getProject();
		p = makeRelativeTo(project.getLocation(), p);
		
		return project.findMember(p);
	}
	
	/**
	 * Variant copy of {@link Path#makeRelativeTo(IPath)}.  This returns
	 * the second path expressed relative to the first one.
	 * 
	 * @param toMake The base path
	 * @param anotherPath The path to make relative to the base path
	 */
	protected IPath makeRelativeTo(IPath toMake, IPath anotherPath) {
		// Some special cases
		String otherDevice = anotherPath.getDevice();
		// myLen counts anotherPath's segments and otherLen counts toMake's.
		int myLen = anotherPath.segmentCount();
		int otherLen = toMake.segmentCount();

		// Devices match when they are the same reference, including both null, or equal ignoring
		// case. Otherwise anotherPath comes back unchanged.
		if (otherDevice != toMake.getDevice() && !(otherDevice != null && otherDevice.equalsIgnoreCase(toMake.getDevice()))) {
			return anotherPath;
		}
		
		int commonSegments = anotherPath.matchingFirstSegments(toMake);
		int segs = otherLen - commonSegments;
		// Example: toMake /a/b/c and anotherPath /a/b/d/e.txt have 2 matching segments, so segs =
		// 3 - 2 = 1 and newSegs = 1 + 4 - 2 = 3, giving ../d/e.txt.
		int newSegs = segs + myLen - commonSegments;
		
		if (newSegs == 0) {
			// Both paths are identical.
			return Path.EMPTY;
		}
		
		String[] newSegments = new String[newSegs];
		Arrays.fill(newSegments, 0, segs, ".."); //$NON-NLS-1$
		
		System.arraycopy(anotherPath.segments(), commonSegments, newSegments, segs, newSegs - segs);
		
		// String together the result
		StringBuilder sb = new StringBuilder();
		boolean needSlash = false;
		
		for (String segment : newSegments) {
			if (needSlash) {
				sb.append('/');
			}
			else {
				needSlash = true;
			}
			
			sb.append(segment);
		}
		
		// The result has no device and is relative.
		return new Path(null, sb.toString());
	}
	
	/**
	 * Splits a comma separated value stored in the _fiber properties.
	 * 
	 * @param input The input string
	 * @return The output strings
	 */
	private String[] splitStringIntoStringArray(String input) {
		// Null covers properties that were never saved.
		if (input == null) {
			return new String[0];
		}
		
		return input.replaceAll("\\\\", "\\\\").split(","); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Determines if the name is in the collection.  This is basically a convenience
	 * method to make this look a friendlier.
	 * 
	 * @param definitionName The name of the definition to find
	 * @param definitions The collection of definitions in the current model
	 * @return True if the definition name can be found in the {@link Collection} 
	 */
	private boolean isDefinitionNameInCollection(String definitionName, Collection<Definition> definitions) {
		boolean isPresent = false;
		
		for (Definition def : definitions) {
			// Exact, case-sensitive name match.
			if (def.getName().equals(definitionName)) {
				isPresent = true;
				break;
			}
		}
		
		return isPresent;
	}
	
	/**
	 * Saves all of the files generated during this run to the _fiber file
	 * so they can all be deleted if a definition is removed.
	 * 
	 * @param generator The run generator
	 */
	protected void saveGeneratedFilesForGenerator(ModelGeneratorTask generator) {
		String generatorId = this.getGeneratorName(generator);
		StringBuilder allDefinitionBuilder = new StringBuilder();
		boolean isAppending = false;
		
		// Layout of the per-generator properties: the qualifier is FIBER_KEY_PREFIX plus the
		// generator id, the key is the definition name, and the value is the comma-joined relative
		// file names. Timestamps use the key TIMESTAMP_KEY_PREFIX plus the file name. For id "gen"
		// and definition "Foo": qualifier "___fiber_key_gen", key "Foo", value "Foo.as,FooVO.as",
		// timestamp key "___timestamp_Foo.as". A name containing ',' is split apart when read
		// back.
		for (Entry<String, Set<String>> entry : generator.getPotentiallyGeneratedFilesMap().entrySet()) {
			if (isAppending) {
				allDefinitionBuilder.append(",");  //$NON-NLS-1$
			}
			else {
				isAppending = true;
			}
			
			allDefinitionBuilder.append(entry.getKey());
			
			// Check for removed files
			List<String> previousFiles = this.getStoredGeneratedFiles(generator, entry.getKey());
			// previousFiles holds only stored files that still exist, so files already gone never
			// become deletion candidates.
			List<String> filesToDelete = new ArrayList<String>();
			
			// Validate that the file is no longer generated
			for (String filename : previousFiles) {
				if (!entry.getValue().contains(filename)) {
					// This file wasn't generated, delete it
					filesToDelete.add(filename);
				}
			}
			
			// Clear the existing list and save new files
			List<IResource> resources = this.getListFromMapForName(this.addedFiles, entry.getKey());
			resources.clear();
			
			for (String addedFile : entry.getValue()) {
				resources.add(this.getResourceForPathString(generator, addedFile));
			}
			
			// Add these files to be deleted
			for (String filename : filesToDelete) {
				this.addFileForDeletion(generator, filename, entry.getKey());
			}
			
			// Save the generated file names and the timestamps of the files
			// that actually exist on disk
			StringBuilder individualFileBuilder = new StringBuilder();
			boolean isAppending2 = false;
			
			for (String filename : entry.getValue()) {
				if (isAppending2) {
					individualFileBuilder.append(","); //$NON-NLS-1$
				}
				else {
					isAppending2 = true;
				}
				
				individualFileBuilder.append(filename);
				
				// Null when the path lies outside the project. The null is still added to
				// generatedFiles, as it is to addedFiles above.
				IResource resource = getResourceForPathString(generator, filename);
				
				// Keep track of the most recent version of the generated files
				this.getListFromMapForName(this.generatedFiles, entry.getKey()).add(resource);
				
				// Check out whether or not we've already captured the timestamp on the file
				try {
					// Files whose names start with "_" never get a stamp, so addFileForDeletion
					// always treats them as unmodified. A null resource throws here and the catch
					// below swallows it.
					if (resource.exists() && !resource.getName().startsWith("_")) { //$NON-NLS-1$
						String tempString = this.getProperty(generatorId, TIMESTAMP_KEY_PREFIX + filename);
						
						// Only the first stamp seen is kept and later runs never replace it. Any
						// later change to the file's modification stamp makes it count as modified
						// once it goes stale.
						if (StringUtils.isEmpty(tempString)) {
							this.setProperty(generatorId, TIMESTAMP_KEY_PREFIX + filename, String.valueOf(resource.getModificationStamp()));
						}
					}
				}
				catch (Exception e) {
					// We don't really care if this works or not.  The generation
					// will always happen regardless.
				}
			}
			
			// This must stay after the addFileForDeletion calls above, because they can delete
			// this same property.
			this.setProperty(generatorId, entry.getKey(), individualFileBuilder.toString());
		}
		
		// Overwrites the previous run's list, which cleanupGeneratedFilesForDefinitionsNotInModel
		// has to read before this point.
		this.setProperty(generatorId, GENERATED_DEFINITIONS, allDefinitionBuilder.toString());
	}
	
	/**
	 * Method that saves all of the definitions that were generated from the
	 * model.  This is useful within each generator because if a definition
	 * is renamed, the previous model's definitions can be examined to determine
	 * if any old generated files need to be cleaned up.
	 * 
	 * @param generator The generator being run
	 */
	protected void saveGeneratedDefinitionsForGenerator(ModelGeneratorTask generator) {
		StringBuilder builder = new StringBuilder();
		boolean isAppending = false;
		
		// Loop through all of the definitions in the model
		for (Definition definition : model.getDefinitions()) {
			if (isAppending) {
				builder.append(",");  //$NON-NLS-1$
			}
			else {
				isAppending = true;
			}
			
			builder.append(definition.getName());
		}
		
		// Stored with the qualifier and key reversed from the per-generator properties. It lists
		// every model definition, not only those that produced files.
		this.setProperty(GENERATED_DEFINITION_NAMES, this.getGeneratorName(generator), builder.toString());
	}
	
	/**
	 * Gets the definition names that we've previously stored for this generator.
	 * This does not break out by namespace, as this information can be derived
	 * from the generated files.
	 * 
	 * @param generatorName The generator unique name
	 * @return The names of all of the definitions for this generator on the last run through
	 */
	protected String[] getStoredDefinitionNamesForGenerator(String generatorName) {
		return this.splitStringIntoStringArray(this.getProperty(GENERATED_DEFINITION_NAMES, generatorName));
	}
	
	/**
	 * Gets all of the files that have been previously generated for
	 * the definition and generator specified.
	 * 
	 * @param generator The generator that's being queried
	 * @param definitionName The root definition name to query for
	 * @return The files previously stored for the generator and definition
	 */
	protected List<String> getStoredGeneratedFiles(ModelGeneratorTask generator, String definitionName) {
		String dir = getLastOutputDirectoryForGenerator(generator);
		return this.getStoredGeneratedFiles(this.getGeneratorName(generator), dir, definitionName);
	}
	
	/**
	 * Gets all of the files that have been previously generated for
	 * the generator and definition specified.  This is intended to
	 * be an internal helper method, but can be used if access to the actual
	 * generator is not necessarily possible.
	 * 
	 * @param generatorId The generator that's being queried
	 * @param dirPath The output directory the files are relative to
	 * @param definitionName The root definition name to query for
	 * @return The files previously stored for the generator and definition
	 */
	protected List<String> getStoredGeneratedFiles(String generatorId, String dirPath, String definitionName) {
		ArrayList<String> fileList = new ArrayList<String>();
		String tempString = this.getProperty(generatorId, definitionName);
		
		if (StringUtils.isEmpty(tempString)) {
			return fileList;
		}
		
		// Loop through and add all of the existing files
		for (String filename : this.splitStringIntoStringArray(tempString)) {
			IResource resource = getResourceForPathString(dirPath, filename);
			
			if (resource != null && resource.exists()) {
				fileList.add(filename);
			}
		}
		
		return fileList;
	}
	
	/**
	 * Gets the correct name of the generator based on which type it is.  Since we support
	 * both {@link TypedModelGeneratorTask} and other {@link ModelGeneratorTask}s, we also
	 * need separate methods of getting a unique name to load different properties for a
	 * persistent property.
	 * 
	 * @param generator The generator who's unique identifier we want
	 * @return The identifier for the generator based on the type
	 */
	protected String getGeneratorName(ModelGeneratorTask generator) {
		// getCanonicalName is null for anonymous and local classes, so all such generators share
		// the qualifier FIBER_KEY_PREFIX + "null". Changing a generator's id or class name leaves
		// its stored properties unread.
		String generatorId = generator.getClass().getCanonicalName();
		
		// Typed generators provide their own id
		if (generator instanceof TypedModelGeneratorTask) {
			generatorId = ((TypedModelGeneratorTask) generator).getGeneratorID();
		}
		
		return generatorId;
	}
	
	/**
	 * Gets a specific property on the file used for the generation. This is used to verify that
	 * files we've generated in the past are valid.
	 * 
	 * @param generator The generator id
	 * @param key The specific key who's property we want
	 * @return The value of the property if it exists, <code>null</code> otherwise
	 */
	private String getProperty(String generator, String key) {
		String temp = null;
		
		try {
			// Exceptions are swallowed, so an unreadable property looks the same as a missing one.
			temp = file.getPersistentProperty(new QualifiedName(FIBER_KEY_PREFIX + generator, key));
		}
		catch (Exception e) {
			// Do nothing.  We really don't care about these.
		}
		
		return temp;
	}
	
	/**
	 * Sets a specific property on the file used for the generation. This is used to verify that
	 * files we've generated in the past are valid.
	 * 
	 * @param generator The generator id
	 * @param key The specific key who's property we want to set
	 * @param value An optional value that should be set.  If no value is set, this is effectively the
	 * same as calling {@link #deleteProperty(String, String)}.
	 * @return A status indicating the success or failure of setting the property
	 */
	private boolean setProperty(String generator, String key, String value) {
		boolean success = true;
		
		try {
			// A null value removes the property. Eclipse limits the length of persistent property
			// values, so an overly long comma list fails here and only the false return shows it.
			file.setPersistentProperty(new QualifiedName(FIBER_KEY_PREFIX + generator, key), value);
		}
		catch (CoreException e) {
			success = false;
		}
		
		return success;
	}
	
	private boolean deleteProperty(String generator, String key) {
		boolean success = true;
		
		try {
			file.setPersistentProperty(new QualifiedName(FIBER_KEY_PREFIX + generator, key), null);
		}
		catch (CoreException e) {
			success = false;
		}
		
		return success;
	}
	
	public boolean hasWarnings() {
		return hasWarnings;
	}
	
	public boolean hasErrors() {
		return hasErrors;
	}

	/**
	 * Determines whether or not the {@link CodeGenerationWrapper} will 
	 * auto cleanup files that are no longer representative of the model.  By
	 * default, the value is <code>true</code>.  If set to <code>false</code>, the {@link #getFilesToDelete()} method 
	 * will return valid items, but those files will not be deleted when the 
	 * {@link #generateAllCodeForModel(boolean, boolean)} method completes.
	 * 
	 * @param doAutomaticCleanup A flag on whether or not the items in {@link #getFilesToDelete()} should be deleted
	 */
	public void setDoAutomaticCleanup(boolean doAutomaticCleanup) {
		this.doAutomaticCleanup = doAutomaticCleanup;
	}

	/**
	 * Sets whether the automatic cleanup should show the {@link FileSelectionForDeletionDialog}.  By 
	 * default, the value is <code>false</code>, which will automatically delete the stale files
	 * without notifying the end user.  If <code>true</code>, the dialog will be presented, but the user
	 * will have the opportunity to deselect files from being removed.
	 * <p>
	 * The dialog will only be displayed if {@code #setDoAutomaticCleanup(boolean)} is <code>true</code>.  If
	 * that flag is set to <code>false</code>, this value is irrelevant.  
	 * 
	 * @param showCleanupDialog Whether the dialog should be displayed before the files are removed
	 */
	public void setShowCleanupDialog(boolean showCleanupDialog) {
		this.showCleanupDialog = showCleanupDialog;
	}

	/**
	 * Gets a copy of the files that are marked for deletion because they are
	 * no longer in the model and they have not been changed after being
	 * generated.
	 * <p>
	 * These files may never have really existed on disk, as these are just the files that the 
	 * {@code CodeGenerationWrapper} determines are at risk of deletion.  
	 * <p>
	 * The map and lists returned by this method within the {@code Map} are
	 * unmodifiable.

	 * @return A {@link Map} of unmodified files marked for deletion
	 */
	public Map<String, List<IResource>> getUnmodifiedFilesToDelete() {
		return this.createUnmodifiableMap(this.unmodifiedFilesToDelete);
	}
	
	/**
	 * Gets a copy of the files that are marked for deletion because they are
	 * no longer in the model. This includes all files that no longer need to
	 * exist.
	 * <p>
	 * These files may never have really existed on disk, as these are just the files that the 
	 * {@code CodeGenerationWrapper} determines are at risk of deletion.
	 * <p>
	 * The map and lists returned by this method and contained within the {@code Map} are
	 * unmodifiable.
	 * 
	 * @return A {@link Map} of files marked for deletion
	 */
	public Map<String, List<IResource>> getFilesToDelete() {
		return this.createUnmodifiableMap(this.filesToDelete);
	}
	
	/**
	 * Gets a copy of the files that were generated as part of this generation.  This 
	 * could contain files that were actually updated.
	 * 
	 * @return A {@link Map} of the {@link IResource}s that were generated.
	 */
	public Map<String, List<IResource>> getAddedFiles() {
		return this.createUnmodifiableMap(this.addedFiles);
	}
	
	/**
	 * Gets the list of all files that were generated.  This could contain new or previous files
	 * depending on how they were modified or deleted during generation.
	 * 
	 * @return A {@link Map} of the {@link IResource}s that were generated, mapped by the 
	 * unique definition name.
	 */
	public Map<String, List<IResource>> getGeneratedFiles() {
		return this.createUnmodifiableMap(this.generatedFiles);
	}
	
	/**
	 * Internal utility method to create the unmodifiable map used to return list of files from the
	 * wrapper.
	 * 
	 * @param input The map to wrap
	 * @return An unmodifiable map with unmodifiable lists
	 */
	protected Map<String, List<IResource>> createUnmodifiableMap(Map<String, List<IResource>> input) {
		Map<String, List<IResource>> newMap = new HashMap<String, List<IResource>>();
		
		for (Entry<String, List<IResource>> entry : input.entrySet()) {
			// The lists are read-only views of the wrapper's own lists, so later changes to them
			// within the same run show through. Only the outer map is a new copy.
			List<IResource> unmodifiableList = Collections.unmodifiableList(entry.getValue());
			newMap.put(entry.getKey(), unmodifiableList);
		}
		
		return Collections.unmodifiableMap(newMap);
	}
	
	/**
	 * Saves the unique ids of all of the generators that were used this pass. 
	 * This is so they can be encapsulated for future runs through. If we don't save these
	 * we have no way of knowing what files to check in previous passes.
	 * 
	 * @param uniqueGeneratorIds The ids of the generators used
	 */
	protected void saveGeneratorsUsed(List<String> uniqueGeneratorIds) {
		StringBuilder builder = new StringBuilder();
		boolean isAppending = false;
		
		for (String generatorId : uniqueGeneratorIds) {
			if (isAppending) {
				builder.append(',');
			}
			else {
				isAppending = true;
			}
			
			builder.append(generatorId);
		}
		
		// GENERATOR_NAMES serves as both the qualifier suffix and the key.
		this.setProperty(GENERATOR_NAMES, GENERATOR_NAMES, builder.toString());
	}
	
	/**
	 * Retrieves all of the generators that were previously used in the last pass.
	 * 
	 * @return An array of prior unique generator names
	 */
	protected String[] getGeneratorsUsed() {
		return this.splitStringIntoStringArray(this.getProperty(GENERATOR_NAMES, GENERATOR_NAMES));
	}
	
	/**
	 * 
	 * @return The map containing all of the files previously generated grouped by their unique definition names
	 */
	protected Map<String, List<IResource>> loadPreviouslyGeneratedFiles() {
		Map<String, List<IResource>> generatedFiles = new HashMap<String, List<IResource>>();
		
		for (String generatorId : this.getGeneratorsUsed()) {
			String outputDir = this.getProperty(GENERATOR_OUTPUTPATH, generatorId);
			
			for (String definitionName : this.getStoredDefinitionNamesForGenerator(generatorId)) {
				// Files resolve against the output directory recorded at the last run, and only
				// files that still exist are returned.
				List<String> filenames = this.getStoredGeneratedFiles(generatorId, outputDir, definitionName);
				List<IResource> resources = this.getListFromMapForName(generatedFiles, definitionName);
				
				for (String filename : filenames) {
					IResource resource = this.getResourceForPathString(outputDir, filename);
					
					if (resource != null) {
						resources.add(resource);
					}
				}
			}
		}
		
		return generatedFiles;
	}
	
	/**
	 * Adds a listener to the post code generation activities.
	 * 
	 * @param listener The listener to add
	 * @return <code>true</code> if the add was successful, <code>false</code> otherwise
	 */
	public boolean addListener(ICodeGenerationListener listener) {
		// Null and duplicate listeners, compared with equals, are ignored.
		if (listener != null && listeners.indexOf(listener) == -1) {
			return listeners.add(listener);
		}
		
		return false;
	}
	
	/**
	 * Removes a listener from the post code generation activities.
	 * 
	 * @param listener The listener to remove
	 * @return <code>true</code> if the remove was successful, <code>false</code> otherwise.
	 */
	public boolean removeListener(ICodeGenerationListener listener) {
		return listeners.remove(listener);
	}
}
