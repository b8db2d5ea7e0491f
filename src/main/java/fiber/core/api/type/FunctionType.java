/*
 * Parameters are read by index from 0 to getArity() minus one, by name, or as two parallel lists
 * of names and types.
 */
package fiber.core.api.type;

import java.util.List;

/**
 * The signature of a function: parameter names and types and a return type.
 */
public interface FunctionType extends Type {
    int getArity();
    String getParameterName(int index);
    Type getParameterType(int index);
    Type getParameterType(String name);
    List<String> getParameterNames();
    List<Type> getParameterTypes();
    Type getReturnType();
}
