/*
 * Defines an "alias" option, short form "a", that takes an array of strings.
 */
package com.sap.dtr.console.commands.options;

import com.sap.dtr.cmdlinefwk.support.StringArrayOptionSpec;

import java.text.MessageFormat;

public class AliasOptionSpec extends StringArrayOptionSpec {

  public AliasOptionSpec(boolean isMandatory) {

    // The help text fills its single placeholder with a localized sample such as
    // Alias1=Namespace1, Alias2=Namespace2, ... built from the bundle words.
    super("alias", "a", isMandatory, MessageFormat.format(Messages.getString("AliasOptionSpec.Alias_OptionDescription"), new Object[] {
      Messages.getString("AliasOptionSpec.Alias")
        + "1"
        + "="
        + Messages.getString("AliasOptionSpec.Namespace")
        + "1"
        + ", "
        + Messages.getString("AliasOptionSpec.Alias")
        + "2"
        + "="
        + Messages.getString("AliasOptionSpec.Namespace")
        + "2"
        + ", ..."
    }));

  }

}
