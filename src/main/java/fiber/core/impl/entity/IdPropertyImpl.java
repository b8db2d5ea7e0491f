/*
 * Marks a data property as part of the entity's identity: isId answers true and annotation
 * validation goes to visitIdProperty in place of the inherited visit, while type binding stays
 * with DataPropertyImpl.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Location;
import fiber.core.api.entity.IdProperty;

/**
 * A property of an entity's identity. Its type can be structured (another entity or a value
 * type), which makes a structured id.
 */
public class IdPropertyImpl extends DataPropertyImpl implements IdProperty {

    public IdPropertyImpl(Location location, String name, String typeExpression) {
        super(location, name, typeExpression);
    }

    @Override
    public boolean isId() {
        return true;
    }

    @Override
    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitIdProperty(this);
    }
}
