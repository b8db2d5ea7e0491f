/*
 * The contract for generators whose templates come from a configurable path; callers set the path
 * and list the template names it can hold.
 */
package fiber.gen.api;

/**
 * A generator driven by templates that a directory can override by name.
 */
public interface TemplateGenerator {
    void setTemplatePath(String templatePath);
    String getTemplatePath();
    /** @return the names of the templates the generator uses, optionally with their package path */
    String[] getTemplateNames(boolean includeClassPackageInPath);
}
