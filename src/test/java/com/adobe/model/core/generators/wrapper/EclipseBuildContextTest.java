/*
 * Feeds one context one message at each level, plus level 9 through log, then reads back the kept
 * arrays and the counters.
 */
package com.adobe.model.core.generators.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import fiber.core.impl.LocationImpl;

import org.junit.jupiter.api.Test;

/**
 * EclipseBuildContext keeps each message under its level: errors, warnings and info are kept
 * apart, debug is only printed, any other level counts as an error.
 */
class EclipseBuildContextTest {
	@Test
	void routesMessagesByLevel() {
		EclipseBuildContext context = new EclipseBuildContext(new LocationImpl("/ws/p/model.fml"));
		LocationImpl at = new LocationImpl("/ws/p/model.fml", 3, 7);
		// The {0} placeholder is filled from the argument, giving "unknown type Foo", and the
		// location object is kept as given.
		context.error(at, "unknown type {0}", "Foo");
		context.warn("deprecated");
		context.info("loaded");
		context.debug("detail");
		context.log(null, 9, "odd level", (Object[]) null);

		// getErrors holds both the error and the level-9 message, while getErrorCount reports 1,
		// so the count leaves out the message logged at level 9.
		assertEquals(2, context.getErrors().length);
		BuildMessage error = context.getErrors()[0];
		assertEquals("unknown type Foo", error.getMessage());
		assertEquals(EclipseBuildContext.ERROR_LEVEL, error.getMessageLevel());
		assertSame(at, error.getLocation());
		assertEquals(3, error.getLine());
		assertEquals("odd level", context.getErrors()[1].getMessage());
		assertEquals("deprecated", context.getWarnings()[0].getMessage());
		assertEquals(EclipseBuildContext.WARNING_LEVEL, context.getWarnings()[0].getMessageLevel());
		assertEquals(1, context.getInfo().length);
		assertEquals(1, context.getErrorCount());
		assertEquals(1, context.getWarningCount());
	}
}
