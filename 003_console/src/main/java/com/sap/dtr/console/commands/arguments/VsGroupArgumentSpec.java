/*
 * Defines a "vsgroup" command-line argument that stands for a version set group. Its value is the
 * full path that VsGroupValue builds from the raw text. The two shorter constructors chain through
 * this(...) and fill in the default name and the bundled help text.
 */
package com.sap.dtr.console.commands.arguments;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.console.commands.values.VsGroupValue;

public class VsGroupArgumentSpec extends ArgumentSpec {

  private static final String DEFAULT_DESCRIPTION = Messages.getString("VsGroupArgumentSpec.VersionSetGroup_ArgumentDescription");

  private static final String DEFAULT_NAME = "vsgroup";

  public VsGroupArgumentSpec(String name, boolean isMandatory, String description) {

    super(name, isMandatory, description);

  }

  public VsGroupArgumentSpec(boolean isMandatory, String description) {

    this(DEFAULT_NAME, isMandatory, description);
  }

  public VsGroupArgumentSpec(boolean isMandatory) {

    this(DEFAULT_NAME, isMandatory, DEFAULT_DESCRIPTION);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.dtr.cmdlinefwk.ArgumentSpec#getArgumentValue(java.lang.String)
   */
  @Override
  public String getArgumentValue(String argument) {
    // The whole argument is treated as one group name, so commas are not split here.
    return (new VsGroupValue(argument)).getFullPath();
  }

}
