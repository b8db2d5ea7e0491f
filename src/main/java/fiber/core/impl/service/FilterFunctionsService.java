/*
 * Serves two roles. At build time its singleton holds the Filter function prototypes that
 * resolvers find by name; at run time its static methods evaluate those comparisons. The
 * prototypes are built once during class initialization, each with a model-less resolver, so their
 * parameter types can only be base types or collections of them. Each negated method is the plain
 * complement of its positive one, and all ordering comparisons go through one compare routine.
 */
package fiber.core.impl.service;

import fiber.core.api.service.Function;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.scope.ResolverImpl;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The functions of filter criteria, service "Filter", callable by their bare names inside a
 * criteria filter (where CONTAINS is this service's): comparisons of two values giving a boolean,
 * and ASCENDING and DESCENDING, which order the result by a value. The static functions give
 * their values at run time, promoting the operands: two numbers compare as numbers (as longs when
 * both are integral, else as doubles), a string and another value as strings, other values of a
 * class through Comparable.
 */
public final class FilterFunctionsService extends ServiceImpl {

    public static final String NAME = "Filter";

    /**
     * Must be declared before the Function constants: static initializers run in text order, and
     * each define call needs this instance.
     */
    private static final FilterFunctionsService INSTANCE = new FilterFunctionsService();

    public static final Function EQUALS = INSTANCE.define("EQUALS", "a : opaque, b : opaque");

    public static final Function NOT_EQUALS = INSTANCE.define("NOT_EQUALS", "a : opaque, b : opaque");

    public static final Function LIKE = INSTANCE.define("LIKE", "value : string, pattern : string");

    public static final Function NOT_LIKE = INSTANCE.define("NOT_LIKE", "value : string, pattern : string");

    public static final Function CONTAINS = INSTANCE.define("CONTAINS", "values : opaque[], value : opaque");

    public static final Function NOT_CONTAINS = INSTANCE.define("NOT_CONTAINS", "values : opaque[], value : opaque");

    public static final Function GREATER_THAN = INSTANCE.define("GREATER_THAN", "a : opaque, b : opaque");

    public static final Function GREATER_EQUALS = INSTANCE.define("GREATER_EQUALS", "a : opaque, b : opaque");

    public static final Function LESS_THAN = INSTANCE.define("LESS_THAN", "a : opaque, b : opaque");

    public static final Function LESS_EQUALS = INSTANCE.define("LESS_EQUALS", "a : opaque, b : opaque");

    public static final Function ASCENDING = INSTANCE.define("ASCENDING", "value : opaque");

    public static final Function DESCENDING = INSTANCE.define("DESCENDING", "value : opaque");

    private FilterFunctionsService() {
        super(null, NAME);
    }

    public static FilterFunctionsService getInstance() {
        return INSTANCE;
    }

    private Function define(String name, String parameters) {
        // Every prototype, ASCENDING and DESCENDING included, is given the return type "boolean".
        FunctionImpl function = FunctionImpl.newPrototype(null, name, parameters, "boolean");
        // Binding right away gives each function its signature without a model; a fresh
        // BuildContextImpl receives any errors.
        function.buildStructure(new ResolverImpl(null), new BuildContextImpl());
        addFunction(function);
        return function;
    }

    /**
     * @return true when both values are missing, or both are present and equal after promotion
     */
    public static boolean equals(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            // Example: Integer 3 and Long 3 compare as longs and are equal, and 1 and 1.0 compare
            // as doubles and are equal too.
            return compare(a, b) == 0;
        }
        if (a instanceof String || b instanceof String) {
            // Example: "5" and the Integer 5 are equal, since both become "5".
            return a.toString().equals(b.toString());
        }
        return a.equals(b);
    }

    public static boolean notEquals(Object a, Object b) {
        return !equals(a, b);
    }

    /**
     * Matches a value, as a string, against a LIKE pattern: % stands for any characters, _ for
     * one, everything else for itself. A missing value or pattern matches nothing.
     */
    public static boolean like(Object value, Object pattern, boolean caseSensitive) {
        if (value == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        int start = 0;
        String text = pattern.toString();
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '%' || text.charAt(i) == '_') {
                // Each run of literal characters is quoted, so regex metacharacters in the pattern
                // match only themselves.
                regex.append(i > start ? Pattern.quote(text.substring(start, i)) : "");
                // Looping up to i == length flushes the final literal run. Example: "a%b_" becomes
                // quoted "a", ".*", quoted "b", ".", which matches "axyzbc" and "abc" but not
                // "ab".
                regex.append(i == text.length() ? "" : text.charAt(i) == '%' ? ".*" : ".");
                start = i + 1;
            }
        }
        // DOTALL lets % and _ match line terminators too, and UNICODE_CASE extends
        // case-insensitive matching beyond ASCII. matches() requires the whole value to fit.
        int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return Pattern.compile(regex.toString(), flags).matcher(value.toString()).matches();
    }

    public static boolean notLike(Object value, Object pattern, boolean caseSensitive) {
        // A missing value or pattern makes like false, so notLike answers true for it.
        return !like(value, pattern, caseSensitive);
    }

    /**
     * @return true when an element equals the value (after promotion)
     */
    public static boolean contains(List<?> values, Object value) {
        // An empty list contains nothing. Elements go through equals above, so a null element
        // matches a null value.
        for (Object element : values) {
            if (equals(element, value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean notContains(List<?> values, Object value) {
        return !contains(values, value);
    }

    /**
     * @throws IllegalArgumentException for values that cannot be compared (also missing ones)
     */
    public static boolean greaterThan(Object a, Object b) {
        return compare(a, b) > 0;
    }

    public static boolean greaterEquals(Object a, Object b) {
        return compare(a, b) >= 0;
    }

    public static boolean lessThan(Object a, Object b) {
        return compare(a, b) < 0;
    }

    public static boolean lessEquals(Object a, Object b) {
        return compare(a, b) <= 0;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Integral means Integer, Long, Short or Byte; any other Number, such as Double, Float
            // or BigDecimal, sends both operands to doubles. Example: 2 and 3L give Long.compare,
            // which is -1, while 2 and 2.5 compare as doubles.
            return integral(a) && integral(b) ? Long.compare(((Number) a).longValue(), ((Number) b).longValue())
                : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a != null && b != null && (a instanceof String || b instanceof String)) {
            // String order is by char values, so "10" sorts before the number 9 taken as "9".
            return a.toString().compareTo(b.toString());
        }
        // b must be an instance of a's class or of a subclass. A missing operand never reaches a
        // comparison and ends in the exception.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        throw new IllegalArgumentException("cannot compare " + a + " with " + b);
    }

    private static boolean integral(Object number) {
        return number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte;
    }
}
