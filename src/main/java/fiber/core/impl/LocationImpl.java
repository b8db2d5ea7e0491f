/*
 * An immutable file position whose toString gives the text used in build messages, leaving out the
 * parts that are unknown.
 */
package fiber.core.impl;

import fiber.core.api.Location;

/**
 * A location given by a file path and, when known, a line and column (1-based; -1 when unknown).
 */
public class LocationImpl implements Location {

    protected final String path;

    protected final int line;

    protected final int column;

    /**
     * A location in a file, with line and column unknown.
     */
    public LocationImpl(String path) {
        this(path, -1, -1);
    }

    /**
     * A location in a file at a line and column (1-based; -1 when unknown).
     */
    public LocationImpl(String path, int line, int column) {
        this.path = path;
        this.line = line;
        this.column = column;
    }

    public String getPath() {
        return path;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Gives path:line:column. An unknown line leaves out line and column, an unknown column
     * leaves out the column, so "a.fml", "a.fml:3" or "a.fml:3:7".
     */
    @Override
    public String toString() {
        // A null path prints as an empty string, so a location with only a line prints as ":3".
        StringBuilder result = new StringBuilder(path != null ? path : "");
        // The test is > 0, so a line of 0 counts as unknown, like -1. A column is printed only
        // after a known line.
        if (line > 0) {
            result.append(':').append(line);
            if (column > 0) {
                result.append(':').append(column);
            }
        }
        return result.toString();
    }
}
