/*
 * The entity is held twice: in a field for validateEntity, and as a context variable so templates
 * can read it. setEntity updates both together.
 */
package fiber.gen.freemarker;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.Entity;
import fiber.gen.api.EntityGenerator;

/**
 * Generates the output of one entity of the model from a FreeMarker template, with the entity
 * exposed to it as the context variable "entity".
 */
public class FreemarkerEntityGenerator extends FreemarkerModelGenerator implements EntityGenerator {

    public FreemarkerEntityGenerator() {
        super();
    }

    public FreemarkerEntityGenerator(BuildContext buildContext) {
        super(buildContext);
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
        contextVariables.put(ENTITY, entity);
    }

    /**
     * @throws IllegalStateException when the model or the entity is not set
     * @throws IllegalArgumentException when the model's entity of that name is another object
     */
    protected void validateEntity() {
        if (model == null || entity == null) {
            // The message names the first missing value; with neither set it says model.
            throw new IllegalStateException((model == null ? "model" : "entity") + " not set");
        }
        // Compared by identity, not name: an entity of the same name that is not the model's own
        // instance, such as a copy, fails here.
        if (model.getEntity(entity.getName()) != entity) {
            throw new IllegalArgumentException("model does not contain entity \"" + entity.getName() + "\"");
        }
    }

    /**
     * The key templates use to reach the entity.
     */
    protected static final String ENTITY = "entity";

    protected Entity entity;
}
