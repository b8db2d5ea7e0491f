/*
 * generate wires the model, build context and template path into two long-lived sub-generators. It
 * then runs the bean generator over each entity and the service generator over each service, in
 * the model's order. Each sub-generator keeps its own file maps by name; the getters here merge
 * them into new maps on every call, and the output set is filled from that merge once everything
 * has succeeded.
 */
package fiber.gen.java;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.service.Service;
import fiber.core.impl.BuildContextImpl;
import fiber.gen.api.ModelGeneratorTask;
import fiber.gen.api.TemplateGenerator;
import fiber.gen.java.bean.JavaBeanGenerator;
import fiber.gen.java.service.JavaServiceGenerator;
import fiber.gen.util.GenerationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates the Java sources of a whole model: the bean class of every entity (JavaBeanGenerator)
 * and the two classes of every service (JavaServiceGenerator), stopping at the first failure.
 */
public class JavaGenerator implements ModelGeneratorTask, TemplateGenerator
{
   protected Model model;
   protected BuildContext buildContext = new BuildContextImpl();
   protected String templatePath;
   protected String lastOutputPath;
   /**
    * Both are reused for every entity or service and every call of generate; only the current
    * entity or service is switched between runs.
    */
   protected final JavaBeanGenerator beanGenerator = new JavaBeanGenerator();
   protected final JavaServiceGenerator serviceGenerator = new JavaServiceGenerator();

   /**
    * When outputFileSet is given, it receives every file written.
    */
   public boolean generate(String path, Set<String> outputFileSet)
   {
      if (model == null)
      {
         throw new IllegalStateException("model not set");
      }
      // Cleared first, so after a failure getOutputPathForLastGeneration returns null.
      lastOutputPath = null;
      // Set on every call, so changes made through the setters since the last run reach the
      // sub-generators.
      beanGenerator.setModel(model);
      beanGenerator.setBuildContext(buildContext);
      beanGenerator.setTemplatePath(templatePath);
      serviceGenerator.setModel(model);
      serviceGenerator.setBuildContext(buildContext);
      serviceGenerator.setTemplatePath(templatePath);
      for (Entity entity : model.getEntities())
      {
         beanGenerator.setEntity(entity);
         // No output set is passed here; files are collected once from the merged maps at the end.
         if (!beanGenerator.generate(path, null))
         {
            // A failed entity ends the run before any service is generated.
            return false;
         }
      }
      for (Service service : model.getServices())
      {
         serviceGenerator.setService(service);
         if (!serviceGenerator.generate(path))
         {
            return false;
         }
      }
      lastOutputPath = path;
      if (outputFileSet != null)
      {
         GenerationUtils.flattenOutputMapIntoSet(getGeneratedFilesMap(), outputFileSet);
      }
      return true;
   }

   public void setSpringIntegration(boolean springIntegration)
   {
      // Only the service generator receives this flag.
      serviceGenerator.setSpringIntegration(springIntegration);
   }

   public void setBuildContext(BuildContext buildContext)
   {
      this.buildContext = buildContext;
   }

   public void setModel(Model model)
   {
      this.model = model;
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
      // Bean template names come first, then the service ones, each prefixed as its sub-generator
      // does it.
      List<String> names = new ArrayList<String>(List.of(beanGenerator.getTemplateNames(includeClassPackageInPath)));
      names.addAll(List.of(serviceGenerator.getTemplateNames(includeClassPackageInPath)));
      return names.toArray(new String[names.size()]);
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

   /**
    * @return the files of the entities and services generated so far, by definition name
    */
   public Map<String, Set<String>> getGeneratedFilesMap()
   {
      return merge(beanGenerator.getGeneratedFilesMap(), serviceGenerator.getGeneratedFilesMap());
   }

   public Map<String, Set<String>> getPotentiallyGeneratedFilesMap()
   {
      return merge(beanGenerator.getPotentiallyGeneratedFilesMap(), serviceGenerator.getPotentiallyGeneratedFilesMap());
   }

   /**
    * Builds new maps and sets, so changing the result never alters the sub-generators' maps. A
    * name present in both, for example A with {x} from beans and {y} from services, maps to {x,
    * y}.
    */
   private static Map<String, Set<String>> merge(Map<String, Set<String>> first, Map<String, Set<String>> second)
   {
      Map<String, Set<String>> result = new HashMap<String, Set<String>>();
      for (Map<String, Set<String>> map : List.of(first, second))
      {
         for (Map.Entry<String, Set<String>> entry : map.entrySet())
         {
            result.computeIfAbsent(entry.getKey(), name -> new HashSet<String>()).addAll(entry.getValue());
         }
      }
      return result;
   }
}
