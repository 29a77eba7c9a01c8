package com.sap.dtr.console.formatters;

import com.sap.dtr.cmdlinefwk.support.io.ITableModel;

/**
 * Decorator to add debugging output to an ITableModel 
 * for tracing.
 */
public class DebuggingTableModel extends TableModelWrapper {

    /**
     * Contructor.
     * @param table the ITableModel to be decorated.
     */
    public DebuggingTableModel(ITableModel table) {
        super(table);
    }

    public String getValue(int row, int column) {
        String value = super.getValue(row, column);
        // Every cell is bracketed, so null shows as "<>" and "abc" as "<abc>".
        return "<" + (value == null ? "" : value) + ">"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String getHeading(int column) {
        String value = super.getHeading(column);
        return "<" + (value == null ? "" : value) + ">"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public int getLongestValueLength(int column) {
        // Adds 2 for the brackets so widths match the bracketed values, e.g. 3 becomes 5.
        return 1 + super.getLongestValueLength(column) + 1;
    }
}
