package com.sap.dtr.console.commands.options;

import com.sap.dtr.cmdlinefwk.Option;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.commands.values.ActivityValue;
import com.sap.dtr.console.commands.values.ActivityValueSet;

/**
 * String option "activity" (alias "a") whose value is turned into comma-separated full activity
 * paths.
 */
public class ActivityOptionSpec extends StringOptionSpec {

  /** Container for the default description (help text). */
  private static final String DEFAULT_DESCRIPTION = Messages.getString("ActivityOptionSpec.Activity_OptionDescription");

  /**
   * Initializes the inner activity option specification.
   * 
   * @param isMandatory
   *          <code>true</code> to indicate whether this option is
   *          mandatory.
   */
  public ActivityOptionSpec(boolean isMandatory) {

    this(isMandatory, DEFAULT_DESCRIPTION);
  }

  /**
   * Initializes the inner activity option specification.
   * 
   * @param isMandatory
   *          <code>true</code> to indicate whether this option is
   *          mandatory.
   * @param description
   *          The description for this activity option.
   */
  public ActivityOptionSpec(boolean isMandatory, String description) {

    // The alias "a" is also used by AliasOptionSpec, so both should not be registered on the same
    // command.
    super("activity", "a", isMandatory, description);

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

    // ActivityValueSet splits the raw value into activities. Each one is resolved to its full
    // path, and the paths are rejoined with commas in the same order.
    ActivityValue[] activities = new ActivityValueSet(option.getValue()).getActivities();
    // If the set yields no activities, the loop never runs and the option value is the empty
    // string.
    String paths = "";
    for (int i = 0; i < activities.length; i++) {
      paths += (i > 0 ? "," : "") + activities[i].getFullPath();
    }
    return paths;

  }

}
