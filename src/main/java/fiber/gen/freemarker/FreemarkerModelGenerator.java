/*
 * Renders a Model through a FreeMarker template into a Writer. The template comes either from a
 * named file under a directory path, from the classpath next to this class, or from an inline
 * string registered under the name inline. Each template setter replaces the loader on the shared
 * Configuration. The model and build context are stored in contextVariables under reserved names,
 * next to caller-added variables, and that map is the template's data model. generate checks that
 * a model is set, loads the template, falling back to the classpath when a path lookup fails, and
 * then processes it, reporting success only if no errors were recorded during the run.
 */
package fiber.gen.freemarker;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.LocationImpl;
import fiber.gen.api.ModelGenerator;

import freemarker.cache.StringTemplateLoader;
import freemarker.core.ParseException;
import freemarker.template.Configuration;
import freemarker.template.ObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FreemarkerModelGenerator implements FreemarkerGenerator, ModelGenerator {

    // ----------------------------------------------------------------------------------------------------------------
    // FreemarkerGenerator implementation
    // ----------------------------------------------------------------------------------------------------------------

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
        // new File(null) throws NullPointerException, which is caught and leaves f null, so a null
        // path falls through to the classpath loader.
        File f = null;
        try { f = new File(templatePath); } catch (Exception e) { }
        if (templatePath != null && f != null && f.exists()) {
            try {
                // The FileTemplateLoader constructor can throw IOException, for example when the
                // base directory is unusable; the loader is then left unchanged and only an error
                // is recorded.
                freemarkerConfig.setTemplateLoader(new LoggingFileTemplateLoader(buildContext, f));
            } catch (IOException e) {
                buildContext.error("error using path \"{0}\" for template loading: {1}", templatePath, e.getLocalizedMessage());
            }
        }
        else {
            // Also used when the path does not exist, so templates are looked up relative to the
            // package of the runtime class.
            freemarkerConfig.setTemplateLoader(new LoggingClassTemplateLoader(buildContext, getClass(), ""));
        }
    }

    public void setTemplateSource(String templateSource) {
        // The name is forced to inline so loadTemplate finds the string just registered; a later
        // setTemplateName would point elsewhere.
        templateName = "inline";
        this.templateSource = templateSource;
        StringTemplateLoader stringTemplateLoader = new StringTemplateLoader();
        stringTemplateLoader.putTemplate(templateName, templateSource);
        freemarkerConfig.setTemplateLoader(stringTemplateLoader);
    }

    public void addContextVariable(String name, Object value) {
        // Keeps callers from replacing model or buildContext; setModel and setBuildContext write
        // those keys directly.
        if (reservedContextVariables.contains(name)) {
            throw new IllegalArgumentException("context variable name '" + name + "' is reserved");
        }
        contextVariables.put(name, value);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Generator implementation
    // ----------------------------------------------------------------------------------------------------------------

    public BuildContext getBuildContext() {
        return buildContext;
    }

    public void setBuildContext(BuildContext buildContext) {
        this.buildContext = buildContext;
        contextVariables.put(FreemarkerModelGenerator.BUILD_CONTEXT, buildContext);
    }

    public void setModel(Model model) {
        this.model = model;
        contextVariables.put(FreemarkerModelGenerator.MODEL, model);
    }

    public boolean generate(Writer writer) {
        // Throws IllegalStateException before any loading if setModel was never called.
        validate();
        Template template = loadTemplate();
        if (template == null) {
            return false;
        }
        return runTemplate(template, writer);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Non-API methods
    // ----------------------------------------------------------------------------------------------------------------

    public FreemarkerModelGenerator() {
        this(null);
    }

    public FreemarkerModelGenerator(BuildContext buildContext) {
        // The map must exist before setBuildContext writes into it. freemarkerConfig is already
        // built by its field initializer, so setTemplatePath can install a loader.
        contextVariables = new HashMap<String, Object>();
        setBuildContext(buildContext == null ? new BuildContextImpl() : buildContext);
        // Installs the classpath loader as the default until a path or inline source is set.
        setTemplatePath(null);
        lastGeneratedFilePath = null;
        potentialGeneratedFilePath = null;
    }

    public void validate() {
        if (model == null) {
            throw new IllegalStateException("model not set");
        }
    }

    public Template loadTemplate() {
        try {
            // getTemplate throws IOException both when the template is missing and, as
            // ParseException, when it has syntax errors.
            return freemarkerConfig.getTemplate(templateName);
        } catch (IOException e) {
            // A syntax error in a template under a user path is also reported as a warning located
            // at that file.
            if (e instanceof ParseException) {
                if (templatePath != null) {
                   Location loc = new LocationImpl(new File(templatePath, templateName).getAbsolutePath());
                   buildContext.warn(loc, e.getLocalizedMessage());
               }
            }
            if (templatePath == null) {
                buildContext.error("error loading template \"{0}\": {1}", templateName, e.getLocalizedMessage());
            }
            else {
                // Try again in the object's package if not found under user specified template path. This
                // allows for override or extension templates in user location or classpath.
                String savedTemplatePath = templatePath;
                try {
                    // Temporarily switches to the classpath loader; the finally block reinstalls
                    // the path loader whether or not this second lookup succeeds.
                    setTemplatePath(null);
                    return freemarkerConfig.getTemplate(templateName);
                }
                catch (IOException e2) {
                    buildContext.error("error loading template \"{0}\": {1}", templateName, e.getLocalizedMessage());
                }
                finally {
                    setTemplatePath(savedTemplatePath);
                }
            }
            // A null template makes generate return false without running anything.
            return null;
        }
    }

    protected boolean runTemplate(Template template, Writer writer) {

        try {
            // Starts a fresh count so getCurrentErrorCount reflects only errors raised while
            // processing this template; the finally block pops it on every path.
            buildContext.pushErrorCount();
            template.process(contextVariables, writer);
            writer.flush();
            // Templates can record errors through the buildContext variable, so a run that writes
            // output can still return false.
            return buildContext.getCurrentErrorCount() == 0;

        } catch (TemplateException e) {
            buildContext.error("template error in \"{0}\": {1}", template.getName(), e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            buildContext.error("I/O exception generating from \"{0}\": {1}", template.getName(), e.getLocalizedMessage());
            return false;
        }
        finally {
            buildContext.popErrorCount();
        }
    }

    protected Configuration buildFreemarkerConfiguration() {
        Configuration config = new Configuration();
        // Bean wrapping lets templates call the Model's and BuildContext's getters and methods.
        config.setObjectWrapper(ObjectWrapper.BEANS_WRAPPER);
        return config;
    }

    public String getTemplateName(boolean includeClassPackageInPath) {
        if (includeClassPackageInPath) {
            // Uses the runtime class, so for a class in fiber.gen.freemarker and template x.ftl
            // this returns fiber/gen/freemarker/x.ftl.
            String classString = getClass().getPackage().getName().replace('.', '/');
            return classString + '/' + templateName;
        }
        return templateName;
    }

    public String getLastGeneratedFilePath() {
        return lastGeneratedFilePath;
    }

    public String getPotentialGeneratedFilePath() {
        return potentialGeneratedFilePath;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------------------------------------------------

    protected static final String BUILD_CONTEXT = "buildContext";
    protected static final String MODEL         = "model";

    /**
     * Filled once in the static block and checked by addContextVariable.
     */
    protected static final Set<String> reservedContextVariables = new HashSet<String>();

    static {
        reservedContextVariables.add(BUILD_CONTEXT);
        reservedContextVariables.add(MODEL);
    }

    protected final Map<String, Object>     contextVariables;
    protected BuildContext                  buildContext;
    protected Model                         model;
    protected String                        templateName;
    protected String                        templateSource;
    protected String                        templatePath;
    /**
     * Initialized before the constructor body runs, which the constructor relies on when it calls
     * setTemplatePath.
     */
    protected Configuration                 freemarkerConfig = buildFreemarkerConfiguration();
    protected String                        lastGeneratedFilePath;
    protected String                        potentialGeneratedFilePath;
}
