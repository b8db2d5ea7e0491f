/*
 * Builds the wrapper with null arguments through an anonymous subclass and checks makeRelativeTo
 * on literal paths: descending, climbing with "..", identical paths and devices.
 */
package com.adobe.model.core.generators.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

/**
 * CodeGenerationWrapper.makeRelativeTo gives the second path relative to the first, as the
 * wrapper uses it to find generated files in the project.
 */
class CodeGenerationWrapperTest {
	private final CodeGenerationWrapper wrapper = new CodeGenerationWrapper(null, null, null, null) {
		@Override
		protected void init(IFile file, IPath asPath) {
			// no workspace here: makeRelativeTo needs no state
		}
	};

	@Test
	void makesPathsRelative() {
		assertEquals("src/a/Order.as", wrapper.makeRelativeTo(new Path("/ws/p"), new Path("/ws/p/src/a/Order.as")).toString());
		// The common prefix is /a/b, leaving segment c to climb out of, so one ".." precedes
		// d/e.txt.
		assertEquals("../d/e.txt", wrapper.makeRelativeTo(new Path("/a/b/c"), new Path("/a/b/d/e.txt")).toString());
		assertEquals("../../x", wrapper.makeRelativeTo(new Path("/a/b"), new Path("/x")).toString());
		// Equal paths give the Path.EMPTY instance itself, and a path on another device comes back
		// as the same object, unchanged.
		assertSame(Path.EMPTY, wrapper.makeRelativeTo(new Path("/a/b"), new Path("/a/b")));
		IPath otherDevice = new Path("D:", "/a/b");
		assertSame(otherDevice, wrapper.makeRelativeTo(new Path("C:", "/a"), otherDevice));
		// Devices compare without case, so "c:" and "C:" share /a, leaving "b".
		assertEquals("b", wrapper.makeRelativeTo(new Path("c:", "/a"), new Path("C:", "/a/b")).toString());
	}
}
