/*
 * Four setters configure a generator: a template name with its path, or source text instead, plus
 * any number of named context variables. Generation itself belongs to the implementing classes.
 */
package fiber.gen.freemarker;

/**
 * A generator whose output comes from a FreeMarker template: the template is found by name under a
 * path (or given as source) and sees the context variables added to it.
 */
public interface FreemarkerGenerator {
    void setTemplateName(String templateName);
    /** A null or missing path loads templates from class resources beside the generator. */
    void setTemplatePath(String templatePath);
    void setTemplateSource(String templateSource);
    void addContextVariable(String name, Object value);
}
