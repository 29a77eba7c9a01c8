/*
 * Presents a wrapped table model without its first column by adding one to every column index, so
 * column 0 here reads column 1 beneath. It also trims the first four characters from each heading.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.support.io.ITableModel;
import com.sap.dtr.console.formatters.TableModelWrapper;

class RemoveFirstColumnTableModel extends TableModelWrapper {
    public RemoveFirstColumnTableModel(ITableModel m) {
        super(m);
    }

    public int getColumnCount() {
        return super.getColumnCount() - 1;
    }

    public String getHeading(int column) {
        // Throws StringIndexOutOfBoundsException for a heading shorter than four characters.
        return super.getHeading(column + 1).substring(4);
    }

    public int getLongestValueLength(int column) {
        return super.getLongestValueLength(column + 1);
    }

    public String getValue(int row, int column) {
        return super.getValue(row, column + 1);
    }
    
    /**
     * Lookup by heading is passed through with no index shift.
     */
    public String getValue(int row, String columnHeading) {
        return super.getValue(row, columnHeading);
    }
}
