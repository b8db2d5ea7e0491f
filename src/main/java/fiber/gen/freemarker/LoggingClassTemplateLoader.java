/*
 * Acts as a FreeMarker classpath template loader that also sends a debug message to the
 * BuildContext whenever a template is found. Lookup itself is left entirely to
 * ClassTemplateLoader; the loader class and base path are kept only so the message can name where
 * the template came from.
 */
package fiber.gen.freemarker;

import fiber.core.api.BuildContext;

import freemarker.cache.ClassTemplateLoader;

import java.io.IOException;

class LoggingClassTemplateLoader extends ClassTemplateLoader {

    // ----------------------------------------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------------------------------------

    public LoggingClassTemplateLoader(BuildContext buildContext, Class<?> loaderClass, String path) {
        super(loaderClass, path);
        this.buildContext = buildContext;
        // Copies kept for the debug message; lookup uses the values already passed to super.
        this.loaderClass = loaderClass;
        this.path = path;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Overrides findTemplateSource method to log success
    // ----------------------------------------------------------------------------------------------------------------

    public Object findTemplateSource(String name) throws IOException {
        Object result = super.findTemplateSource(name);
        // A null result means the template is not on the classpath here, so nothing is logged and
        // the null is passed back to FreeMarker.
        if (result != null) {
            buildContext.debug("loaded template \"{0}\" from resource, class=\"{1}\", path=\"{2}\"", name, loaderClass.getName(), path);
        }
        return result;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------------------------------------------------

    protected final BuildContext buildContext;
    protected final Class<?> loaderClass;
    protected final String path;
}
