package com.sap.dtr.console.formatters;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Externalized strings of this package (bundle <code>messages</code>).
 * A missing bundle or key yields <code>!key!</code>; nothing is thrown.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.sap.dtr.console.formatters.messages"; //$NON-NLS-1$

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
