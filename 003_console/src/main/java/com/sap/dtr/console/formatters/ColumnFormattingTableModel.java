package com.sap.dtr.console.formatters;

import com.sap.dtr.cmdlinefwk.support.io.ITableModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Decorator for an ITableModel, which can format values in cells.
 */
public class ColumnFormattingTableModel extends TableModelWrapper {
    /**
     * A later formatter for the same column replaces the earlier one.
     */
    private Map valueFormatters = new HashMap(); // Column (Integer) ->
                                                 // ValueFormatter

    /**
     * Constructor.
     * @param tm the undecorated table model.
     */
    public ColumnFormattingTableModel(ITableModel tm) {
        super(tm);
    }

    /**
     * Assigns a ValueFormatter for one or more columns.
     * @param column the column to be formatted
     * @param formatter the formatter for the values in that column(s),
     *        must not be null.
     * @return this ColumnFormattingTableModel
     */
    public ColumnFormattingTableModel addColumnFormatter(int column, ValueFormatter formatter) {
        this.valueFormatters.put(new Integer(column), formatter);
        return this;
    }

    /**
     * Assigns a ValueFormatter for one or more columns.
     * @param heading the header of the column(s) to be formatted.
     * @param formatter the formatter for the values in that column(s),
     *        must not be null.
     * @return this ColumnFormattingTableModel
     */
    public ColumnFormattingTableModel addColumnFormatter(String heading, ValueFormatter formatter) {
        // Matches every column whose heading equals the given one, but only columns present at the
        // time of the call; with no match nothing is registered.
        for (int column = 0; column < getColumnCount(); column++) {
            String columnHeading = getHeading(column);
            if (columnHeading != null && columnHeading.equals(heading)) {
                valueFormatters.put(new Integer(column), formatter);
            }
        }
        return this;
    }

    public String getValue(int row, int column) {
        // The formatter receives the wrapped model's raw value, which may be null.
        ValueFormatter formatter = (ValueFormatter) valueFormatters.get(new Integer(column));
        if (formatter != null) {
            return formatter.formatValue(super.getValue(row, column));
        } else {
            return super.getValue(row, column);
        }
    }

    public String getValue(int row, String columnHeading) {
        // Goes through getValue(int, int) so the first matching column is formatted; without a
        // match it falls back to the wrapped heading lookup.
        for (int column = 0; column < getColumnCount(); column++) {
            String ch = getHeading(column);
            if (ch != null && ch.equals(columnHeading)) {
                return getValue(row, column);
            }
        }
        return super.getValue(row, columnHeading);
    }

}
