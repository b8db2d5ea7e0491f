/*
 * Flags classify a type as numeric, entity, persistent entity, structured or collection;
 * canCoerceTo tests conversion to the given type.
 */
package fiber.core.api.type;

/**
 * A type of the model language; getExpression gives the text it is written as.
 */
public interface Type {
    String getExpression();
    boolean isNumericType();
    boolean isEntity();
    boolean isPersistentEntity();
    boolean isStructuredType();
    boolean isCollectionType();
    /** @return the element type through any collection levels, this type otherwise */
    Type getLeafType();
    boolean canCoerceTo(Type type);
}
