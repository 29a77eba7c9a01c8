/*
 * Option spec for string-valued options; the first two constructors always require an attached
 * value.
 */
package com.sap.dtr.cmdlinefwk.support;

import com.sap.dtr.cmdlinefwk.OptionSpec;

/**
 * Sub-type of option spec, describing options of the type strings.
 */
public class StringOptionSpec extends OptionSpec {
    public StringOptionSpec(String name, boolean isMandatory, String description) {
        super(name, isMandatory, true, description);
    }

    public StringOptionSpec(String name, String alias, boolean isMandatory, String description) {
        super(name, alias, isMandatory, true, description);
    }
    
    /**
     * Unlike the other constructors, this one lets the caller decide through isValueRequired
     * whether a value must follow the option.
     */
    public StringOptionSpec(String name, String alias, boolean isMandatory, boolean isValueRequired, String description) {
          super(name, alias, isMandatory, isValueRequired, description);
    }
}
