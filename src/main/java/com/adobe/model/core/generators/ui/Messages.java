/*
 * Holds the dialog's localized texts: the static block has NLS fill each public static field from
 * the messages bundle entry with the same name.
 */
package com.adobe.model.core.generators.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  private static final String BUNDLE_NAME = "com.adobe.model.core.generators.ui.messages"; //$NON-NLS-1$
  public static String FileSelectionForDeletionDialog_0;
  public static String FileSelectionForDeletionDialog_1;
  public static String FileSelectionForDeletionDialog_3;
  public static String FileSelectionForDeletionDialog_4;
  public static String FileSelectionForDeletionDialog_5;
  public static String FileSelectionForDeletionDialog_6;
  public static String FileSelectionForDeletionDialog_7;
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Private so the class is used only through its static fields.
   */
  private Messages() {
  }
}
