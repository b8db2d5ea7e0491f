package fiber.gen.java;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.service.Service;
import fiber.core.util.StringUtils;
import fiber.gen.freemarker.FreemarkerServiceGenerator;
import fiber.gen.java.utils.JavaServiceGenerationUtils;
import fiber.tools.annotations.ServerAnnotationValidator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Java service class generator.
*/
public class JavaServiceClassGenerator extends FreemarkerServiceGenerator
{
   protected Map<String, String> packageMap;
   protected String filename; // Typically just the base name (no path)
   protected boolean overwrite = true;
   protected JavaServiceGenerationUtils javaGenerationUtils;

   public JavaServiceClassGenerator()
   {
   }

   public JavaServiceClassGenerator(Model model, Service service, Map<String, String> packageMap,
                             BuildContext buildContext)
   {
      // The utils object is created before setModel, which passes it the type helper.
      super(buildContext);
      javaGenerationUtils = new JavaServiceGenerationUtils();
      addContextVariable("util", javaGenerationUtils);

      setPackageMap(packageMap);

      if (model != null)
      {
         setModel(model);
      }
      if (service != null)
      {
         setService(service);
      }
   }

   @Override
   public void setModel(Model model)
   {
      super.setModel(model);
      JavaTypeHelper typeHelper = new JavaTypeHelper(model);
      addContextVariable("typeHelper", typeHelper);
      javaGenerationUtils.setTypeHelper(typeHelper);
      
      JavaTermFormatter termFormatter = new JavaTermFormatter(typeHelper, model, buildContext);
      addContextVariable("termFormatter", termFormatter);
   }

   public Map<String, String> getPackageMap()
   {
      return packageMap;
   }

   public void setPackageMap(Map<String, String> packageMap)
   {
      // A null map is turned into an empty one, so service lookups never hit null.
      if (packageMap == null)
      {
         packageMap = new HashMap<>();
      }
      this.packageMap = packageMap;
      addContextVariable("packageMap", packageMap);
   }

   public void setFilename(String filename)
   {
      this.filename = filename;
   }

   public void setOverwrite(boolean overwrite)
   {
      this.overwrite = overwrite;
   }

   protected boolean validateModel()
   {
      // Adds the server validator only when none is registered yet.
      if (model.getAnnotationValidator("SERVER_SIDE_ANNOTATION_VALIDATOR") == null)
      {
         model.registerAnnotationValidator(new ServerAnnotationValidator());
      }

      // Only errors raised during this resolution count; an already resolved model always passes.
      buildContext.pushErrorCount();
      if (!model.isResolved())
      {
         model.resolve(buildContext, false);
      }
      return buildContext.popErrorCount() == 0;
   }

   /**
    * Generates the Java class for the service.
    * 
    * @param path is the output path
    * 
    * @return true if no errors occurred
    */
   public boolean generate(String path)
   {
      validateService();
      if (!validateModel())
      {
         return false;
      }

      try
      {
         // Path is "base path/package"
         String packagePrefix = getPackagePath();
         // For example, base "out" with the service mapped to "org.example.api" gives
         // "out/org/example/api".
         path = path + '/' + packagePrefix;
         File outputPath = new File(path);

         if (!outputPath.exists())
         {
            if (!outputPath.mkdirs())
            {
               buildContext.warn("Unable to create directory {0}", outputPath.getPath());
               // We'll still continue and will fail when trying to
               // create the file (if path doesn't exist)
            }
         }
         File classfile = new File(path, filename);
         // Reset so that a skipped or failed run leaves no stale path behind.
         lastGeneratedFilePath = null;
         if (!overwrite)
         {
            if (classfile.exists())
            {
               // If we're not overwriting existing files, just return true if it already exists
               return true;
            }
         }
         Writer baseWriter = new FileWriter(classfile);
         try
         {
            boolean success = generate(baseWriter);
            if (!success)
            {
               // With overwrite off, the file did not exist before this run, so deleting it
               // removes only the partial output just written. Its writer is closed first.
               baseWriter.close();
               if (!overwrite && classfile.exists())
               {
                  // Try to delete this file if it is a failed generation and we aren't
                  // overwriting existing version
                  if (!classfile.delete())
                  {
                     buildContext.warn("Unable to delete failed file {0}", classfile.getPath());
                  }
               }
               return false;
            }
            // Set only after successful generation, relative to the base path.
            lastGeneratedFilePath = packagePrefix + "/" + filename;
         }
         finally
         {
            // Runs on every path out of the block; an exception from close lands in the catch
            // below.
            baseWriter.close();
         }
      }
      catch (IOException e)
      {
         buildContext
               .error(
                     "An I/O exception occurred during Java class generation for service \"{0}\".  Error: \"{1}\"",
                     service.getName(), e.toString());
         return false;
      }
      return true;
   }

   /**
    * Returns the Java package name (as a path name with '/' separators) for the generated
    * class
    * 
    * @return the package path, or the model name if no package is mapped for the service
    */
   protected String getPackagePath()
   {
      String serviceSpecificPackage = packageMap.get(service.getName());
      String packagePrefix;
      if (serviceSpecificPackage != null)
      {
         packagePrefix = StringUtils.replaceChars(serviceSpecificPackage, '.', '/');
      }
      else
      {
         packagePrefix = model.getName();
      }
      return packagePrefix;
   }

}
