/*
 * Gives the numeric base types a rank so that coercion and arithmetic can compare them. A type
 * coerces to any numeric type of equal or higher rank, and wider picks the higher-ranked of two
 * operands.
 */
package fiber.core.impl.type;

import fiber.core.api.type.Type;

/**
 * A numeric base type. The numeric types are ranked integer, long, float, double, and each
 * coerces (widens) to itself and to every type of a higher rank.
 */
public abstract class AbstractNumericType extends AbstractType {

    /**
     * Position in the widening order, set by BaseTypesImpl as integer 0, long 1, float 2 and
     * double 3.
     */
    private final int rank;

    protected AbstractNumericType(String expression, int rank) {
        super(expression);
        this.rank = rank;
    }

    @Override
    public boolean isNumericType() {
        return true;
    }

    @Override
    public boolean canCoerceTo(Type type) {
        // Example: integer (rank 0) coerces to float (rank 2), but float does not coerce to
        // integer because 0 < 2.
        return super.canCoerceTo(type) || type instanceof AbstractNumericType && ((AbstractNumericType) type).rank >= rank;
    }

    /**
     * @return the wider of two numeric types, or null when either is not numeric
     */
    public static Type wider(Type a, Type b) {
        if (!(a instanceof AbstractNumericType) || !(b instanceof AbstractNumericType)) {
            return null;
        }
        // Ties return a, so wider(x, x) is x.
        return ((AbstractNumericType) a).rank >= ((AbstractNumericType) b).rank ? a : b;
    }
}
