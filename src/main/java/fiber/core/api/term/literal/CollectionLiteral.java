/*
 * Elements are read by index, from 0 up to getSize() minus one.
 */
package fiber.core.api.term.literal;

import fiber.core.api.term.Term;

/**
 * A literal collection, written [a, b, c].
 */
public interface CollectionLiteral extends Term {
    int getSize();
    Term getElement(int index);
}
