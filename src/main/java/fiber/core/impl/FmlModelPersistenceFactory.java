/*
 * Creates a new FmlModelLoader on every call, so callers never share a loader.
 */
package fiber.core.impl;

import fiber.core.impl.xml.FmlModelLoader;

/**
 * Gives the loader of FML model files.
 */
public class FmlModelPersistenceFactory {

    public FmlModelLoader newModelLoader() {
        return new FmlModelLoader();
    }
}
