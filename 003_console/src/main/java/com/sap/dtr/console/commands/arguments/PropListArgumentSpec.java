/*
 * Defines a command-line argument for a single propagation list, named "propagationList" by
 * default. Its value is the full path that PropListValue builds from the raw text. The two shorter
 * constructors fill in the default name and the bundled help text, which is resolved once when the
 * class loads.
 */
package com.sap.dtr.console.commands.arguments;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.console.commands.values.PropListValue;

public class PropListArgumentSpec extends ArgumentSpec {

  /** Container for the default description (help text). */
  private static final String DEFAULT_DESCRIPTION = Messages.getString("PropListArgumentSpec.PropagationList_ArgumentDescription");

  private static final String DEFAULT_NAME = "propagationList";

  public PropListArgumentSpec(String name, boolean isMandatory, String description) {
    super(name, isMandatory, description);
  }

  public PropListArgumentSpec(boolean isMandatory, String description) {
    super(DEFAULT_NAME, isMandatory, description);
  }

  public PropListArgumentSpec(boolean isMandatory) {
    super(DEFAULT_NAME, isMandatory, DEFAULT_DESCRIPTION);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.dtr.cmdlinefwk.ArgumentSpec#getArgumentValue(java.lang.String)
   */
  @Override
  public String getArgumentValue(String argument) {
    // Only one list is expected here; commas are not split, unlike the plural spec.
    return (new PropListValue(argument)).getFullPath();
  }

}
