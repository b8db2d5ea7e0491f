/*
 * Null-tolerant string helpers. Each method checks for null first and answers with null, false or
 * true instead of throwing, then works on the characters directly. The methods share no state and
 * can be called in any order.
 */
package fiber.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    /**
     * Private, so the class is only used through its static methods.
     */
    private StringUtils() {
    }

    /**
     * @return True if the string is {@code null} or empty
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * @return True if the string is {@code null}, empty or only whitespace
     */
    public static boolean isBlank(String str) {
        // A null string skips the loop and, like an empty one, reaches the final true; the first
        // non-whitespace character ends the scan with false.
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return The string with every {@code searchChar} replaced by {@code replaceChar}, or
     *         {@code null} for {@code null}
     */
    public static String replaceChars(String str, char searchChar, char replaceChar) {
        return str == null ? null : str.replace(searchChar, replaceChar);
    }

    /**
     * @return The string with its first character in lower case, so "Order" gives "order";
     *         {@code null} and empty strings are returned as they are
     */
    public static String uncapitalize(String str) {
        // The guard is needed because charAt(0) would throw on an empty string.
        if (isEmpty(str)) {
            return str;
        }
        return Character.toLowerCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * Splits a string at a separator. Tokens are not trimmed and empty tokens are left out, so
     * "a,,b " gives ["a", "b "].
     *
     * @return The tokens, or {@code null} for {@code null}
     */
    public static String[] split(String str, char separator) {
        if (str == null) {
            return null;
        }
        List<String> tokens = new ArrayList<String>();
        int start = 0;
        // The loop runs one past the end so the last token is flushed. Tracing "a,,b " on ',':
        // index 1 adds "a" and sets start to 2, index 2 adds nothing because it equals start, and
        // index 5 (the end) adds "b ". An empty string gives an empty array.
        for (int i = 0; i <= str.length(); i++) {
            if (i == str.length() || str.charAt(i) == separator) {
                if (i > start) {
                    tokens.add(str.substring(start, i));
                }
                start = i + 1;
            }
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    /**
     * @return True if {@code str} contains {@code searchStr} regardless of case; false if either
     *         is {@code null}
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        if (str == null || searchStr == null) {
            return false;
        }
        int length = searchStr.length();
        // The bound keeps every compared region inside str; an empty searchStr matches at index 0,
        // so it is found in any string, the empty one included.
        for (int i = 0; i + length <= str.length(); i++) {
            if (str.regionMatches(true, i, searchStr, 0, length)) {
                return true;
            }
        }
        return false;
    }
}
