/*
 * Lists the allowed workspace types source and archive, each paired with a localized description
 * from Messages.
 */
package com.sap.dtr.console.commands.values;

import com.sap.dtr.cmdlinefwk.support.ListOfValues;

public class WorkspaceTypeValue extends ListOfValues {

    public WorkspaceTypeValue() {

        super("source", Messages.getString("WorkspaceTypeValue.SourceWorkspace_Description"), "archive", Messages
                .getString("WorkspaceTypeValue.ArchiveWorkspace_Description"));
    }

}
