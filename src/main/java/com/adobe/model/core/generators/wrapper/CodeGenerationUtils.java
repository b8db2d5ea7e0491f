package com.adobe.model.core.generators.wrapper;

import com.adobe.model.core.FiberCorePlugin;
import com.adobe.model.core.generators.GeneratorRepository;
import com.adobe.model.core.generators.TypedModelGeneratorTask;

import fiber.core.api.Model;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.FmlModelPersistenceFactory;
import fiber.gen.api.TemplateGenerator;
import fiber.gen.as.ASGenerator;
import fiber.gen.as.ASPackageNameResolver;
import fiber.gen.as.ActionScriptPackageNameResolver;
import fiber.gen.as.utils.ASGenerationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Utility methods for code generation
 */
public class CodeGenerationUtils
{
    /**
     * Code generation problem marker ID
     */
    public static final String CODE_GEN_PROBLEM_MARKER = "com.adobe.model.generators.GenerationProblemMarker"; //$NON-NLS-1$

    /**
     * Default AS generator ID
     */
    public static final String AS_GENERATOR_TYPE_ID = "com.adobe.model.generator.ActionScript"; //$NON-NLS-1$

    /**
     * Default Java generator ID
     */
    public static final String JAVA_GENERATOR_TYPE_ID = "com.adobe.model.generator.Java"; //$NON-NLS-1$

    /**
     * Default form generator ID
     */
    public static final String FORM_GENERATOR_TYPE_ID = "com.adobe.model.generator.ModelDrivenASForm"; //$NON-NLS-1$

    /**
     * Delete all the code generation problem markers from the {@code IResource} passed in
     * @param resource The {@code IResource} from which markers will be deleted
     */
    public static void deleteCodeGenMarkersForResource (IResource resource)
    {
        try
        {
            // Matches subtypes of the marker type too, across the whole tree under the resource.
            // If the lookup fails, nothing is deleted and no error is raised.
            IMarker[] markers = resource.findMarkers(CODE_GEN_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
            for (IMarker m : markers)
            {
                try
                {
                    // A failure on one marker is swallowed so the remaining markers are still
                    // deleted.
                    m.delete();
                }
                catch (CoreException e)
                {
                }
            }
        }
        catch (CoreException e)
        {
        }
    }

    /**
     * Add a problem marker
     * @param buildMessage The build message
     * @param project the project to which the marker will be added
     * @param templateResources An {@code List} containing the {@code IResource} objects created from the templates for the project
     * @return True if the marker was added.  False if it was filtered.
     */
    public static boolean addProblem(BuildMessage buildMessage, IProject project, List<IResource> templateResources)
    {
        // The message must not be null, since startsWith would throw. Template loading errors
        // return false before any marker is created.
        String message = buildMessage.getMessage();
        
        //filter out template loading errors
        if(message.startsWith("error loading template")) //$NON-NLS-1$
        {
            return false;
        }

        boolean warn = false;
        String projPath = project.getLocation().toOSString();
        IResource markerResource = null;
        if(buildMessage.getLocation() != null)
        {
            String path = buildMessage.getLocation().getPath();
            String filePath  = new File(path).getAbsolutePath();
            if(filePath.startsWith(projPath))
            {
                // The rest after the project path is used as a project-relative path, e.g. "/ws/p"
                // and "/ws/p/src/a.fml" give "/src/a.fml".
                String fileFullPath = filePath.substring(projPath.length());
                markerResource = project.getFile(new Path(fileFullPath));
            }
        }
        
        // Only a file that is one of the generator's templates gets the marker; any other message
        // is attached to the project itself.
        if(markerResource == null || !templateResources.contains(markerResource))
        {
            markerResource = project;
        }
        
        try 
        {
            // Stays 0, with LINE_NUMBER left unset, when no line can be parsed from the text.
            int lineNumber = 0;
            IMarker m = markerResource.createMarker(CODE_GEN_PROBLEM_MARKER);
            
            //parse the line number from the message string.  This is a heuristic and will not
            //work on all errors.
            String token1 = "at line "; //$NON-NLS-1$
            String token2 = ", column"; //$NON-NLS-1$
            // For "bad tag at line 12, column 5" the rest is "12, column 5" and the number is
            // "12". Any extra text between the number and ", column" makes parseInt fail, and the
            // line is skipped.
            int index1 = message.indexOf(token1);
            if(index1 > -1)
            {
                String remainder = message.substring(index1 + token1.length());
                int index2 = remainder.indexOf(token2);
                if(index2 > -1)
                {
                    String snumber = remainder.substring(0, index2);
                    try
                    {
                        lineNumber = Integer.parseInt(snumber);
                        m.setAttribute(IMarker.LINE_NUMBER, lineNumber);
                    }
                    catch(NumberFormatException e)
                    {
                        //ignore this, not available.
                    }
                }
            }
            
            m.setAttribute(IMarker.MESSAGE, message);
            // Only WARNING_LEVEL maps to warning severity; info, debug and any other level become
            // errors.
            if(buildMessage.getMessageLevel() == EclipseBuildContext.WARNING_LEVEL)
            {
                m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
            }
            else
            {
                m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            }
        }
        catch (CoreException e)
        {
            // If creating or filling the marker fails, the message goes to the plug-in log below
            // and false is returned.
            warn = true;
        }
        
        //If we could not associate the message with an actual marker, add it to the log
        if(warn)
        {
            if(buildMessage.getMessageLevel() == EclipseBuildContext.WARNING_LEVEL)
            {
                FiberCorePlugin.getDefault().warn(buildMessage.getMessage(), null);
            }
            else
            {
                FiberCorePlugin.getDefault().log(buildMessage.getMessage(), null);
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Get a collection of resources that are templates for the specified code generator
     * @param generator The generator
     * @param project The project
     * @return A {@code List} containing {@code IResource} objects for all the templates for the specified generator
     */
    public static List<IResource> getTemplateResources(TemplateGenerator generator, IProject project)
    {
        //return a list of template files for the specified generator
        List<IResource> resources = new ArrayList<IResource>();
        String projpath = project.getLocation().toOSString();
        String templatePath = generator.getTemplatePath();
        // A missing template path defaults to the project-relative "/templates".
        if(templatePath == null)
        {
            templatePath = "/templates"; //$NON-NLS-1$
        }
        // An absolute template path inside the project is cut down to project-relative form to
        // match the handles built below.
        if(templatePath.startsWith(projpath))
        {
            //make the template path project relative
            templatePath = templatePath.substring(projpath.length());
        }
        String[] templates = generator.getTemplateNames(false);
        for(String t : templates)
        {
            // getFile returns a handle whether or not the file exists, so the list can hold
            // templates that are not present.
            IFile file = project.getFile(new Path(templatePath + "/" + t)); //$NON-NLS-1$
            if(file != null)
            {
                resources.add(file);
            }
        }
        
        return resources;
    }
    
    /**
     * Get the AS package map for the FML file {@code IFile} provided.
     * @param project The project
     * @param file The FML file
     * @return A {@code Map<String, String>} containing the set of AS3 packages to global namespaces
     */
    public static Map<String, String> getASPackageMap(IProject project, IFile file)
    {
        // Load messages stay in this throwaway context and are not reported. A null model yields
        // an empty map.
        Model model = new FmlModelPersistenceFactory().newModelLoader()
                .loadModel(file.getLocation().toFile(), new BuildContextImpl());
        if(model != null)
        {
            return getASPackageMap(project, model);
        }
        return new HashMap<String, String>();
    }

    /**
     * Get the AS package map for the {@code Model} provided.
     * @param project The project
     * @param model The model
     * @return A {@code Map<String, String>} containing the set of AS3 packages to global namespaces
     */
    public static Map<String, String> getASPackageMap(IProject project, Model model)
    {
        // Uses the resolver of the project's AS generator only if it is an ASGenerator. Otherwise,
        // including when none is found, a default resolver is used.
        TypedModelGeneratorTask generator = GeneratorRepository.getInstance().getSpecificGenerator(project, AS_GENERATOR_TYPE_ID);
        ActionScriptPackageNameResolver resolver = null;
        if(generator instanceof ASGenerator)
        {
            resolver = ((ASGenerator)generator).getPackageNameResolver();
        }
        else
        {
            resolver = new ASPackageNameResolver();
        }
        
        return ASGenerationUtils.buildPackageMap(resolver, model);
    }
}
