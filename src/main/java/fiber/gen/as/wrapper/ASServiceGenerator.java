/*
 * Generates one ActionScript service source file by feeding a Freemarker-based superclass with
 * template context variables derived from the model, the service and a package map. The setters
 * for model, service, package map and managed-service info each push their derived values into the
 * template context. setupHelpers builds the type helper and term formatter only once both model
 * and package map are present, so those two setters may be called in either order.
 * generate(String) first validates and resolves the model and fills in managed-service info and a
 * package map if none were supplied. It then writes the file named by setFilename into the
 * service's package directory under the given path.
 */
package fiber.gen.as.wrapper;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.type.StructuredType;
import fiber.core.util.StringUtils;
import fiber.gen.as.ASTermFormatter;
import fiber.gen.as.ASTypeHelper;
import fiber.gen.as.utils.ASGenerationUtils;
import fiber.gen.freemarker.FreemarkerServiceGenerator;
import fiber.tools.annotations.ClientSideValidator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Generates an ActionScript service class.
 */
public class ASServiceGenerator extends FreemarkerServiceGenerator
{
  public static final String AdobePatentID_B1086 = "AdobePatentID=\"B1086\"";
  
  protected Map<String, String> packageMap;
  
  protected String filename;
  /**
   * When false, an existing output file is left untouched and generate returns true without
   * writing.
   */
  protected boolean overwrite = true;
  
  protected ASGenerationUtils asGenerationUtils;
  
  /**
   * Keyed by service name; when still null at validation time it is built from the whole model.
   */
  protected Map<String, ASGenServiceInfo> managingServiceInfo;
  
  public ASServiceGenerator(Model model, Service service, Map<String, String> packageMap, BuildContext buildContext)
  {
    super(buildContext);
    
    if (model != null)
    {
      setModel(model);
    }
    if (service != null)
    {
      setService(service);
    }
    setPackageMap(packageMap);
    
    asGenerationUtils = new ASGenerationUtils();
    // Registered once here, so templates can always reach the utility methods whatever setters run
    // later.
    addContextVariable("util", asGenerationUtils);
  }

  @Override
  public void setModel(Model model)
  {
    super.setModel(model);
    // Rebuilds the type helper and term formatter against the new model; does nothing until a
    // package map is also set.
    setupHelpers();
  }

  @Override
  public void setService(Service service)
  {
    super.setService(service);
    addContextVariable("serviceType", ASGenerationUtils.getServiceType(service));
    // Recomputed per service so the serializer variable names in the template match this service's
    // filters.
    addContextVariable("serializerMap", buildSerializerMap(service));
  }

  public void setManagedServicesInfo(Map<String, ASGenServiceInfo> managedServicesInfo)
  {
    managingServiceInfo = managedServicesInfo;
    // With no service set yet, nothing is added to the context, and a later setService does not
    // reapply these values.
    if (managingServiceInfo != null && service != null)
    {
      ASGenServiceInfo serviceInfo = managingServiceInfo.get(service.getName());
      if (serviceInfo != null)
      {
        addContextVariable("managedEntities", serviceInfo.getManagedEntities());
        addContextVariable("functionMap", serviceInfo.getFunctionInfoMap());
      }
    }
  }

  public void setPackageMap(Map<String, String> packageMap)
  {
    this.packageMap = packageMap;
    addContextVariable("packageMap", packageMap);
    setupHelpers();
  }
  public Map<String, String> getPackageMap()
  {
    return packageMap;
  }

  public void setFilename(String filename)
  {
    this.filename = filename;
  }
  public void setOverwrite(boolean overwrite)
  {
    this.overwrite = overwrite;
  }

  /**
   * Returns a serializers map used to initialize serializers during codegeneration.
   * The map takes all possible serialization policies used by this service and its member functions, and maps them to unique serializer variables.
   * @param service The service.
   * @return The map.
   */
  private static Map<String, String> buildSerializerMap(Service service) {
      // Each distinct filter gets one variable, numbered in encounter order. For example, a
      // service filter "A" and functions with "B", "A", "C" give A to serializer0, B to
      // serializer1 and C to serializer2; the repeated "A" is skipped.
      int serialVarCount = 0;
      HashMap<String, String> serializerMap = new HashMap<String, String>();
      String serialFilter = service.getAnnotationItem("ActionScriptGeneration", "SerializationFilter");
      if (serialFilter != null) {
          serializerMap.put(serialFilter, "serializer" + serialVarCount++);
      }
      for (Function function : service.getFunctions()) {
          serialFilter = function.getAnnotationItem("ActionScriptGeneration", "SerializationFilter");
          if (serialFilter != null && serializerMap.get(serialFilter) == null) {
              serializerMap.put(serialFilter, "serializer" + serialVarCount++);
          }
      }
      return serializerMap;
  }

  /**
   * Validates the model in which the service exists.
   * @return <code>true</code> if the model validates; <code>false</code> if it doesn't.
   */
  protected boolean validateModel()
  {
    // Registering only when absent keeps repeated validations from adding the validator twice.
    if (model.getAnnotationValidator("fiber.tools.annotations.ClientSideValidator") == null)
    {
      model.registerAnnotationValidator(new ClientSideValidator());
    }
    
    // The push/pop pair brackets resolution and info building; the method reports success only
    // when popErrorCount returns zero.
    buildContext.pushErrorCount();

    if (!model.isResolved())
    {
      // Resolution runs at most once per model; a resolved model is reused as is.
      model.resolve(buildContext, false);
    }
    
    if (managingServiceInfo == null)
    {
      setManagedServicesInfo(ASGenerationUtils.buildManagingServiceInfo(model, buildContext));
    }
    
    return buildContext.popErrorCount() == 0;
  }
  
  protected String getPackagePrefix(Map<String, String> packageMap)
  {
    String packageName = packageMap.get(service.getName());
    // A package such as "a.b.c" becomes the relative directory "a/b/c".
    return StringUtils.replaceChars(packageName, '.', '/');
  }

  public boolean generate(String path)
  {
    if (!validateModel())
    {
      return false;
    }
    
    if (packageMap == null)
    {
      setPackageMap(ASGenerationUtils.buildPackageMap(model, "ActionScriptGeneration"));
    }
    
    try
    {
      String packagePrefix = getPackagePrefix(packageMap);
      path += "/" + packagePrefix;

      File outputPath = new File(path);
      if (!outputPath.exists() && !outputPath.mkdirs())
      {
        // A failed mkdirs only warns; the FileWriter below then fails with an IOException, which
        // is reported as an error.
        buildContext.warn("Unable to create directory {0}", outputPath.getPath());
      }
      
      File classfile = new File(path, filename);
      // Cleared first so a skipped or failed run leaves it null, while the relative path it would
      // have had is still recorded.
      lastGeneratedFilePath = null;
      potentialGeneratedFilePath = packagePrefix + "/" + filename;
      
      // Writes when overwriting is on or the file is new; otherwise the existing file is kept and
      // the run still counts as success.
      if (overwrite || !classfile.exists())
      {
        Writer baseWriter = new FileWriter(classfile);
        try
        {
          if (!generate(baseWriter))
          {
            // Reached only when the file did not exist before this call, so only a file created
            // here is deleted, after its writer is closed.
            baseWriter.close();
            if (!overwrite && classfile.exists())
            {
              if (!classfile.delete())
              {
                buildContext.warn("Unable to delete failed file {0}", classfile.getPath());
              }
            }
            return false;
          }
        }
        finally
        {
          // Also closes the writer when generate(Writer) throws, before the IOException handler
          // reports it.
          baseWriter.close();
        }
        
        // Set only after the template output was written and the writer closed.
        lastGeneratedFilePath = potentialGeneratedFilePath;
      }
    }
    catch (IOException e)
    {
      buildContext.error("An I/O exception occurred during value object generation for entity \"{0}\".  Error: \"{1}\"", service.getName(), e.toString());
      return false;
    }
    
    return true;
  }
  
  protected void setupHelpers()
  {
    if (model != null && packageMap != null)
    {
      ASTypeHelper typeHelper = getTypeHelper(model, buildContext, packageMap, null);
      addContextVariable("typeHelper", typeHelper);
      addContextVariable("termFormatter", new ASTermFormatter(typeHelper, model, buildContext));
    }
  }
  
  /**
   * Overridable factory; this class always passes a null context type, since the helper serves the
   * whole service rather than one structured type.
   */
  protected ASTypeHelper getTypeHelper(Model model, BuildContext buildContext, Map<String, String> packageMap, StructuredType contextType)
  {
    return new ASServiceGenTypeHelper(model, buildContext, packageMap, contextType);
  }
  
}
