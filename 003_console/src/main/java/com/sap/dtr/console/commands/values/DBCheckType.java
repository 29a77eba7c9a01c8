/*
 * Offers missingVHResources as the only allowed check value, paired with its fixed description.
 */
package com.sap.dtr.console.commands.values;

import com.sap.dtr.cmdlinefwk.support.ListOfValues;

public class DBCheckType extends ListOfValues {

    public DBCheckType() {

        super("missingVHResources",
                "checks for DAV_RESOURCE entries for version histories which are referenced from DAV_VCR but do not exist");
    }
}
