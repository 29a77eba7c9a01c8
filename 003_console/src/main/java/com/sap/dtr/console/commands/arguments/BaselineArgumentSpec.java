/*
 * Defines a "baseline" command-line argument whose value is the full path that BaselineValue
 * derives from the raw text. Unlike the activity spec, each constructor calls the superclass
 * directly. The help text is looked up from the message bundle once, when the class loads, because
 * the field is static final.
 */
package com.sap.dtr.console.commands.arguments;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.console.commands.values.BaselineValue;

public class BaselineArgumentSpec extends ArgumentSpec {

  /** Container for the default description (help text). */
  private static final String DEFAULT_DESCRIPTION = Messages.getString("BaselineArgumentSpec.Baseline_ArgumentDescription");

  private static final String DEFAULT_NAME = "baseline";

  public BaselineArgumentSpec(String name, boolean isMandatory, String description) {
    super(name, isMandatory, description);
  }

  public BaselineArgumentSpec(boolean isMandatory, String description) {
    super(DEFAULT_NAME, isMandatory, description);
  }

  /**
   * Uses both defaults, so this spec is named "baseline" and shows the bundled help text.
   */
  public BaselineArgumentSpec(boolean isMandatory) {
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

    // The raw text is never returned itself; only the path BaselineValue builds from it is.
    return new BaselineValue(argument).getFullPath();

  }

}
