package fiber.core.api;

/**
 * Receives the messages of a build (errors, warnings, info and debug) and counts the errors, also
 * within nested scopes. Messages are {@link java.text.MessageFormat} patterns followed by their
 * arguments.
 */
public interface BuildContext {

    /**
     * Reports an error without a location.
     */
    void error(String message, Object... args);

    /**
     * Reports an error at a location (which can be {@code null}).
     */
    void error(Location location, String message, Object... args);

    /**
     * Reports a warning without a location.
     */
    void warn(String message, Object... args);

    /**
     * Reports a warning at a location (which can be {@code null}).
     */
    void warn(Location location, String message, Object... args);

    /**
     * Reports an informational message.
     */
    void info(String message, Object... args);

    /**
     * Reports a debug message.
     */
    void debug(String message, Object... args);

    /**
     * Sets which messages are shown: 0 errors, 1 also warnings, 2 also info, 3 also debug.
     */
    void setMessageLevel(int messageLevel);

    /**
     * Opens a scope for counting errors. Scopes nest; each is closed by {@link #popErrorCount()}.
     */
    void pushErrorCount();

    /**
     * Closes the innermost scope opened by {@link #pushErrorCount()}.
     *
     * @return The number of errors reported since its matching push
     */
    int popErrorCount();

    /**
     * @return The number of errors reported since the innermost open push, or in all if none is
     *         open
     */
    int getCurrentErrorCount();
}
