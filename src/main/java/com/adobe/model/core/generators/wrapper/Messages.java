/*
 * Supplies localized strings for code generation; Eclipse NLS loads the bundle named by
 * BUNDLE_NAME and copies each key's text into the public static String field of the same name.
 */
package com.adobe.model.core.generators.wrapper;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.adobe.model.core.generators.wrapper.messages"; //$NON-NLS-1$

    public static String CodeGenerationWrapper_0;

    public static String CodeGenerationWrapper_3;
    public static String CodeGenerationWrapper_4;
    public static String CodeGenerationWrapper_5;
    public static String CodeGenerationWrapper_6;
    public static String CodeGenerationWrapper_7;
    public static String CodeGenerationWrapper_8;

    /**
     * Runs once when the class loads, so the fields are filled before any code reads them.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages ()
    {
    }
}
