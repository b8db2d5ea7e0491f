/*
 * Drives ActionScript generation for a whole model. generate first validates and resolves the
 * model, then builds the managed-service info and a package map that both sub-generators share. It
 * runs the value-object generator once per structured type and the wrapper generator once per
 * service, then merges their file maps into this task's own maps. The model must be set before
 * generate. The build context and template path are handed to freshly created sub-generators, so a
 * change affects only later generations.
 */
package fiber.gen.as;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.service.Service;
import fiber.core.api.type.StructuredType;
import fiber.core.impl.BuildContextImpl;
import fiber.gen.api.ModelGeneratorTask;
import fiber.gen.api.TemplateGenerator;
import fiber.gen.as.utils.ASGenerationUtils;
import fiber.gen.as.vo.ASValueObjectGenerator;
import fiber.gen.as.wrapper.ASGenServiceInfo;
import fiber.gen.as.wrapper.ASServiceWrapperGenerator;
import fiber.gen.as.wrapper.ServiceCollectionProvider;
import fiber.gen.util.GenerationUtils;
import fiber.tools.annotations.ClientSideValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates the ActionScript of a whole model: the value objects of every structured type
 * (ASValueObjectGenerator) and the wrapper of every service that ClientSideValidator reports,
 * the implicit services of managed types included (ASServiceWrapperGenerator).
 */
public class ASGenerator implements ModelGeneratorTask, TemplateGenerator {

    protected Model model;
    /**
     * Defaults to a new context, so generation works without setBuildContext; errors are counted
     * on it through pushErrorCount and popErrorCount.
     */
    protected BuildContext buildContext = new BuildContextImpl();
    protected String templatePath;
    protected String lastOutputPath;
    /**
     * Exposed only through getPackageNameResolver; it fixes the package of every definition and
     * implicit service in the package map.
     */
    protected ActionScriptPackageNameResolver packageNameResolver = new ASPackageNameResolver();
    /**
     * Both maps are final and refilled in place by each generate call, so references obtained from
     * the getters stay current.
     */
    protected final Map<String, Set<String>> generatedFilesMap = new HashMap<String, Set<String>>();
    protected final Map<String, Set<String>> potentiallyGeneratedFilesMap = new HashMap<String, Set<String>>();

    /**
     * Installs ClientSideValidator on the model, when missing, and resolves the model when it is
     * not resolved (installing a validator unresolves it).
     * @return true when no error was reported
     */
    public static boolean validateModel(Model model, BuildContext buildContext) {
        // This comes before the isResolved check, so a freshly registered validator is applied by
        // the resolve that follows; a model that already holds one keeps it.
        if (model.getAnnotationValidator(ClientSideValidator.ID) == null) {
            model.registerAnnotationValidator(new ClientSideValidator());
        }
        // Pushing and popping brackets the count, so only errors reported during resolution decide
        // the result; an already resolved model returns true here.
        buildContext.pushErrorCount();
        if (!model.isResolved()) {
            model.resolve(buildContext, false);
        }
        return buildContext.popErrorCount() == 0;
    }

    /**
     * Generates every class even after a failure; the result is false if any failed. The files
     * maps then hold this generation's files only.
     */
    public boolean generate(String path, Set<String> outputFileSet) {
        if (model == null) {
            throw new IllegalStateException("model is not set");
        }
        // The previous run's state is cleared first, so an early false return leaves empty maps
        // and a null last output path.
        lastOutputPath = null;
        generatedFilesMap.clear();
        potentiallyGeneratedFilesMap.clear();
        if (!validateModel(model, buildContext)) {
            return false;
        }
        // The same bracketing as in validateModel: any error while collecting managed-service info
        // stops generation before either sub-generator runs.
        buildContext.pushErrorCount();
        Map<String, ASGenServiceInfo> managedServicesInfo = ASGenerationUtils.buildManagingServiceInfo(model, buildContext);
        if (buildContext.popErrorCount() != 0) {
            return false;
        }
        ServiceCollectionProvider serviceProvider = ClientSideValidator.getInstanceForModel(model);
        Map<String, String> packageMap = ASGenerationUtils.buildPackageMap(packageNameResolver, model);
        // Implicit services get their package from the same resolver and are added to the shared
        // map, so generated classes can refer to them by name.
        for (Service service : serviceProvider.getImplicitServices()) {
            packageMap.put(service.getName(), packageNameResolver.getPackageName(model, service));
        }

        // result &= keeps generating after a failure while remembering it. With three types where
        // the second fails, all three are still attempted and false is returned.
        boolean result = true;
        ASValueObjectGenerator valueObjectGenerator = createValueObjectGenerator();
        valueObjectGenerator.setPackageMap(packageMap);
        for (StructuredType type : model.getStructuredTypes()) {
            valueObjectGenerator.setStructuredType(type);
            result &= valueObjectGenerator.generate(path);
        }
        ASServiceWrapperGenerator serviceGenerator = createServiceWrapperGenerator();
        serviceGenerator.setPackageMap(packageMap);
        serviceGenerator.setManagedServicesInfo(managedServicesInfo);
        for (Service service : serviceProvider.getAllServices()) {
            serviceGenerator.setService(service);
            // Null here, because the wrapper's files are reported through its generated files map
            // and flattened into outputFileSet once at the end.
            result &= serviceGenerator.generate(path, null);
        }

        // The maps are keyed by definition name; putAll lets a later map replace an earlier entry
        // under the same key.
        generatedFilesMap.putAll(valueObjectGenerator.getGeneratedFilesMap());
        generatedFilesMap.putAll(serviceGenerator.getGeneratedFilesMap());
        potentiallyGeneratedFilesMap.putAll(valueObjectGenerator.getPotentiallyGeneratedFilesMap());
        potentiallyGeneratedFilesMap.putAll(serviceGenerator.getPotentiallyGeneratedFilesMap());
        // Set even when some class failed, because the other classes were still written under
        // path.
        lastOutputPath = path;
        if (outputFileSet != null) {
            GenerationUtils.flattenOutputMapIntoSet(generatedFilesMap, outputFileSet);
        }
        return result;
    }

    /**
     * Each call builds a new generator from the current fields, so the generator never sees a
     * later change of build context, model or template path.
     */
    protected ASValueObjectGenerator createValueObjectGenerator() {
        ASValueObjectGenerator generator = new ASValueObjectGenerator();
        generator.setBuildContext(buildContext);
        generator.setModel(model);
        generator.setTemplatePath(templatePath);
        return generator;
    }

    protected ASServiceWrapperGenerator createServiceWrapperGenerator() {
        ASServiceWrapperGenerator generator = new ASServiceWrapperGenerator();
        generator.setBuildContext(buildContext);
        generator.setModel(model);
        generator.setTemplatePath(templatePath);
        return generator;
    }

    public ActionScriptPackageNameResolver getPackageNameResolver() {
        return packageNameResolver;
    }

    public void setBuildContext(BuildContext buildContext) {
        this.buildContext = buildContext;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public String[] getTemplateNames(boolean includeClassPackageInPath) {
        // Names come from fresh generators, value-object templates first and then wrapper
        // templates; names the two share are not removed.
        List<String> names = new ArrayList<String>(Arrays.asList(createValueObjectGenerator().getTemplateNames(includeClassPackageInPath)));
        names.addAll(Arrays.asList(createServiceWrapperGenerator().getTemplateNames(includeClassPackageInPath)));
        return names.toArray(new String[names.size()]);
    }

    public String getOutputPath() {
        // no output path is configured: generation writes where it is told
        return null;
    }

    public String getOutputPathForLastGeneration() {
        return lastOutputPath;
    }

    public Map<String, Set<String>> getGeneratedFilesMap() {
        return generatedFilesMap;
    }

    public Map<String, Set<String>> getPotentiallyGeneratedFilesMap() {
        return potentiallyGeneratedFilesMap;
    }
}
