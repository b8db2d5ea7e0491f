/*
 * Mirrors FreemarkerEntityGenerator for services. setService stores the service in a field and
 * under the context key at once, and validateService checks that field against the model.
 */
package fiber.gen.freemarker;

import fiber.core.api.BuildContext;
import fiber.core.api.service.Service;
import fiber.gen.api.ServiceGenerator;

/**
 * Generates the output of one service of the model from a FreeMarker template, with the service
 * exposed to it as the context variable "service".
 */
public class FreemarkerServiceGenerator extends FreemarkerModelGenerator implements ServiceGenerator {

    public FreemarkerServiceGenerator() {
        super();
    }

    public FreemarkerServiceGenerator(BuildContext buildContext) {
        super(buildContext);
    }

    public void setService(Service service) {
        this.service = service;
        contextVariables.put(SERVICE, service);
    }

    /**
     * @throws IllegalStateException when the model or the service is not set
     * @throws IllegalArgumentException when the model's service of that name is another object
     */
    protected void validateService() {
        if (model == null || service == null) {
            // The message names the first missing value; with neither set it says model.
            throw new IllegalStateException((model == null ? "model" : "service") + " not set");
        }
        // Compared by reference, so only the instance the model itself returns under that name
        // passes. Another object with the same name throws.
        if (model.getService(service.getName()) != service) {
            throw new IllegalArgumentException("model does not contain service \"" + service.getName() + "\"");
        }
    }

    protected static final String SERVICE = "service";

    protected Service service;
}
