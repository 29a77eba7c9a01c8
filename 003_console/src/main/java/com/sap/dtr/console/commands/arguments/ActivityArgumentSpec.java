/*
 * Defines an "activity" command-line argument whose value is the full path that ActivityValue
 * derives from the raw text. The two shorter constructors chain into the three-argument one,
 * filling in the default name and a help text read once from the message bundle.
 */
package com.sap.dtr.console.commands.arguments;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.console.commands.values.ActivityValue;

public class ActivityArgumentSpec extends ArgumentSpec {

  private static final String DEFAULT_DESCRIPTION = Messages.getString("ActivityArgumentSpec.Activity_ArgumentDescription");

  private static final String DEFAULT_NAME = "activity";

  public ActivityArgumentSpec(String name, boolean isMandatory, String description) {

    super(name, isMandatory, description);

  }

  public ActivityArgumentSpec(boolean isMandatory, String description) {

    this(DEFAULT_NAME, isMandatory, description);
  }

  public ActivityArgumentSpec(boolean isMandatory) {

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
    // A fresh ActivityValue is built for every call, so no parsed state is kept between arguments.
    return (new ActivityValue(argument)).getFullPath();
  }

}
