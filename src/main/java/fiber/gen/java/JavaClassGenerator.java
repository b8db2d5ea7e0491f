package fiber.gen.java;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.util.StringUtils;
import fiber.gen.freemarker.FreemarkerEntityGenerator;
import fiber.gen.java.utils.JavaGenerationUtils;
import fiber.tools.annotations.ServerAnnotationValidator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Generates one Java source file for an entity through Freemarker templates, placing it under a
 * directory derived from the package map or the model name.
 */
public class JavaClassGenerator extends FreemarkerEntityGenerator
{
   protected Map<String, String> packageMap;
   protected String filename; // Typically just the base name (no path)
   protected boolean overwrite = true;
   protected JavaGenerationUtils javaGenerationUtils;

   public JavaClassGenerator()
   {
   }

   public JavaClassGenerator(Model model, Entity entity, Map<String, String> packageMap,
                             BuildContext buildContext)
   {
      // javaGenerationUtils must exist before setModel runs, because setModel hands it the type
      // helpers; with the no-arg constructor it stays null.
      super(buildContext);
      javaGenerationUtils = new JavaGenerationUtils();
      addContextVariable("util", javaGenerationUtils);

      setPackageMap(packageMap);

      if (model != null)
      {
         setModel(model);
      }
      if (entity != null)
      {
         setEntity(entity);
      }
   }

   @Override
   public void setModel(Model model)
   {
      super.setModel(model);

      JavaTypeHelper typeHelper = new JavaTypeHelper(model);
      addContextVariable("typeHelper", typeHelper);
      javaGenerationUtils.setTypeHelper(typeHelper);

      FullyQualifiedTypeHelper fqHelper = new FullyQualifiedTypeHelper(model);
      javaGenerationUtils.setFullyQualifiedTypeHelper(fqHelper);
      typeHelper = javaGenerationUtils.getTypeHelper(model);
      addContextVariable("typeHelper", typeHelper);

      JavaTermFormatter termFormatter = new JavaTermFormatter(typeHelper, model, buildContext);
      addContextVariable("termFormatter", termFormatter);
   }

   public Map<String, String> getPackageMap()
   {
      return packageMap;
   }

   public void setPackageMap(Map<String, String> packageMap)
   {
      // A null map becomes an empty one so that getPackagePath can always look up without a null
      // check.
      if (packageMap == null)
      {
         packageMap = new HashMap<>();
      }
      // The caller's map is kept by reference and shared with the templates, not copied.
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
      // The server validator is registered only when none is present, so repeated calls never add
      // a second one.
      if (model.getAnnotationValidator("SERVER_SIDE_ANNOTATION_VALIDATOR") == null)
      {
         model.registerAnnotationValidator(new ServerAnnotationValidator());
      }

      // The error count is scoped to this resolution, so only errors raised while resolving make
      // validation fail; an already resolved model passes.
      buildContext.pushErrorCount();
      if (!model.isResolved())
      {
         model.resolve(buildContext, false);
      }
      return buildContext.popErrorCount() == 0;
   }

   /**
    * Generates the Java class for the entity.
    * 
    * @param path is the output path
    * 
    * @return true if no errors occurred
    */
   public boolean generate(String path)
   {
      validateEntity();
      if (!validateModel())
      {
         return false;
      }

      try
      {
         // Path is "base path/package"
         String packagePrefix = getPackagePath();
         // For example, base "out" with the entity mapped to "org.example.model" gives
         // "out/org/example/model".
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
         // Cleared first so that a skipped or failed run never reports a path from an earlier run.
         lastGeneratedFilePath = null;
         // Recorded before the overwrite check, so it is set even when an existing file is kept;
         // it is relative to the base path.
         potentialGeneratedFilePath = packagePrefix + "/" + filename;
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
               // Without overwrite, an existing file returned early above, so any file here was
               // created by this run and holds only partial output. Its writer is closed first.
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
            lastGeneratedFilePath = potentialGeneratedFilePath;
         }
         finally
         {
            // Closed on success, on failure and on exceptions; a close error is also reported
            // through the catch below.
            baseWriter.close();
         }
      }
      catch (IOException e)
      {
         buildContext
               .error(
                     "An I/O exception occurred during Java class generation for entity \"{0}\".  Error: \"{1}\"",
                     entity.getName(), e.toString());
         return false;
      }
      return true;
   }

   /**
    * Returns the Java package name (as a path name with '/' separators) for the generated
    * class
    * 
    * @return the package path, or the model name if no package is mapped for the entity
    */
   protected String getPackagePath()
   {
      String entitySpecificPackage = packageMap.get(entity.getName());
      String packagePrefix;
      if (entitySpecificPackage != null)
      {
         packagePrefix = StringUtils.replaceChars(entitySpecificPackage, '.', '/');
      }
      else
      {
         // The model name is used unchanged, with no '.' to '/' conversion.
         packagePrefix = model.getName();
      }
      return packagePrefix;
   }

}
