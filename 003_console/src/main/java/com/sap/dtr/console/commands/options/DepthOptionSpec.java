package com.sap.dtr.console.commands.options;

import com.sap.dtr.cmdlinefwk.Option;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesOptionSpec;
import com.sap.dtr.console.commands.values.DepthValue;

public class DepthOptionSpec extends ListOfValuesOptionSpec {

  /**
   * Constructs this object.
   * 
   * @param isMandatory
   *          <code>true</code> to indicate whether this option is
   *          mandatory.
   * @param description
   *          The description for this depth option.
   */
  public DepthOptionSpec(boolean isMandatory, String description) {

    // Allowed depth values come from DepthValue.
    super("depth", "d", isMandatory, description, new DepthValue());

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.dtr.cmdlinefwk.support.ListOfValuesOptionSpec#getOptionValue
   * (com.sap.dtr.cmdlinefwk.Option)
   */
  @Override
  protected Object getOptionValue(Option option) {

    // Only the exact, case-sensitive text "inf" is expanded to "infinity"; every other value
    // passes through unchanged.
    if (option.getValue().equals("inf")) {
      return "infinity";
    }

    return option.getValue();

  }

}
