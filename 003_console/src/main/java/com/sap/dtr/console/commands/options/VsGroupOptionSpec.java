package com.sap.dtr.console.commands.options;

import com.sap.dtr.cmdlinefwk.Option;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.commands.values.VsGroupValue;

/**
 * Option spec for the version set group. This option takes a
 * version set group name and resolves it to its full path.
 */
public class VsGroupOptionSpec extends StringOptionSpec {

  /**
   * Without an alias, the option can be given only by its full name.
   */
  public VsGroupOptionSpec(String name, boolean isMandatory, String description) {

    super(name, isMandatory, description);

  }

  public VsGroupOptionSpec(String name, String alias, boolean isMandatory, String description) {

    super(name, alias, isMandatory, description);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.dtr.cmdlinefwk.support.StringOptionSpec#getOptionValue(
   * com.sap.dtr.cmdlinefwk.Option)
   */
  @Override
  protected Object getOptionValue(Option option) {

    // The value may list several groups separated by commas. Each group is resolved to its full
    // path, and the paths are rejoined in the same order. Trailing empty entries are dropped by
    // split.
    String[] names = option.getValue().split(",");
    String paths = "";
    for (int i = 0; i < names.length; i++) {
      paths += (i > 0 ? "," : "") + new VsGroupValue(names[i]).getFullPath();
    }
    return paths;

  }

}
