package com.sap.dtr.cmdlinefwk.support;

import com.sap.dtr.cmdlinefwk.Option;
import com.sap.dtr.cmdlinefwk.OptionSpec;

/**
 * Option which does not require a value after the option name.
 * When an option matching the name is given, the corresponding property in the
 * bean is set to java.lang.Boolean.TRUE. The same name prefixed with "no"
 * also matches and sets the property to java.lang.Boolean.FALSE.
 */
public class BooleanOptionSpec extends OptionSpec
{

  public BooleanOptionSpec(String name, boolean isMandatory, String description)
  {
    super(name, isMandatory, false, description);
  }

  public BooleanOptionSpec(String name, String alias, boolean isMandatory, String description)
  {
    super(name, alias, isMandatory, false, description);
  }

  public boolean nameMatches(String optionName)
  {
    // "noverbose" matches an option named "verbose" because the two-character prefix is stripped
    // before matching again.
    return super.nameMatches(optionName) || 
           (optionName.startsWith("no") && super.nameMatches(optionName.substring(2)));
  }

  protected Object getOptionValue(Option option)
  {
  	String nOptionName = option.getName();
    // The exact name is tested first, so an option whose own name begins with "no" yields TRUE,
    // not FALSE.
    if(!super.nameMatches(nOptionName) && nOptionName.startsWith("no"))
        return Boolean.FALSE;
    return Boolean.TRUE;
  }
}
