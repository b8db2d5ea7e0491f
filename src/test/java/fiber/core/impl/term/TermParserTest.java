/*
 * Parses term text with TermParser and prints the tree back with TermDumper, which wraps every
 * nested binary operation in parentheses, so each expected string shows the grouping the parser
 * chose. The error cases check the message of the IllegalArgumentException, which names both the
 * problem and a one-based column.
 */
package fiber.core.impl.term;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fiber.core.impl.type.base.BaseTypesImpl;

import org.junit.jupiter.api.Test;

class TermParserTest {

    private static String parsed(String text) {
        return TermDumper.dump(new TermParser(new TermFactoryImpl(BaseTypesImpl.getInstance()), null, text).parse());
    }

    private static String error(String text) {
        return assertThrows(IllegalArgumentException.class, () -> parsed(text)).getMessage();
    }

    @Test
    void operatorsBindByPrecedenceAndPostfixesChain() {
        // Precedence from loosest to tightest here is or, and, ==, +, *, then unary minus, while
        // "not" applies only to a. Only a stands left of "or", and everything after it nests to
        // the right.
        assertEquals("not a or (b and (c == (1 + (2 * -3))))", parsed("not a or b and c == 1 + 2 * -3"));
        // Subtraction groups to the left, and a unary minus is dumped as "0 - c".
        assertEquals("(a - b) - (0 - c)", parsed("a - b - -c"));
        // A double-quoted string is dumped with single quotes, and the "this." prefix inside COUNT
        // is dropped.
        assertEquals("Svc.f(x.y[0], [1, 'two', 2.5], missing(z), COUNT(items), this)",
            parsed("Svc.f(x.y[0], [1, \"two\", 2.5], missing(z), COUNT(this.items), this)"));
    }

    @Test
    void syntaxErrorsTellWhatAndWhere() {
        // "a +" is three characters long, so running out of input is reported one past the end, at
        // column 4.
        assertEquals("expression ends too early at column 4", error("a +"));
        assertEquals("unexpected \"b\" at column 3", error("a b"));
        assertEquals("unterminated string at column 5", error("a + 'x"));
        assertEquals("missing() takes a name at column 9", error("missing(1 + a)"));
        assertEquals("expected \")\" at the end at column 4", error("f(a"));
        assertEquals("unexpected \"#\" at column 1", error("#"));
    }
}
