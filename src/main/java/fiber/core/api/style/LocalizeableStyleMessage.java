/*
 * Identifies a message by the name of a resource bundle and a key within it.
 */
package fiber.core.api.style;

/**
 * A style message read from a resource bundle by key.
 */
public interface LocalizeableStyleMessage {
    String getBundle();
    String getKey();
}
