/*
 * Exercises the nested error counting of BuildContextImpl and the filter its message level puts on
 * printing. The second test captures System.out and System.err and restores them in a finally.
 */
package fiber.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BuildContextImplTest {

    @Test
    void nestedScopesCountTheErrorsSinceTheirPush() {
        BuildContextImpl context = new BuildContextImpl(-1);
        context.error("before");
        // Each push opens a scope whose current count is the errors reported since that push, and
        // the outer count includes the inner ones. Here "before" lies outside both scopes; the
        // inner scope sees 1, the outer sees outer plus inner, 2, and the total is 3. The warning
        // counts in none of them.
        context.pushErrorCount();
        context.error("outer");
        context.pushErrorCount();
        assertEquals(0, context.getCurrentErrorCount());
        context.error(new LocationImpl("a.fml", 2, 3), "inner {0}", 1);
        context.warn("not an error");
        assertEquals(1, context.getCurrentErrorCount());
        assertEquals(1, context.popErrorCount());
        assertEquals(2, context.getCurrentErrorCount());
        assertEquals(2, context.popErrorCount());
        assertEquals(3, context.getErrorCount());
        assertEquals(1, context.getWarningCount());
    }

    @Test
    void logPrintsTheMessagesAtOrUnderTheLevel() {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            BuildContextImpl context = new BuildContextImpl();
            // Level 0 prints only errors, 1 adds warnings, 2 adds info and 3 adds debug. Errors
            // and warnings go to System.err, info and debug to System.out.
            for (int level = 0; level <= 3; level++) {
                context.setMessageLevel(level);
                context.error(new LocationImpl("m.fml", 4, 2), "e{0}", level);
                // A column of -1 is left out of the printed location, giving "m.fml:5" rather than
                // "m.fml:5:-1".
                context.warn(new LocationImpl("m.fml", 5, -1), "w{0}", level);
                context.info("i{0}", level);
                context.debug("d{0}", level);
            }
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        String nl = System.lineSeparator();
        assertEquals("ERROR m.fml:4:2: e0" + nl
            + "ERROR m.fml:4:2: e1" + nl + "WARNING m.fml:5: w1" + nl
            + "ERROR m.fml:4:2: e2" + nl + "WARNING m.fml:5: w2" + nl
            + "ERROR m.fml:4:2: e3" + nl + "WARNING m.fml:5: w3" + nl, err.toString());
        assertEquals("INFO: i2" + nl + "INFO: i3" + nl + "DEBUG: d3" + nl, out.toString());
    }
}
