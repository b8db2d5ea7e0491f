/*
 * Registers the builtin aggregate and membership functions on one shared service instance as the
 * class loads, and works out the type an invocation of one of them gives. Each static field holds
 * a function built from a textual parameter list and return type. The function is built and added
 * to the service in a single `define` call. `InvocationImpl` consults `getResultType` to replace
 * the declared "opaque" return of MIN, MAX and SUM with the element type of the collection
 * actually passed.
 */
package fiber.core.impl.service;

import fiber.core.api.service.Function;
import fiber.core.api.type.Type;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.scope.ResolverImpl;

/**
 * The builtin functions, service "Builtin", callable in every expression by their bare names:
 * COLLECTIONMIN, COLLECTIONMAX and COLLECTIONSUM of a collection give a value of its element
 * type, COLLECTIONAVG a double (SUM and AVG need numbers); CONTAINS(collection, value) tells
 * whether the value is an element; SIZE counts the elements, COUNT those that are not missing.
 */
public final class StandardFunctionsService extends ServiceImpl {

    public static final String NAME = "Builtin";

    /**
     * Must stay above the `Function` fields, because static initializers run in textual order and
     * each of those fields calls `INSTANCE.define`, which would meet a null `INSTANCE` if this
     * line came later.
     */
    private static final StandardFunctionsService INSTANCE = new StandardFunctionsService();

    public static final Function COLLECTIONMIN = INSTANCE.define("COLLECTIONMIN", "values : opaque[]", "opaque");

    public static final Function COLLECTIONMAX = INSTANCE.define("COLLECTIONMAX", "values : opaque[]", "opaque");

    public static final Function COLLECTIONSUM = INSTANCE.define("COLLECTIONSUM", "values : opaque[]", "opaque");

    public static final Function COLLECTIONAVG = INSTANCE.define("COLLECTIONAVG", "values : opaque[]", "double");

    public static final Function CONTAINS = INSTANCE.define("CONTAINS", "values : opaque[], value : opaque", "boolean");

    public static final Function COUNT = INSTANCE.define("COUNT", "values : opaque[]", "integer");

    public static final Function SIZE = INSTANCE.define("SIZE", "values : opaque[]", "integer");

    private StandardFunctionsService() {
        super(null, NAME);
    }

    public static StandardFunctionsService getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a function whose types are all base types.
     */
    Function define(String name, String parameters, String returnType) {
        FunctionImpl function = FunctionImpl.newPrototype(null, name, parameters, returnType);
        // The structure is built before the function is added, so every registered function
        // already carries its typed signature.
        function.buildStructure(new ResolverImpl(null), new BuildContextImpl());
        addFunction(function);
        return function;
    }

    /**
     * @return the type an invocation of a builtin gives for its first argument's type: the element
     *         type for MIN, MAX and SUM, otherwise the declared return type; null when SUM or AVG
     *         get elements that are not numbers
     */
    public static Type getResultType(Function function, Type argumentType) {
        // The argument's leaf type is used, so the collection type passed in is reduced to its
        // element type.
        Type element = argumentType.getLeafType();
        // For example, `COLLECTIONSUM` over a string collection returns null here, and the caller
        // reports that error.
        if ((function == COLLECTIONSUM || function == COLLECTIONAVG) && !element.isNumericType()) {
            return null;
        }
        // Identity comparison works because each builtin is one constant `Function`.
        // `COLLECTIONMAX` of `integer[]` gives integer, while `CONTAINS`, `COUNT`, `SIZE` and
        // `COLLECTIONAVG` keep their declared boolean, integer or double.
        return function == COLLECTIONMIN || function == COLLECTIONMAX || function == COLLECTIONSUM ? element
            : function.getSignature().getReturnType();
    }
}
