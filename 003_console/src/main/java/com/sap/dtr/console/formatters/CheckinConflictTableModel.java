/*
 * Builds a four-column table from an array of check-in conflicts, then hands the filled table to
 * TableModelWrapper. Each conflict becomes one row holding the path of the conflicting version,
 * the path of the workspace version, the Vcr path and the name of the collision type.
 */
package com.sap.dtr.console.formatters;

import com.sap.dtr.cmdlinefwk.support.io.ModifiableTableModel;
import com.sap.dtr.console.model.CheckinConflict;

/**
 * Adaptor to proved an ITableModel from a set of CheckinConflicts.
 */
public class CheckinConflictTableModel extends TableModelWrapper {
    private ModifiableTableModel table;

    /**
     * Constructor.
     * @param conflicts the CheckinConflicts.
     */
    public CheckinConflictTableModel(CheckinConflict[] conflicts) {
        // populateTable must run first because it assigns the table field that setWrappedTable
        // then receives.
        populateTable(conflicts);
        setWrappedTable(table);
    }

    private void populateTable(CheckinConflict[] conflicts) {
        table = new ModifiableTableModel();
        // An empty array leaves a table with no headings and no rows.
        if (conflicts.length == 0){
            return;
        }
        table.setHeading(0, Messages.getString("CheckinConflictTableModel.ConflictingVersion")); //$NON-NLS-1$
        table.setHeading(1, Messages.getString("CheckinConflictTableModel.WorkspaceVersion")); //$NON-NLS-1$
        table.setHeading(2, Messages.getString("CheckinConflictTableModel.Vcr")); //$NON-NLS-1$
        table.setHeading(3, Messages.getString("CheckinConflictTableModel.ConflictType")); //$NON-NLS-1$

        for (int i = 0; i < conflicts.length; i++) {
            CheckinConflict c = conflicts[i];
            table.setValue(i, 0, c.getConflictingVersion().getPath().toString());
            table.setValue(i, 1, c.getWorkspaceVersion().getPath().toString());
            table.setValue(i, 2, c.getVcr().getPath().toString());
            table.setValue(i, 3, c.getCollisionType().getName());
        }
    }

}
