/*
 * Parses alias=namespace definitions into a map from alias to Namespace, throwing a
 * CommandLineException for any entry that lacks '='.
 */
package com.sap.dtr.console.commands.values;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.namespace.Namespace;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class AliasSetValue {

    private String[] aliases;

    private Map aliasMap = new HashMap();

    public AliasSetValue(final String[] aliases) {

        this.aliases = aliases;

        init();
    }

    private void init() {

        // A null array leaves the map empty.
        if (aliases == null) {
            return;
        }

        for (int i = 0; i < aliases.length; i++) {
            final String aliasDef = aliases[i];

            int indexOfEquals = aliasDef.indexOf('=');
            if (indexOfEquals == -1) {
                throw new CommandLineException(MessageFormat.format(Messages.getString("AliasSetValue.InvalidAlias_Exception"), aliasDef,
                        Messages.getString("AliasSetValue.Alias") + "=" + Messages.getString("AliasSetValue.Namespace")));
            }

            // Splits at the first '=', so " p = urn:x=y " gives alias p and namespace urn:x=y
            // after trimming.
            final String alias = aliasDef.substring(0, indexOfEquals).trim();
            final String nsString = aliasDef.substring(indexOfEquals + 1).trim();

            // An alias already known to Namespace keeps its registered namespace and ignores the
            // given string; a repeated alias overwrites the earlier map entry.
            Namespace namespace = Namespace.getByAlias(alias);
            if (namespace == null) {
                namespace = new Namespace(nsString, alias);
            }

            aliasMap.put(alias, namespace);
        }
    }

    public Map getAliasMap() {

        return aliasMap;
    }
}
