package com.sap.dtr.cmdlinefwk.support;

import com.sap.dtr.cmdlinefwk.Option;
import com.sap.dtr.cmdlinefwk.OptionSpec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Sub-type of option spec, describing options of the form -xxx n1=v1,n2=v2.
 * This kind of option must have an attached value. The order is irrelevant.
 * Calling get on an option with this kind returns a Map of strings.
 */
public class ListOfNameValuesOptionSpec extends OptionSpec {
    private List allowedNames;

    public ListOfNameValuesOptionSpec(String name, boolean isMandatory, String description, String[] allowedNames) {
        super(name, isMandatory, true, description);
        this.allowedNames = Arrays.asList(allowedNames);
    }

    public ListOfNameValuesOptionSpec(String name, String alias, boolean isMandatory, String description, String[] allowedNames) {
        super(name, alias, isMandatory, true, description);
        this.allowedNames = Arrays.asList(allowedNames);
    }

    /**
     * Example: "a=1,b=2" gives {a=1, b=2}. A part that does not split into exactly two pieces
     * fails ("a", "a=", "a=1=2"), as does a name not in allowedNames. Empty parts between commas
     * are skipped by StringTokenizer. A repeated name keeps its last value.
     */
    protected Object getOptionValue(Option option) {
        Map ret = new HashMap();
        StringTokenizer tok = new StringTokenizer(option.getValue(), ",");
        while(tok.hasMoreTokens()){
            String[] parts = tok.nextToken().split("=");
            if (parts.length != 2){ 
                throw new IllegalArgumentException("for the option-part named \""+parts[0]+"\" no value was specified");
            }
            if ( allowedNames != null && !allowedNames.contains(parts[0])){
                throw new IllegalArgumentException("for the option-part named \""+parts[0]+"\" is unknown. Known option-part names are: " + allowedNames.toString());
            }
            ret.put(parts[0], parts[1]);
        }
        return ret;
    }
}
