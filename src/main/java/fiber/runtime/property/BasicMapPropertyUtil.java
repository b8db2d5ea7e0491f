/*
 * Resolves a value in three tiers: a null object gives null, a Map is looked up by key with no
 * introspection, and any other object is searched through its JavaBeans descriptors for a readable
 * property of that name. Reflection failures are wrapped as IllegalStateException, and running out
 * of descriptors ends in IllegalArgumentException.
 */
package fiber.runtime.property;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Reads a property of a Map (the value of its key, null when absent) or of a bean (through its
 * getter, getX or isX).
 */
public class BasicMapPropertyUtil implements PropertyUtility
{
    /**
     * @throws IllegalArgumentException when a bean has no readable property of that name
     * @throws IllegalStateException when the getter cannot be called or throws
     */
    public Object getValue(Object object, String propertyName)
    {
        if (object == null)
        {
            return null;
        }
        if (object instanceof Map)
        {
            // A missing key and a key mapped to null both give null here, so a Map never raises
            // the no-property exception.
            return ((Map<?, ?>) object).get(propertyName);
        }
        try
        {
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(object.getClass()).getPropertyDescriptors())
            {
                // A property with only a setter is passed over, so a write-only name falls through
                // to the exception below.
                if (descriptor.getName().equals(propertyName) && descriptor.getReadMethod() != null)
                {
                    return descriptor.getReadMethod().invoke(object);
                }
            }
        }
        catch (IntrospectionException | IllegalAccessException | InvocationTargetException e)
        {
            throw new IllegalStateException("cannot read property \"" + propertyName + "\" of " + object.getClass().getName(), e);
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no property \"" + propertyName + "\"");
    }
}
