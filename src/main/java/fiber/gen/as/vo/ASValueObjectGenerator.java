/*
 * For each structured type, generate first runs the inherited task and uses a configured output
 * path in place of the given one. It then checks the model and writes the two classes in order
 * through generateClass, which builds a fresh FreeMarker generator per file with the type,
 * helpers, package map and extra context variables. Every file name goes into the potential set
 * before any existence check, and only files actually written go into the generated set, so a kept
 * T.as is potential but not generated. lastOutputPath stays null unless both classes succeed.
 */
package fiber.gen.as.vo;

import fiber.core.util.StringUtils;
import fiber.gen.as.ASGenerator;
import fiber.gen.as.ASTermFormatter;
import fiber.gen.as.ASTypeHelper;
import fiber.gen.as.utils.ASGenerationUtils;
import fiber.gen.common.AbstractStructuredTypeGeneratorTask;
import fiber.gen.freemarker.FreemarkerModelGenerator;
import fiber.gen.util.GenerationUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

/**
 * Generates the ActionScript value object of an entity, value type or view: the super class
 * _Super_T.as with a property per data, id and source property and a getter computing each derived
 * property, regenerated each time, and the class T.as extending it with its [RemoteClass], written
 * only when it does not exist. The files are recorded by type name.
 */
public class ASValueObjectGenerator extends AbstractStructuredTypeGeneratorTask
{
  /**
   * Template names resolve against the template path, or against this class's package when there
   * is none; setTemplateNames replaces both.
   */
  protected String superTemplateName = "ValueObjectSuper.ftl";
  protected String childTemplateName = "ValueObject.ftl";

  /**
   * Stops after the super class when it fails.
   */
  @Override
  public boolean generate(String path, Set<String> outputFileSet)
  {
    super.generate(path, outputFileSet);
    if (outputPath != null)
    {
      path = outputPath;
    }
    lastOutputPath = null;
    if (!ASGenerator.validateModel(model, buildContext))
    {
      return false;
    }
    String packageName = packageMap.get(type.getName());
    // The package becomes a directory prefix: a.b gives a/b/, so type Order goes to
    // a/b/_Super_Order.as and a/b/Order.as. An empty or absent package gives no prefix, and the
    // files sit directly under path.
    String prefix = StringUtils.isEmpty(packageName) ? "" : StringUtils.replaceChars(packageName, '.', '/') + "/";
    Set<String> potentialFiles = GenerationUtils.getFileSetForKeyName(getPotentiallyGeneratedFilesMap(), type);
    Set<String> files = GenerationUtils.getFileSetForKeyName(getGeneratedFilesMap(), type);
    if (!generateClass(path, superTemplateName, prefix + "_Super_" + type.getName() + ".as", true, potentialFiles, files)
        || !generateClass(path, childTemplateName, prefix + type.getName() + ".as", false, potentialFiles, files))
    {
      return false;
    }
    // Set only after both classes succeed, so a failed run reports no output path.
    lastOutputPath = path;
    if (outputFileSet != null)
    {
      // Flattens the files of every type this generator has recorded, not only the current type's.
      GenerationUtils.flattenOutputMapIntoSet(getGeneratedFilesMap(), outputFileSet);
    }
    return true;
  }

  /**
   * Runs a template of this package over the type into path/relativeName, unless the file exists
   * and is not to be overwritten.
   */
  private boolean generateClass(String path, String templateName, String relativeName, boolean overwrite, Set<String> potentialFiles, Set<String> files)
  {
    // Recorded before the existence check, so a kept T.as still counts as a potential output.
    potentialFiles.add(relativeName);
    File file = new File(path, relativeName);
    if (!overwrite && file.exists())
    {
      return true;
    }
    // an anonymous subclass, so that templates load relative to this package
    FreemarkerModelGenerator generator = new FreemarkerModelGenerator(buildContext) { };
    generator.setModel(model);
    generator.setTemplatePath(templatePath);
    generator.setTemplateName(templateName);
    // The same helper goes to the template and to the term formatter, so both share one view of
    // the type and the package map.
    ASTypeHelper typeHelper = new ASTypeHelper(model, buildContext, packageMap, type);
    generator.addContextVariable("type", type);
    generator.addContextVariable("util", new ASGenerationUtils());
    generator.addContextVariable("typeHelper", typeHelper);
    generator.addContextVariable("termFormatter", new ASTermFormatter(typeHelper, model, buildContext));
    generator.addContextVariable("packageMap", packageMap);
    for (Map.Entry<String, Object> variable : contextVariables.entrySet())
    {
      generator.addContextVariable(variable.getKey(), variable.getValue());
    }
    // Package directories such as a/b may not exist yet; without this, FileWriter fails with an
    // IOException.
    file.getParentFile().mkdirs();
    boolean generated;
    // try-with-resources closes the writer before the failure handling below, so the delete runs
    // on a closed file.
    try (Writer writer = new FileWriter(file))
    {
      generated = generator.generate(writer);
    }
    catch (IOException e)
    {
      buildContext.error("An I/O exception occurred during value object generation for type \"{0}\".  Error: \"{1}\"", type.getName(), e.toString());
      generated = false;
    }
    if (!generated)
    {
      // a class written only when absent must not be kept half written
      if (!overwrite)
      {
        file.delete();
      }
      return false;
    }
    // Only a file that rendered fully is listed as generated.
    files.add(relativeName);
    return true;
  }

  /**
   * Gravity generation gives the classes templates of its own.
   */
  public void setTemplateNames(String superTemplateName, String childTemplateName)
  {
    this.superTemplateName = superTemplateName;
    this.childTemplateName = childTemplateName;
  }

  public String[] getTemplateNames(boolean includeClassPackageInPath)
  {
    // With the package included, the default names become fiber/gen/as/vo/ValueObjectSuper.ftl and
    // fiber/gen/as/vo/ValueObject.ftl.
    String prefix = includeClassPackageInPath ? ASValueObjectGenerator.class.getPackage().getName().replace('.', '/') + "/" : "";
    return new String[] { prefix + superTemplateName, prefix + childTemplateName };
  }
}
