/*
 * Holds the shared state for generating code for one structured type of a model: model, type,
 * build context, template and output paths, package map, template context variables and maps of
 * generated file names. The model must be set before the type, because setStructuredType and the
 * two-argument constructor reject a type unless the model already holds an equal type under that
 * name. The base generate(path, set) throws IllegalStateException when model or type is missing
 * and fills in a package map from the model if none was set. The generated-file maps are created
 * lazily on first access.
 */
package fiber.gen.common;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.type.StructuredType;
import fiber.core.impl.BuildContextImpl;
import fiber.gen.api.StructuredTypeGeneratorTask;
import fiber.gen.api.TemplateGenerator;
import fiber.gen.as.utils.ASGenerationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractStructuredTypeGeneratorTask implements StructuredTypeGeneratorTask, TemplateGenerator
{
  protected Model model;
  protected StructuredType type;
  protected BuildContext buildContext;
  protected String templatePath;
  protected String outputPath;
  protected String lastOutputPath;
  protected Map<String, String> packageMap;
  
  protected Map<String, Object> contextVariables;
  
  protected Map<String, Set<String>> potentiallyGeneratedFilesMap;
  protected Map<String, Set<String>> generatedFilesMap;
  
  protected boolean generateInterfaces = false;
  
  public AbstractStructuredTypeGeneratorTask()
  {
    // A default build context lets a task report errors even if setBuildContext is never called.
    buildContext = new BuildContextImpl();
    contextVariables = new HashMap<String, Object>();
  }
  
  public AbstractStructuredTypeGeneratorTask(Model model, StructuredType type)
  {
    this();
    
    this.model = model;
    // A null type is accepted here and can be supplied later through setStructuredType.
    if (type != null)
    {
      setStructuredType(type);
    }
  }
  
  public boolean generate(String path, Set<String> outputFileSet)
  {
    if (model == null)
    {
      throw new IllegalStateException("model is not set");
    }
      
    if (type == null)
    {
      throw new IllegalStateException("type is not set");
    }
    
    // Built once from the model; a map given through setPackageMap is kept as is.
    if (packageMap == null)
    {
      packageMap = ASGenerationUtils.buildPackageMap(model);
    }
    
    return false;
  }

  public boolean generate(String path)
  {
    // Passes a null output file set.
    return generate(path, null);
  }

  public BuildContext getBuildContext()
  {
    return buildContext;
  }

  public void setBuildContext(BuildContext buildContext)
  {
    this.buildContext = buildContext;
  }

  public void setModel(Model model)
  {
    this.model = model;
  }
  public void setStructuredType(StructuredType type)
  {
    if (model == null || type == null)
    {
      // When both are missing, the message names the model.
      throw new IllegalStateException((model == null ? "model" : "type") + " must be set");
    }
    
    // Name lookup plus equals ties the type to this model; a same-named type from another model
    // fails with IllegalArgumentException.
    StructuredType modelType = model.getStructuredType(type.getName());
    if (modelType == null || !modelType.equals(type))
    {
      throw new IllegalArgumentException("model does not contain type");
    }
    
    this.type = type;
  }
  
  public Map<String, String> getPackageMap()
  {
    return packageMap;
  }

  public void setPackageMap(Map<String, String> packageMap)
  {
    this.packageMap = packageMap;
  }

  public void setTemplatePath(String templatedir)
  {
    templatePath = templatedir;
  }
  /**
   * Returns the template path for Freemarker templates.
   * @return The path of the template directory.
   */
  public String getTemplatePath()
  {
    return templatePath;
  }
  public void setOutputPath(String path)
  {
    outputPath = path;
  }
  public String getOutputPath()
  {
    return outputPath;
  }
  
  public Map<String, Set<String>> getGeneratedFilesMap()
  {
    // Lazily created; every call returns the same mutable map, so callers' additions are kept.
    if (generatedFilesMap == null)
    {
      generatedFilesMap = new HashMap<String, Set<String>>();
    }
    return generatedFilesMap;
  }
  
  public Map<String, Set<String>> getPotentiallyGeneratedFilesMap()
  {
    if (potentiallyGeneratedFilesMap == null)
    {
      potentiallyGeneratedFilesMap = new HashMap<String, Set<String>>();
    }
    return potentiallyGeneratedFilesMap;
  }
  public String getOutputPathForLastGeneration()
  {
    return lastOutputPath;
  }

  public void setGenerateInterfaces(boolean generateInterfaces)
  {
    this.generateInterfaces = generateInterfaces;
  }

  public void addContextVariable(String name, Object value)
  {
    // A second value under the same name replaces the first.
    contextVariables.put(name, value);
  }
}
