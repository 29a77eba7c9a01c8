/*
 * Lists the allowed depth values 0, 1 and inf, each paired with a localized description from
 * Messages.
 */
package com.sap.dtr.console.commands.values;

import com.sap.dtr.cmdlinefwk.support.ListOfValues;

public class DepthValue extends ListOfValues {

    public DepthValue() {

        super("0", Messages.getString("DepthValue.Depth0_Description"), "1", Messages.getString("DepthValue.Depth1_Description"),
                "inf", Messages.getString("DepthValue.DepthInfinity_Description"));
    }

}
