/*
 * Like LocalizeableStyleMessage, names its message by bundle and key.
 */
package fiber.core.api.style;

/**
 * A validation rule of a style, with its localizable message.
 */
public interface Validation {
    String getBundle();
    String getKey();
}
