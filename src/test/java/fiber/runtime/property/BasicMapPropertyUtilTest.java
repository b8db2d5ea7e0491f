package fiber.runtime.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BasicMapPropertyUtilTest
{
    /** A bean with a getter and a boolean getter. */
    public static class Bean
    {
        public String getName()
        {
            return "n";
        }

        public boolean isOpen()
        {
            return true;
        }
    }

    @Test
    void readsMapKeysAndBeanGetters()
    {
        PropertyUtility util = new BasicMapPropertyUtil();
        assertEquals(1, util.getValue(Map.of("a", 1), "a"));
        assertNull(util.getValue(Map.of("a", 1), "b"));
        assertNull(util.getValue(null, "a"));
        assertEquals("n", util.getValue(new Bean(), "name"));
        assertEquals(true, util.getValue(new Bean(), "open"));
        assertThrows(IllegalArgumentException.class, () -> util.getValue(new Bean(), "missing"));
    }
}
