/*
 * Models an array type over one element type and derives its expression, leaf type, equality and
 * coercion from that element type.
 */
package fiber.core.impl.type;

import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;

/**
 * T[]: a collection of elements of one type. Two collection types are equal when their element
 * types are; a collection coerces to a collection whose element type its own coerces to without
 * conversion (to opaque, for instance), as its elements are passed on unconverted: numbers do not
 * widen inside a collection.
 */
public class CollectionTypeImpl extends AbstractType implements CollectionType {

    private final Type elementType;

    public CollectionTypeImpl(Type elementType) {
        // No expression is stored; getExpression derives it from the element type each time.
        super(null);
        this.elementType = elementType;
    }

    @Override
    public String getExpression() {
        return elementType.getExpression() + "[]";
    }

    public Type getElementType() {
        return elementType;
    }

    @Override
    public boolean isCollectionType() {
        return true;
    }

    @Override
    public Type getLeafType() {
        // Nested collections unwrap fully: for integer[][] the leaf is integer.
        return elementType.getLeafType();
    }

    @Override
    public boolean canCoerceTo(Type type) {
        Type target = type instanceof CollectionType ? ((CollectionType) type).getElementType() : null;
        // Example: Order[] coerces to opaque[] because Order coerces to opaque. integer[] does not
        // coerce to long[], although integer widens to long, because both element types are
        // numeric. Equal collections still pass through super.
        return super.canCoerceTo(type)
            || target != null && elementType.canCoerceTo(target) && !(elementType.isNumericType() && target.isNumericType());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CollectionTypeImpl && elementType.equals(((CollectionTypeImpl) other).elementType);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only element types; the +1 offsets the result
        // from the element's own hash.
        return elementType.hashCode() * 31 + 1;
    }
}
