/*
 * Supplies the defaults shared by the non-structured types. The expression string also serves as
 * toString, every kind query answers false and a type is its own leaf. A type coerces only to an
 * equal type or to the opaque singleton, and subclasses override whatever differs.
 */
package fiber.core.impl.type;

import fiber.core.api.type.Type;
import fiber.core.impl.type.base.OpaqueTypeImpl;

/**
 * A type named by its FML expression. Every query answers false, a type is its own leaf, and it
 * coerces to itself and to opaque; subclasses change what differs.
 */
public abstract class AbstractType implements Type {

    /**
     * Null for collection and function types, which compute getExpression instead, so read it
     * through getExpression.
     */
    protected final String expression;

    protected AbstractType(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public boolean isNumericType() {
        return false;
    }

    public boolean isEntity() {
        return false;
    }

    public boolean isPersistentEntity() {
        return false;
    }

    public boolean isStructuredType() {
        return false;
    }

    public boolean isCollectionType() {
        return false;
    }

    public Type getLeafType() {
        return this;
    }

    public boolean canCoerceTo(Type type) {
        return equals(type) || type == OpaqueTypeImpl.getInstance();
    }

    @Override
    public String toString() {
        return getExpression();
    }
}
