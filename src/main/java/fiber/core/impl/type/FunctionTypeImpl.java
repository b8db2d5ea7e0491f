/*
 * Describes a callable's signature as parallel lists of parameter names and types plus a return
 * type, and renders it as a type expression. Lookups by index or by name return null instead of
 * throwing when the parameter does not exist.
 */
package fiber.core.impl.type;

import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;

import java.util.Collections;
import java.util.List;

/**
 * The signature of a function, filter or method, written "(a : integer, b : Order[]) : void".
 */
public class FunctionTypeImpl extends AbstractType implements FunctionType {

    private final List<String> parameterNames;

    private final List<Type> parameterTypes;

    private final Type returnType;

    /**
     * The two lists are paired by position and must have the same length, since arity is taken
     * from the names alone. They are wrapped in read-only views, not copied.
     */
    public FunctionTypeImpl(List<String> parameterNames, List<Type> parameterTypes, Type returnType) {
        super(null);
        this.parameterNames = Collections.unmodifiableList(parameterNames);
        this.parameterTypes = Collections.unmodifiableList(parameterTypes);
        this.returnType = returnType;
    }

    @Override
    public String getExpression() {
        StringBuilder result = new StringBuilder("(");
        // Example: names [a, b] with types integer and Order[] and return type void give "(a :
        // integer, b : Order[]) : void".
        for (int i = 0; i < getArity(); i++) {
            result.append(i > 0 ? ", " : "").append(parameterNames.get(i)).append(" : ")
                .append(parameterTypes.get(i).getExpression());
        }
        return result.append(") : ").append(returnType.getExpression()).toString();
    }

    public int getArity() {
        return parameterNames.size();
    }

    public String getParameterName(int index) {
        return index >= 0 && index < getArity() ? parameterNames.get(index) : null;
    }

    /**
     * @return the type of the parameter at the index, or null when there is none
     */
    public Type getParameterType(int index) {
        return index >= 0 && index < getArity() ? parameterTypes.get(index) : null;
    }

    public Type getParameterType(String name) {
        // An unknown name makes indexOf return -1, which the index overload turns into null; with
        // duplicate names the first wins.
        return getParameterType(parameterNames.indexOf(name));
    }

    public List<String> getParameterNames() {
        return parameterNames;
    }

    public List<Type> getParameterTypes() {
        return parameterTypes;
    }

    public Type getReturnType() {
        return returnType;
    }
}
