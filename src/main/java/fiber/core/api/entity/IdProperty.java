package fiber.core.api.entity;

/**
 * A property that is part of an entity's identity.
 */
public interface IdProperty extends DataProperty {
}
