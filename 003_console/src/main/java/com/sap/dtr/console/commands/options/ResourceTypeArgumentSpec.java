package com.sap.dtr.console.commands.options;

import com.sap.dtr.cmdlinefwk.support.ListOfValuesArgumentSpec;
import com.sap.dtr.console.commands.values.ResourceTypeValue;

public class ResourceTypeArgumentSpec extends ListOfValuesArgumentSpec {

  /**
   * Constructs this object.
   * 
   * @param isMandatory
   *          <code>true</code> to indicate whether this
   *          argument specification is mandatory.
   * @param description
   *          The description for this resource type argument.
   */
  public ResourceTypeArgumentSpec(boolean isMandatory, String description) {

    super("resourcetype", isMandatory, description, new ResourceTypeValue());
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.dtr.cmdlinefwk.ArgumentSpec#getArgumentValue(java.lang.String)
   */
  @Override
  public String getArgumentValue(String argument) {

    // Short forms are expanded to the full resource type names, with case-sensitive matching. Any
    // other value, including a full name, is returned unchanged.
    if (argument.equals("act")) {
      return "activity";
    }
    else if (argument.equals("proplist")) {
      return "propagation_list";
    }
    else if (argument.equals("vo")) {
      return "versioned_object";
    }

    return argument;
  }

}
