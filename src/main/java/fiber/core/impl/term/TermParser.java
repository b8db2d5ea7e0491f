/*
 * A recursive-descent parser with one token of lookahead: next() scans the token at position into
 * token, and each precedence level is a method that calls the next tighter one. accept consumes a
 * matching token, expect turns a mismatch into an error, and error reports the start column of the
 * current token. Every term is made through the factory with the one location. Names become
 * late-bound dot references, left for typing to resolve.
 */
package fiber.core.impl.term;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.ref.Reference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses the text of an FML expression into terms, all at one location. Lowest precedence
 * first: or; and; not; the comparisons == != &lt; &lt;= &gt; &gt;= (not chained); + -; * /;
 * unary -; then a primary followed by .name and [index]: a literal ('text', "text", 12, 3.5,
 * true, false), this, missing(reference), name(arguments), Service.name(arguments), a name,
 * (expression) or [element, ...].
 */
public class TermParser {

    /**
     * Words that identifier refuses as names; missing is not among them, so it stays a name unless
     * "(" follows it.
     */
    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "true", "false", "this");

    private final TermFactoryImpl factory;

    private final Location location;

    private final String text;

    private int position;

    private int tokenStart;

    /**
     * The current lookahead token; an empty string means the end of the text.
     */
    private String token;

    public TermParser(TermFactoryImpl factory, Location location, String text) {
        this.factory = factory;
        this.location = location;
        this.text = text;
    }

    /**
     * @throws IllegalArgumentException with what is wrong and its column in the text
     */
    public Term parse() {
        // Starts from the beginning on each call, so parse can be called again on the same text.
        position = 0;
        next();
        Term term = or();
        // Anything left over once the top level returns is an error: "a < b < c" stops after "a <
        // b" and fails with unexpected "<" at column 7.
        if (!token.isEmpty()) {
            throw error("unexpected \"" + token + "\"");
        }
        return term;
    }

    private void next() {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        tokenStart = position;
        int end = position + 1;
        // Past the end, c is 0 and the token becomes empty.
        char c = position < text.length() ? text.charAt(position) : 0;
        if (c == 0) {
            end = position;
        } else if (Character.isJavaIdentifierStart(c)) {
            while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
                end++;
            }
        } else if (Character.isDigit(c)) {
            // A dot joins a number only when a digit follows it, so "3.5" is one token, while "3."
            // followed by a letter scans as "3" and then ".".
            while (end < text.length() && (Character.isDigit(text.charAt(end))
                || text.charAt(end) == '.' && end + 1 < text.length() && Character.isDigit(text.charAt(end + 1)))) {
                end++;
            }
        } else if (c == '\'' || c == '"') {
            // A string runs to the next matching quote, with no escapes; indexOf returning -1
            // makes end 0, which marks a string with no closing quote.
            end = text.indexOf(c, position + 1) + 1;
            if (end == 0) {
                throw error("unterminated string");
            }
        } else if (text.startsWith("==", position) || text.startsWith("!=", position) || text.startsWith("<=", position)
            || text.startsWith(">=", position)) {
            // Two-character operators are tested before single characters, so "<=" does not scan
            // as "<" followed by "=".
            end = position + 2;
        } else if ("<>+-*/()[],.".indexOf(c) < 0) {
            // A lone "!" or "=" fails here, since only their two-character forms are tokens.
            throw error("unexpected \"" + c + "\"");
        }
        token = text.substring(position, end);
        position = end;
    }

    private boolean accept(String expected) {
        if (token.equals(expected)) {
            next();
            return true;
        }
        return false;
    }

    private void expect(String expected) {
        if (!accept(expected)) {
            throw error("expected \"" + expected + "\"" + (token.isEmpty() ? " at the end" : " before \"" + token + "\""));
        }
    }

    private IllegalArgumentException error(String message) {
        // Columns count from 1, so a token starting at index 0 is at column 1.
        return new IllegalArgumentException(message + " at column " + (tokenStart + 1));
    }

    private Term or() {
        Term term = and();
        while (accept("or")) {
            term = factory.newBinaryTerm(location, "or", term, and());
        }
        return term;
    }

    private Term and() {
        Term term = not();
        while (accept("and")) {
            term = factory.newBinaryTerm(location, "and", term, not());
        }
        return term;
    }

    private Term not() {
        // not calls itself, so "not not a" nests, and it binds looser than comparisons: "not a ==
        // b" negates the whole comparison.
        return accept("not") ? factory.newNotTerm(location, not()) : comparison();
    }

    private Term comparison() {
        Term term = sum();
        String operator = token;
        if (Arrays.asList("==", "!=", "<", "<=", ">", ">=").contains(operator)) {
            next();
            return factory.newBinaryTerm(location, operator, term, sum());
        }
        return term;
    }

    private Term sum() {
        Term term = product();
        // Left-associative: "a - b - c" builds (a - b) - c.
        while (token.equals("+") || token.equals("-")) {
            String operator = token;
            next();
            term = factory.newBinaryTerm(location, operator, term, product());
        }
        return term;
    }

    private Term product() {
        Term term = unary();
        while (token.equals("*") || token.equals("/")) {
            String operator = token;
            next();
            term = factory.newBinaryTerm(location, operator, term, unary());
        }
        return term;
    }

    private Term unary() {
        if (!accept("-")) {
            return postfix();
        }
        // Negating a numeric literal folds into a new literal of the same class: "-5" becomes
        // Integer -5 and "--5" becomes 5. Any other operand becomes 0 minus that operand.
        Term operand = unary();
        Object value = operand instanceof Literal ? ((Literal) operand).getValue() : null;
        if (value instanceof Integer || value instanceof Long || value instanceof Double) {
            return factory.newLiteral(location, value instanceof Integer ? (Object) (-(Integer) value)
                : value instanceof Long ? (Object) (-(Long) value) : (Object) (-(Double) value));
        }
        return factory.newBinaryTerm(location, "-", factory.newLiteral(location, 0), operand);
    }

    private Term postfix() {
        Term term = primary();
        while (true) {
            if (accept(".")) {
                String name = identifier();
                // A call after a bare name reads that name as a service: "Util.max(a, b)" becomes
                // an invocation with service Util. A name after a longer chain, or one with no "("
                // after it, stays a dot reference.
                boolean serviceName = term instanceof LateBoundDotReferenceImpl && ((LateBoundDotReferenceImpl) term).getBase() == null;
                term = serviceName && token.equals("(") ? invocation(((LateBoundDotReferenceImpl) term).getName(), name)
                    : factory.newDotReference(location, term, name);
            } else if (accept("[")) {
                Term index = or();
                expect("]");
                term = factory.newIndexLookup(location, term, index);
            } else {
                return term;
            }
        }
    }

    private Term primary() {
        // The token is saved before accept moves past it; the literal and boolean cases need it.
        String current = token;
        if (accept("(")) {
            Term term = or();
            expect(")");
            return term;
        } else if (accept("[")) {
            List<Term> elements = new ArrayList<Term>();
            if (!accept("]")) {
                do {
                    elements.add(or());
                } while (accept(","));
                expect("]");
            }
            return factory.newCollectionLiteral(location, elements);
        } else if (current.startsWith("'") || current.startsWith("\"")) {
            next();
            // The token still holds its quotes, which the substring drops.
            return factory.newLiteral(location, current.substring(1, current.length() - 1));
        } else if (!current.isEmpty() && Character.isDigit(current.charAt(0))) {
            next();
            return factory.newLiteral(location, number(current));
        } else if (accept("true") || accept("false")) {
            return factory.newBooleanConstant(location, current.equals("true"));
        } else if (accept("this")) {
            return factory.newThisReference(location, null);
        }
        String name = identifier();
        if (name.equals("missing") && accept("(")) {
            // The column of the token after "(" is saved so that a failure points at the argument,
            // not at ")".
            int start = tokenStart;
            Term reference = or();
            expect(")");
            // Only a reference may be tested, so missing(a.b) passes and missing(1) fails.
            if (!(reference instanceof Reference)) {
                tokenStart = start;
                throw error("missing() takes a name");
            }
            return factory.newIsMissingTerm(location, (Reference) reference);
        }
        // A following "(" makes a plain call with no service; otherwise the name is left
        // late-bound.
        return token.equals("(") ? invocation(null, name) : factory.newDotReference(location, null, name);
    }

    private Object number(String digits) {
        if (digits.contains(".")) {
            // A dot means a double. Digits alone try int first, then long: "2147483648" is too big
            // for an int and becomes a Long, so "-2147483648" is then negated as a Long.
            return Double.valueOf(digits);
        }
        try {
            return Integer.valueOf(digits);
        } catch (NumberFormatException e) {
            return Long.valueOf(digits);
        }
    }

    private Term invocation(String serviceName, String functionName) {
        expect("(");
        List<Term> arguments = new ArrayList<Term>();
        if (!accept(")")) {
            do {
                arguments.add(or());
            } while (accept(","));
            expect(")");
        }
        return factory.newInvocation(location, serviceName, functionName, arguments);
    }

    private String identifier() {
        String name = token;
        // Rejects the end of the text, tokens that do not start like identifiers, and keywords;
        // the end of the text gets its own message.
        if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0)) || KEYWORDS.contains(name)) {
            throw error(name.isEmpty() ? "expression ends too early" : "unexpected \"" + name + "\"");
        }
        next();
        return name;
    }
}
