/*
 * Acts as a FreeMarker file template loader that sends a debug message naming the template and the
 * base directory whenever a template is found under that directory.
 */
package fiber.gen.freemarker;

import fiber.core.api.BuildContext;

import freemarker.cache.FileTemplateLoader;

import java.io.File;
import java.io.IOException;

class LoggingFileTemplateLoader extends FileTemplateLoader {
    public LoggingFileTemplateLoader(BuildContext buildContext, File baseDir) throws IOException {
        // The superclass constructor throws IOException when the directory cannot be used as a
        // template root.
        super(baseDir);
        this.buildContext = buildContext;
    }
    public Object findTemplateSource(String name) throws IOException {
        Object result = super.findTemplateSource(name);
        if (result != null) {
            buildContext.debug("loaded template \"{0}\" from file, base dir=\"{1}\"", name, baseDir);
        }
        return result;
    }
    protected final BuildContext buildContext;
}
