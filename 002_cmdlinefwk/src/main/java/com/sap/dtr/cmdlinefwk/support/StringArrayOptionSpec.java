package com.sap.dtr.cmdlinefwk.support;

import com.sap.dtr.cmdlinefwk.OptionSpec;

/**
 * Sub-type of option spec, describing options of the array-type strings.
 * This kind of option must have an attached value.
 */
public class StringArrayOptionSpec extends OptionSpec {
    /**
     * Both constructors pass true as the value-required flag, so this option always takes an
     * attached value.
     */
    public StringArrayOptionSpec(String name, boolean isMandatory, String description) {
        super(name, isMandatory, true, description);
    }

    public StringArrayOptionSpec(String name, String alias, boolean isMandatory, String description) {
        super(name, alias, isMandatory, true, description);
    }
}
