package com.adobe.model.core.generators.wrapper;

import fiber.core.api.Location;
import fiber.core.impl.BuildContextImpl;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * This class wraps the {@code BuildContext} interface so it can be used within Eclipse.  Logged
 * messages are collected by level so that they can be retrieved and displayed to the user.
 */
public class EclipseBuildContext extends BuildContextImpl
{
    /**
     * Error message level
     */
    public final static int ERROR_LEVEL = 0;

    /**
     * warning message level
     */
    public final static int WARNING_LEVEL = 1;

    /**
     * Info message level
     */
    public final static int INFO_LEVEL = 2;

    /**
     * Debug message level
     */
    public final static int DEBUG_LEVEL = 3;

    /**
     * Cache of error messages
     */
    protected ArrayList<BuildMessage> errors = new ArrayList<BuildMessage>();

    /**
     * Cache of warning messages
     */
    protected ArrayList<BuildMessage> warnings = new ArrayList<BuildMessage>();

    /**
     * Cache of info log messages
     */
    protected ArrayList<BuildMessage> info = new ArrayList<BuildMessage>();
    
    /**
     * Location of the main file being processed (can be {@code null})
     */
    protected Location baseFileLocation;

    /**
     * Constructor
     * 
     * @param baseFileLocation
     *            Location of the main file begin processed (can be
     *            {@code null}
     */
    public EclipseBuildContext (Location baseFileLocation)
    {
        // Every message logged through this context carries this base location, which can be null.
        this.baseFileLocation = baseFileLocation;
    }

    /**
     * @return True if the context has at least one error associated with it
     */
    public boolean hasErrors ()
    {
        if (errors.size() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * @return The errors associated with this {@code BuildContext}
     */
    public BuildMessage[] getErrors ()
    {
        // Returns a new array, so a later clear does not empty what a caller already holds.
        return errors.toArray(new BuildMessage[errors.size()]);
    }

    /**
     * Clear the error cache
     */
    public void clearErrors ()
    {
        errors.clear();
    }

    /**
     * @return True if the {@code BuildContext} has at least one warning
     *         associated with it
     */
    public boolean hasWarnings ()
    {
        if (warnings.size() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * @return The warnings associated with this {@code BuildContext}
     */
    public BuildMessage[] getWarnings ()
    {
        return warnings.toArray(new BuildMessage[warnings.size()]);
    }

    /**
     * Clear the warning cache
     */
    public void clearWarnings ()
    {
        warnings.clear();
    }

    /**
     * @return True if the {@code BuildContext} has at least one info message
     *         associated with it
     */
    public boolean hasInfo ()
    {
        if (info.size() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * @return The info message associated with this {@code BuildContext}
     */
    public BuildMessage[] getInfo ()
    {
        return info.toArray(new BuildMessage[info.size()]);
    }

    /**
     * Clear the info message cache
     */
    public void clearInfo ()
    {
        info.clear();
    }

    /**
     * log a message to the context
     * 
     * @param location
     *            The location with which the message is associated (can be
     *            {@code null}
     * @param level
     *            The level of the log message (one of the level constants of this class)
     * @param message
     *            The message or message pattern
     * @param objects
     *            Optional message arguments
     */
    @Override
    protected void log (Location location, int level, String message, Object... objects)
    {
        // A varargs call with no arguments passes an empty array, not null, so MessageFormat still
        // runs. Apostrophes and braces are then treated as syntax, e.g. "can't open" becomes "cant
        // open". Only an explicit null keeps the text raw.
        String msg = (objects != null) ? MessageFormat.format(message, objects) : message;

        // Built before the switch, so a debug message also creates a BuildMessage that is then
        // dropped.
        BuildMessage buildMessage = getBuildMessage(baseFileLocation, location, level, msg);
        switch (level)
        {
        case WARNING_LEVEL:
            warnings.add(buildMessage);
            break;
        case INFO_LEVEL:
            info.add(buildMessage);
            break;
        // Debug text goes only to standard output and is never returned by any getter.
        case DEBUG_LEVEL:
            // debug messages are only printed, not cached
            System.out.println(msg);
            break;
        // ERROR_LEVEL and any level outside the known constants are both stored as errors.
        default:
            errors.add(buildMessage);
        }
    }

    /**
     * Create a build message.  This is protected so that subclasses can override to provide
     * their own implementations.
     * @param baseLocation The {@code Location} of the main file being processed (and for
     * which errors are being reported
     * @param location The {@code Location} while the error was encountered (can be {@code null}).
     * @param level The error level
     * @param message The error message
     * @return The {@link BuildMessage}
     */
    protected BuildMessage getBuildMessage (Location baseLocation, Location location, int level, String message)
    {
        // Called once per logged message. An override receives the already formatted text.
        return new BuildMessage(baseLocation, location, level, message);
    }
}
