/*
 * Defines a "workspaceType" option, short form "t", that takes one of the values listed by
 * WorkspaceTypeValue and shows bundled help text.
 */
package com.sap.dtr.console.commands.options;

import com.sap.dtr.cmdlinefwk.support.ListOfValuesOptionSpec;
import com.sap.dtr.console.commands.values.WorkspaceTypeValue;

public class WorkspaceTypeOptionSpec extends ListOfValuesOptionSpec {

  public WorkspaceTypeOptionSpec(boolean isMandatory) {

    super("workspaceType", "t", isMandatory, Messages.getString("WorkspaceTypeOptionSpec.WorkspaceType_OptionDescription"),
      new WorkspaceTypeValue());
    
  }

}
