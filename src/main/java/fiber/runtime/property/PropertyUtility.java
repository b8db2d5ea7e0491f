package fiber.runtime.property;

/**
 * Reads a named property of an object at run time.
 */
public interface PropertyUtility
{
    /**
     * @param object the object holding the property, or null
     * @param propertyName the name of the property
     * @return the value of the property, null for a null object
     */
    Object getValue(Object object, String propertyName);
}
