/*
 * Resolves type expressions by name through a ResolverImpl built with null, then checks coercion
 * between them. Numbers widen along integer, long, float and double. An array coerces only to
 * opaque or to an array of opaque, and its element types never widen.
 */
package fiber.core.impl.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fiber.core.api.type.Type;
import fiber.core.impl.scope.ResolverImpl;

import org.junit.jupiter.api.Test;

class TypesTest {

    private final ResolverImpl resolver = new ResolverImpl(null);

    private boolean coerces(String from, String to) {
        return resolver.lookupType(from).canCoerceTo(resolver.lookupType(to));
    }

    @Test
    void typesWidenNumbersButNotTheirCollectionsAndEverythingToOpaque() {
        assertTrue(coerces("integer", "long") && coerces("long", "float") && coerces("float", "double"));
        assertFalse(coerces("double", "integer") || coerces("integer", "string") || coerces("opaque", "string"));
        // integer[][] reaches opaque[] because its element type integer[] coerces to opaque.
        assertTrue(coerces("integer[][]", "opaque[]") && coerces("date[][]", "opaque") && coerces("string[]", "opaque[]"));
        // Element-wise widening is not allowed, and neither is going between an array and a
        // scalar.
        assertFalse(coerces("integer[]", "double[]") || coerces("string", "opaque[]") || coerces("string[]", "string"));
        Type nested = resolver.lookupType("integer[][]");
        assertEquals("integer[][]", nested.getExpression());
        assertEquals("integer", nested.getLeafType().getExpression());
        // The same expression looked up twice gives equal types, and an array of an unknown leaf
        // gives null instead of throwing.
        assertEquals(nested, resolver.lookupType("integer[][]"));
        assertNull(resolver.lookupType("Unknown[]"));
    }
}
