/*
 * Lists the allowed resource types act, proplist and vo as value and description pairs, with
 * descriptions taken from Messages.
 */
package com.sap.dtr.console.commands.values;

import com.sap.dtr.cmdlinefwk.support.ListOfValues;

public class ResourceTypeValue extends ListOfValues {

    public ResourceTypeValue() {

        super("act", Messages.getString("ResourceTypeValue.Activity_Description"), "proplist", Messages
                .getString("ResourceTypeValue.PropagationList_Description"), "vo", Messages
                .getString("ResourceTypeValue.VersionedObject_Description"));
    }

}
