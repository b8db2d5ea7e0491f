/*
 * Counts build messages and prints them. error and warn raise their counters, and then every level
 * funnels into log, which filters by the message level before printing. The error-count stack
 * measures the errors of one stretch of work: pushErrorCount marks the current total,
 * popErrorCount returns the errors since that mark, and pushes can nest. The counts grow even for
 * messages the level hides.
 */
package fiber.core.impl;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A {@link BuildContext} that counts errors and warnings and prints the messages at or under its
 * message level: errors and warnings to standard error, info and debug to standard output.
 * Subclasses change where messages go by overriding {@link #log(Location, int, String, Object...)};
 * the counts are kept before it is called.
 */
public class BuildContextImpl implements BuildContext {

    /**
     * Error message level
     */
    public static final int ERROR_LEVEL = 0;

    /**
     * Warning message level
     */
    public static final int WARNING_LEVEL = 1;

    /**
     * Info message level
     */
    public static final int INFO_LEVEL = 2;

    /**
     * Debug message level
     */
    public static final int DEBUG_LEVEL = 3;

    /**
     * Indexed by the level constants, so the order of the names must match levels 0 to 3.
     */
    private static final String[] LEVEL_NAMES = { "ERROR", "WARNING", "INFO", "DEBUG" };

    /**
     * Messages at or under this level are printed.
     */
    protected int messageLevel;

    /**
     * Includes errors whose message was hidden by the message level.
     */
    protected int errorCount;

    protected int warningCount;

    /**
     * The error count at each open push, innermost first.
     */
    protected final Deque<Integer> errorCountStack = new ArrayDeque<Integer>();

    /**
     * A context that prints errors and warnings.
     */
    public BuildContextImpl() {
        this(WARNING_LEVEL);
    }

    /**
     * A context that prints the messages at or under the given level (0 error, 1 warning, 2 info,
     * 3 debug).
     */
    public BuildContextImpl(int messageLevel) {
        this.messageLevel = messageLevel;
    }

    public void error(String message, Object... args) {
        error((Location) null, message, args);
    }

    public void error(Location location, String message, Object... args) {
        // The count is raised before log, so a subclass overriding log still has every error
        // counted.
        errorCount++;
        log(location, ERROR_LEVEL, message, args);
    }

    public void warn(String message, Object... args) {
        warn((Location) null, message, args);
    }

    public void warn(Location location, String message, Object... args) {
        warningCount++;
        log(location, WARNING_LEVEL, message, args);
    }

    public void info(String message, Object... args) {
        info((Location) null, message, args);
    }

    public void info(Location location, String message, Object... args) {
        log(location, INFO_LEVEL, message, args);
    }

    public void debug(String message, Object... args) {
        debug((Location) null, message, args);
    }

    public void debug(Location location, String message, Object... args) {
        log(location, DEBUG_LEVEL, message, args);
    }

    public void setMessageLevel(int messageLevel) {
        this.messageLevel = messageLevel;
    }

    /**
     * @return The number of errors reported in all
     */
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * @return The number of warnings reported in all
     */
    public int getWarningCount() {
        return warningCount;
    }

    public void pushErrorCount() {
        // Pushes may nest; each pop pairs with the innermost open push.
        errorCountStack.push(errorCount);
    }

    /**
     * A pop without a matching push counts from the start.
     */
    public int popErrorCount() {
        // Example: 5 errors at the push and 7 now gives 2. With no open push, poll gives null on
        // the empty stack and the result is all 7.
        Integer pushed = errorCountStack.poll();
        return errorCount - (pushed != null ? pushed : 0);
    }

    public int getCurrentErrorCount() {
        // Like popErrorCount but peeks, leaving the mark open, so it can be called repeatedly
        // during the stretch.
        Integer pushed = errorCountStack.peek();
        return errorCount - (pushed != null ? pushed : 0);
    }

    /**
     * Every message ends here. This one prints it, with its location, when its level is at or under
     * the message level. The message is formatted with its arguments unless they are
     * {@code null}; a message that is not a valid pattern is printed as it is.
     *
     * @param location The location of the message (can be {@code null})
     * @param level One of the level constants
     * @param message The message or message pattern
     * @param args The message arguments
     */
    protected void log(Location location, int level, String message, Object... args) {
        // Higher numbers are more detailed. With the default level 1, info (2) and debug (3)
        // return here while errors (0) and warnings (1) print.
        if (level > messageLevel) {
            return;
        }
        String text = message;
        // An explicit null array or no arguments skips formatting, so the message prints
        // literally. With arguments, MessageFormat rules apply, including single quotes that
        // escape braces.
        if (args != null && args.length > 0) {
            try {
                text = MessageFormat.format(message, args);
            } catch (IllegalArgumentException e) {
                // not a valid pattern: keep the text as given
            }
        }
        // A level outside 0 to 3 is labelled ERROR instead of failing on the array index.
        String name = level >= 0 && level < LEVEL_NAMES.length ? LEVEL_NAMES[level] : LEVEL_NAMES[ERROR_LEVEL];
        // Negative levels also go to standard error, because they compare at or under
        // WARNING_LEVEL.
        PrintStream out = level <= WARNING_LEVEL ? System.err : System.out;
        out.println(name + (location != null ? " " + location : "") + ": " + text);
    }
}
