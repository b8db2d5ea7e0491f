package fiber.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void behavesAsTheCallersExpect() {
        assertTrue(StringUtils.isBlank(null) && StringUtils.isBlank(" \t") && !StringUtils.isBlank(" a"));
        assertTrue(StringUtils.isEmpty(null) && StringUtils.isEmpty("") && !StringUtils.isEmpty(" "));
        assertEquals("com/acme/model", StringUtils.replaceChars("com.acme.model", '.', '/'));
        assertNull(StringUtils.replaceChars(null, '.', '/'));
        assertEquals("order", StringUtils.uncapitalize("Order"));
        assertArrayEquals(new String[] { "fillAll", " byName" }, StringUtils.split("fillAll,, byName,", ','));
        assertTrue(StringUtils.containsIgnoreCase("select o from O o ORDER BY o.id", "order by"));
        assertFalse(StringUtils.containsIgnoreCase(null, "order by"));
    }
}
