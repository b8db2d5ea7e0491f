/*
 * Overrides log so that only error-level calls are kept, formatted with MessageFormat after the
 * location's string form; other levels are dropped.
 */
package fiber.core.impl;

import fiber.core.api.Location;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the errors reported to it as "location: message", printing nothing.
 */
public class RecordingBuildContext extends BuildContextImpl {

    /**
     * Public so the calling code compares it directly with an expected list.
     */
    public final List<String> errors = new ArrayList<String>();

    public RecordingBuildContext() {
        super(-1);
    }

    @Override
    protected void log(Location location, int level, String message, Object... args) {
        if (level == ERROR_LEVEL) {
            errors.add(location + ": " + MessageFormat.format(message, args));
        }
    }
}
