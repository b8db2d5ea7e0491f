package fiber.core.api;

/**
 * A place in a source file, such as a model file or a template, that a build message refers to.
 * Lines and columns are 1-based; -1 means unknown.
 */
public interface Location {

    /**
     * @return The path of the file
     */
    String getPath();

    /**
     * @return The line, 1-based, or -1 when unknown
     */
    int getLine();

    /**
     * @return The column, 1-based, or -1 when unknown
     */
    int getColumn();

    /**
     * @return The location as path:line:column, leaving out what is unknown
     */
    String toString();
}
