/*
 * Keeps an on/off flag with a scope and level, and turns them into URL query parameters.
 */
package com.sap.dtr.console;

import java.util.HashMap;
import java.util.Map;

public class SATStatus {
    private boolean isOn;
    private String scope;
    private String level;

    public void switchOn(String scope, String level) {
        isOn = true;
        this.scope = scope;
        this.level = level;

    }

    public void switchOff() {
        isOn = false;
    }

    public boolean isOn() {
        return isOn;
    }

    /**
     * The map is built even when switched off; scope "a" with level "2" gives "scope-a;level-2",
     * and before any switchOn both print as "null".
     */
    public Map getUrlQueryParamers() {
        final Map parameters = new HashMap();

        parameters.put("SAP-SAT", "scope-" + scope + ";level-" + level);

        return parameters;
    }


}
