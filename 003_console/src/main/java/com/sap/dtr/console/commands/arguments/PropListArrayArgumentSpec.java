/*
 * Defines a command-line argument, named "propagationLists" by default, that takes several
 * propagation lists separated by commas. It turns each entry into the full path PropListValue
 * builds for it and joins those paths with commas. The shorter constructors supply the default
 * name and help text.
 */
package com.sap.dtr.console.commands.arguments;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.console.commands.values.PropListValue;

public class PropListArrayArgumentSpec extends ArgumentSpec {

  /** Container for the default description (help text). */
  private static final String DEFAULT_DESCRIPTION = Messages.getString("PropListArrayArgumentSpec.PropagationLists_ArgumentDescription");

  private static final String DEFAULT_NAME = "propagationLists";

  public PropListArrayArgumentSpec(String name, boolean isMandatory, String description) {
    super(name, isMandatory, description);
  }

  public PropListArrayArgumentSpec(boolean isMandatory, String description) {
    super(DEFAULT_NAME, isMandatory, description);
  }

  public PropListArrayArgumentSpec(boolean isMandatory) {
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
    // String.split drops trailing empty entries, so "a,b," gives two items. An empty argument
    // still gives one empty item. Spaces around the names are not trimmed.
    String args[] = argument.split(",");
    StringBuffer argBuf = new StringBuffer();
    for (int i = 0; i < args.length; ++i) {
      // Writing the comma before every item after the first keeps the result free of leading or
      // trailing separators. For example, "a,b" yields path(a) + "," + path(b).
      if (i > 0) {
        argBuf.append(",");
      }
      argBuf.append((new PropListValue(args[i])).getFullPath());
    }
    return argBuf.toString();
  }

}
