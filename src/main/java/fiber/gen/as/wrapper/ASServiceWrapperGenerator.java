/*
 * Each generate call renders one service. It builds the package map lazily, then hands both files
 * to a fresh ASServiceGenerator configured with template, filename, overwrite flag and the shared
 * managed-service info, and copies the paths it reports into two maps keyed by service name. The
 * maps and the package map stay in the instance across calls, so generating several services with
 * one wrapper generator accumulates their files. setModel and setService must come before
 * generate; the build context defaults to a new BuildContextImpl.
 */
package fiber.gen.as.wrapper;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.service.Service;
import fiber.core.impl.BuildContextImpl;
import fiber.gen.api.ServiceGeneratorTask;
import fiber.gen.api.TemplateGenerator;
import fiber.gen.as.utils.ASGenerationUtils;
import fiber.gen.util.GenerationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Generates the ActionScript wrapper of a service: the super class _Super_S.as, regenerated each
 * time, and the class S.as extending it, written only when it does not exist. The files are
 * recorded by service name.
 */
public class ASServiceWrapperGenerator implements ServiceGeneratorTask, TemplateGenerator
{
  /**
   * The names the generated wrapper declares itself, which a service function must not take.
   */
  public enum Keyword
  {
    /**
     * toString yields serviceControl, the name as it appears in the generated ActionScript, not
     * the constant's name.
     */
    SERVICE_CONTROL("serviceControl");

    private final String name;

    Keyword(String name)
    {
      this.name = name;
    }

    @Override
    public String toString()
    {
      return name;
    }
  }

  protected Model model;
  protected Service service;
  protected BuildContext buildContext = new BuildContextImpl();
  protected String templatePath;
  protected String lastOutputPath;
  /**
   * Package by definition name. Once built from the model it is kept, and a later setModel does
   * not rebuild it.
   */
  protected Map<String, String> packageMap;
  protected Map<String, ASGenServiceInfo> managedServicesInfo;
  protected static final String SUPER_TEMPLATE = "ServiceSuper.ftl";
  protected static final String CHILD_TEMPLATE = "Service.ftl";
  /**
   * Each service name maps to the files actually written for it; potentiallyGeneratedFilesMap
   * holds the path each class generator reports as its potential output.
   */
  protected final Map<String, Set<String>> generatedFilesMap = new HashMap<String, Set<String>>();
  protected final Map<String, Set<String>> potentiallyGeneratedFilesMap = new HashMap<String, Set<String>>();

  /**
   * Stops after the super class when it fails. The package map is built from the model when none
   * was set.
   */
  public boolean generate(String path, Set<String> outputFileSet)
  {
    if (model == null || service == null)
    {
      // The message names the first missing value: with both unset it reports the model.
      throw new IllegalStateException((model == null ? "model" : "service") + " is not set");
    }
    if (packageMap == null)
    {
      packageMap = ASGenerationUtils.buildPackageMap(model);
    }
    // Cleared first, so a failed run leaves no output path from an earlier success.
    lastOutputPath = null;
    Set<String> potentialFiles = GenerationUtils.getFileSetForKeyName(potentiallyGeneratedFilesMap, service);
    Set<String> files = GenerationUtils.getFileSetForKeyName(generatedFilesMap, service);
    // The super file is passed overwrite true and is always rewritten; the child gets false and is
    // only written when absent.
    if (!generateClass(path, SUPER_TEMPLATE, "_Super_" + service.getName() + ".as", true, potentialFiles, files)
        || !generateClass(path, CHILD_TEMPLATE, service.getName() + ".as", false, potentialFiles, files))
    {
      return false;
    }
    lastOutputPath = path;
    if (outputFileSet != null)
    {
      GenerationUtils.flattenOutputMapIntoSet(generatedFilesMap, outputFileSet);
    }
    return true;
  }

  private boolean generateClass(String path, String templateName, String filename, boolean overwrite, Set<String> potentialFiles, Set<String> files)
  {
    // A new generator per file, so no filename or overwrite flag carries over from the super class
    // to the child.
    ASServiceGenerator generator = new ASServiceGenerator(model, service, packageMap, buildContext);
    generator.setTemplatePath(templatePath);
    generator.setTemplateName(templateName);
    generator.setFilename(filename);
    generator.setOverwrite(overwrite);
    generator.setManagedServicesInfo(managedServicesInfo);
    if (!generator.generate(path))
    {
      return false;
    }
    // Recorded only after success: a failed class adds nothing to either set.
    potentialFiles.add(generator.getPotentialGeneratedFilePath());
    // Null when the class generator wrote no file; the potential path above is recorded
    // regardless.
    if (generator.getLastGeneratedFilePath() != null)
    {
      files.add(generator.getLastGeneratedFilePath());
    }
    return true;
  }

  public void setBuildContext(BuildContext buildContext)
  {
    this.buildContext = buildContext;
  }

  public void setModel(Model model)
  {
    this.model = model;
  }

  public void setService(Service service)
  {
    this.service = service;
  }

  public void setPackageMap(Map<String, String> packageMap)
  {
    this.packageMap = packageMap;
  }

  /**
   * Hands the managing service information, built once for the model, to the class generators;
   * without it each builds its own.
   */
  public void setManagedServicesInfo(Map<String, ASGenServiceInfo> managedServicesInfo)
  {
    this.managedServicesInfo = managedServicesInfo;
  }

  public void setTemplatePath(String templatePath)
  {
    this.templatePath = templatePath;
  }

  public String getTemplatePath()
  {
    return templatePath;
  }

  public String[] getTemplateNames(boolean includeClassPackageInPath)
  {
    // The templates sit in ASServiceGenerator's package, giving
    // fiber/gen/as/wrapper/ServiceSuper.ftl and fiber/gen/as/wrapper/Service.ftl.
    String prefix = includeClassPackageInPath ? ASServiceGenerator.class.getPackage().getName().replace('.', '/') + "/" : "";
    return new String[] { prefix + SUPER_TEMPLATE, prefix + CHILD_TEMPLATE };
  }

  public String getOutputPath()
  {
    // no output path is configured: generation writes where it is told
    return null;
  }

  public String getOutputPathForLastGeneration()
  {
    return lastOutputPath;
  }

  public Map<String, Set<String>> getGeneratedFilesMap()
  {
    return generatedFilesMap;
  }

  public Map<String, Set<String>> getPotentiallyGeneratedFilesMap()
  {
    return potentiallyGeneratedFilesMap;
  }
}
