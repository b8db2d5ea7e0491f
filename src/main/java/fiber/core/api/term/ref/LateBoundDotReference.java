package fiber.core.api.term.ref;

/**
 * A dotted name bound during resolution to the reference it names.
 */
public interface LateBoundDotReference extends Reference {
}
