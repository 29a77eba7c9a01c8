/*
 * Defines the allowed integrate policies keep, integrate and force as value and description pairs,
 * with descriptions looked up in Messages.
 */
package com.sap.dtr.console.commands.values;

import com.sap.dtr.cmdlinefwk.support.ListOfValues;

public class IntegratePolicyValue extends ListOfValues {

    public IntegratePolicyValue() {

        super("keep", Messages.getString("IntegratePolicyValue.Keep_Description"), "integrate", Messages
                .getString("IntegratePolicyValue.Integrate_Description"), "force", Messages
                .getString("IntegratePolicyValue.Force_Description"));
    }
}
