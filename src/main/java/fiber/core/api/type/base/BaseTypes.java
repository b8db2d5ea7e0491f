/*
 * Hands out the built-in types; integer, long and double are returned as their own interfaces.
 */
package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * The built-in types of the model language.
 */
public interface BaseTypes {
    Type getStringType();
    Type getBooleanType();
    IntegerType getIntegerType();
    LongType getLongType();
    DoubleType getDoubleType();
    Type getDateType();
    Type getOpaqueType();
    Type getVoidType();
}
