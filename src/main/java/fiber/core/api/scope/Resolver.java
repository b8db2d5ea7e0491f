package fiber.core.api.scope;

import fiber.core.api.DefinitionFactory;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.base.BaseTypes;

/**
 * Looks up names in nested scopes while a model is resolved.
 */
public interface Resolver {
    Model getModel();
    BaseTypes getBaseTypes();
    DefinitionFactory getDefinitionFactory();
    /** @return the entity whose members are being resolved, or null */
    Entity getAmbientEntity();
    void pushTypeScope(StructuredType type);
    void popScope();
}
