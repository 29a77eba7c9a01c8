package com.sap.dtr.console.commands.options;

import com.sap.dtr.cmdlinefwk.Option;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.commands.values.PropListValue;
import com.sap.dtr.console.commands.values.PropListValueSet;

/**
 * String option "propagationlist" (alias "p") whose value is turned into comma-separated full
 * paths of propagation lists.
 */
public class PropListOptionSpec extends StringOptionSpec {

  /** Container for the default description (help text). */
  private static final String DEFAULT_DESCRIPTION = Messages.getString("PropListOptionSpec.PropagationList_OptionDescription");

  /**
   * Initializes the inner propagation list option specification.
   * 
   * @param isMandatory
   *          <code>true</code> to indicate whether this option is
   *          mandatory.
   */
  public PropListOptionSpec(boolean isMandatory) {

    this(isMandatory, DEFAULT_DESCRIPTION);

  }

  /**
   * Initializes the inner propagation list option specification.
   * 
   * @param isMandatory
   *          <code>true</code> to indicate whether this option is
   *          mandatory.
   * @param description
   *          The description for this propagation list option.
   */
  public PropListOptionSpec(boolean isMandatory, String description) {

    // The alias "p" is also used by IntegratePolicyOptionSpec, so a command can register only one
    // of the two.
    super("propagationlist", "p", isMandatory, description);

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

    // PropListValueSet splits the raw value into lists. Each is resolved to its full path, and the
    // results are rejoined with commas in their original order.
    PropListValue[] propLists = new PropListValueSet(option.getValue()).getPropLists();
    // An empty set gives the empty string, because the loop body never runs.
    String paths = "";
    for (int i = 0; i < propLists.length; i++) {
      paths += (i > 0 ? "," : "") + propLists[i].getFullPath();
    }
    return paths;

  }

}
