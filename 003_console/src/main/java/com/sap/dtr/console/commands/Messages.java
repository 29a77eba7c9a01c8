package com.sap.dtr.console.commands;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Externalized strings of one command, read from the named bundle,
 * e.g. <code>com.sap.dtr.console.commands.cdmessages</code>.
 * A missing bundle or key yields <code>!key!</code>; nothing is thrown.
 */
public class Messages {
    private final String baseName;

    public Messages(String baseName) {
        this.baseName = baseName;
    }

    public String getString(String key) {
        try {
            return ResourceBundle.getBundle(baseName).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
