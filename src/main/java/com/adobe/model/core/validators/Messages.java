/*
 * Localized validator strings, which Eclipse NLS loads from the bundle named by BUNDLE_NAME into
 * same-named static fields when the class loads.
 */
package com.adobe.model.core.validators;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.adobe.model.core.validators.messages"; //$NON-NLS-1$
    public static String ValidatorConfig_0;
    public static String ValidatorConfig_1;

    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages ()
    {
    }
}
