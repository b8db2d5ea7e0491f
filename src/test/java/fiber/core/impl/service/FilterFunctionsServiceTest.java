/*
 * Checks the static comparison helpers of FilterFunctionsService. Equality, ordering and
 * membership first bring mixed operands to a common form (int with long, integer with double, a
 * numeric string with a number) and then compare them. like() treats percent and underscore as
 * wildcards, and its last argument decides whether case counts.
 */
package fiber.core.impl.service;

import static fiber.core.impl.service.FilterFunctionsService.contains;
import static fiber.core.impl.service.FilterFunctionsService.greaterThan;
import static fiber.core.impl.service.FilterFunctionsService.lessEquals;
import static fiber.core.impl.service.FilterFunctionsService.like;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FilterFunctionsServiceTest {

    /**
     * Gives a short name to the two-argument static equals of FilterFunctionsService, so the
     * assertions below stay on one line.
     */
    private static boolean same(Object a, Object b) {
        return FilterFunctionsService.equals(a, b);
    }

    @Test
    void operandsArePromotedBeforeTheyAreCompared() {
        // "12" equals 12, so a numeric string is promoted to a number, and null equals only null,
        // never 0.
        assertTrue(same(1, 1L) && same(2, 2.0) && same("12", 12) && same(null, null));
        assertFalse(same(null, 0) || same("a", "A"));
        // These two values differ only in the last bit, and both round to the same double, so the
        // comparison must stay in long arithmetic to tell them apart.
        assertTrue(greaterThan(Long.MAX_VALUE, Long.MAX_VALUE - 1));
        assertTrue(greaterThan(2, 1.5) && lessEquals("abc", "abd") && lessEquals(java.sql.Date.valueOf("2020-01-01"),
            java.sql.Date.valueOf("2020-01-02")));
        assertTrue(contains(Arrays.asList(1, 2), 2L));
        // An ordering comparison rejects an operand it cannot order, whether a plain Object or
        // null, with IllegalArgumentException. Equality, by contrast, accepts null.
        assertThrows(IllegalArgumentException.class, () -> greaterThan(new Object(), 1));
        assertThrows(IllegalArgumentException.class, () -> lessEquals(null, 1));
    }

    @Test
    void likeMatchesPercentAndUnderscoreAndTheRestLiterally() {
        // A number is matched through its text: 12 fits "1_". A dot in the pattern is literal,
        // which is why "a.c" matches "a_c" but "abc" does not match "a.c".
        assertTrue(like("Hello", "H%o", true) && like("a.c", "a_c", true) && like(12, "1_", true));
        assertFalse(like("abc", "a.c", true) || like("hello", "H%", true) || like(null, "%", true));
        assertTrue(like("hello", "H%", false));
    }
}
