/*
 * A nested collection has a collection as its element type; Type.getLeafType strips every level.
 */
package fiber.core.api.type;

/**
 * A collection of elements of one type, written T[].
 */
public interface CollectionType extends Type {
    Type getElementType();
}
