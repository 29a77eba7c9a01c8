package com.sap.dtr.console.commands.options;

import com.sap.dtr.cmdlinefwk.support.ListOfNameValuesOptionSpec;

public class GroupOptionSpec extends ListOfNameValuesOptionSpec {

  /**
   * The keys accepted in name=value pairs. The array is static and not final, so changing it
   * affects every GroupOptionSpec.
   */
  static String[] supportedSpecs = {"state", "type", "name", "dname", "extState", "creator", "memberCreator"};

  /**
   * Constructs this object.
   * 
   * @param name
   *          The name of this option spec.
   * @param alias
   *          The (short) alias (style) of this option spec.
   * @param isMandatory
   *          <code>true</code> to indicate whether this option is
   *          mandatory.
   * @param description
   *          The description for this option spec.
   */
  public GroupOptionSpec(String name, String alias, boolean isMandatory, String description) {

    // The option name and alias are set by the caller; only the accepted keys are fixed.
    super(name, alias, isMandatory, description, supportedSpecs);

  }

}
