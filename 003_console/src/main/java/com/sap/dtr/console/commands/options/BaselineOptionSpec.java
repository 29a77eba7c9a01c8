package com.sap.dtr.console.commands.options;

import com.sap.dtr.cmdlinefwk.Option;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.commands.values.BaselineValue;

/**
 * String option "baseline" (alias "b") whose value is turned into the full path of one baseline.
 */
public class BaselineOptionSpec extends StringOptionSpec {

  /** Container for the default description (help text). */
  private static final String DEFAULT_DESCRIPTION = Messages.getString("BaselineOptionSpec.Baseline_OptionDescription");

  /**
   * Initializes the inner baseline option specification.
   * 
   * @param isMandatory
   *          <code>true</code> to indicate whether this option is
   *          mandatory.
   */
  public BaselineOptionSpec(boolean isMandatory) {

    // Falls back to the localized default help text taken from the message bundle.
    this(isMandatory, DEFAULT_DESCRIPTION);
  }

  /**
   * Initializes the inner baseline option specification.
   * 
   * @param isMandatory
   *          <code>true</code> to indicate whether this option is
   *          mandatory.
   * @param description
   *          The description for this baseline option.
   */
  public BaselineOptionSpec(boolean isMandatory, String description) {

    super("baseline", "b", isMandatory, description);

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

    // Unlike the activity and propagation list options, the value is treated as one baseline and
    // not split on commas.
    return (new BaselineValue(option.getValue())).getFullPath();

  }

}
