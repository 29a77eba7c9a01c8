package com.sap.dtr.console.commands.options;

import com.sap.dtr.cmdlinefwk.support.ListOfValuesOptionSpec;
import com.sap.dtr.console.commands.values.IntegratePolicyValue;

public class IntegratePolicyOptionSpec extends ListOfValuesOptionSpec {

  /**
   * Constructs this object.
   * 
   * @param isMandatory
   *          <code>true</code> to indicate whether this option is
   *          mandatory.
   * @param description
   *          The description for this integrate policy option.
   */
  public IntegratePolicyOptionSpec(boolean isMandatory, String description) {

    // Option "policy" (alias "p"), limited to the values from IntegratePolicyValue. With no
    // override, the chosen value is passed on as parsed.
    super("policy", "p", isMandatory, description, new IntegratePolicyValue());

  }

}
