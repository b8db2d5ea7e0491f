/*
 * Creates a single instance of each base type and registers it by its expression in a name map.
 * getType looks a base type up by its FML name, while the getters give typed access. The numeric
 * types get ranks 0 to 3 in widening order, the plain types are anonymous AbstractType subclasses,
 * and opaque is the shared OpaqueTypeImpl singleton.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.impl.type.AbstractNumericType;
import fiber.core.impl.type.AbstractType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base types of FML, one instance each: string, boolean, integer, long, float, double,
 * date, opaque and void (for return types only).
 */
public final class BaseTypesImpl implements BaseTypes {

    private static final BaseTypesImpl INSTANCE = new BaseTypesImpl();

    /**
     * Must stay declared above the type fields: instance fields are initialised in textual order,
     * and add writes into this map.
     */
    private final Map<String, Type> types = new LinkedHashMap<String, Type>();

    /**
     * Anonymous subclasses keep Object equality, so each such type equals only its own single
     * instance.
     */
    private final Type stringType = add(new AbstractType("string") { });

    private final Type booleanType = add(new AbstractType("boolean") { });

    private final IntegerTypeImpl integerType = add(new IntegerTypeImpl());

    private final LongTypeImpl longType = add(new LongTypeImpl());

    private final FloatTypeImpl floatType = add(new FloatTypeImpl());

    private final DoubleTypeImpl doubleType = add(new DoubleTypeImpl());

    private final Type dateType = add(new AbstractType("date") { });

    /**
     * Registered under "opaque", so getType("opaque") returns the same object that the coercion
     * checks compare against by identity.
     */
    private final Type opaqueType = add(OpaqueTypeImpl.getInstance());

    /**
     * void sits in the name map as well, so getType returns it like any other base type.
     */
    private final Type voidType = add(new AbstractType("void") { });

    private BaseTypesImpl() {
    }

    public static BaseTypesImpl getInstance() {
        return INSTANCE;
    }

    private <T extends Type> T add(T type) {
        // A second type with the same expression would overwrite the first; the expressions
        // registered here are all distinct.
        types.put(type.getExpression(), type);
        return type;
    }

    /**
     * @return the base type of that name, or null
     */
    public Type getType(String name) {
        // Null for any name outside the map, such as a structured type's name or an array
        // expression like "Order[]".
        return types.get(name);
    }

    public Type getStringType() {
        return stringType;
    }

    public Type getBooleanType() {
        return booleanType;
    }

    public IntegerType getIntegerType() {
        return integerType;
    }

    public LongType getLongType() {
        return longType;
    }

    public DoubleType getDoubleType() {
        return doubleType;
    }

    public Type getDateType() {
        return dateType;
    }

    public Type getOpaqueType() {
        return opaqueType;
    }

    public Type getVoidType() {
        return voidType;
    }

    /** integer: 32 bits. */
    public static final class IntegerTypeImpl extends AbstractNumericType implements IntegerType {
        private IntegerTypeImpl() {
            // The ranks 0, 1, 2 and 3 given to integer, long, float and double decide canCoerceTo
            // and wider in AbstractNumericType.
            super("integer", 0);
        }
    }

    /** long: 64 bits. */
    public static final class LongTypeImpl extends AbstractNumericType implements LongType {
        private LongTypeImpl() {
            super("long", 1);
        }
    }

    /** float: single precision. */
    public static final class FloatTypeImpl extends AbstractNumericType implements FloatType {
        private FloatTypeImpl() {
            super("float", 2);
        }
    }

    /** double: double precision. */
    public static final class DoubleTypeImpl extends AbstractNumericType implements DoubleType {
        private DoubleTypeImpl() {
            super("double", 3);
        }
    }
}
