package fiber.core.api.term.ref;

/**
 * this: the object a term is evaluated on.
 */
public interface ThisReference extends Reference {
}
