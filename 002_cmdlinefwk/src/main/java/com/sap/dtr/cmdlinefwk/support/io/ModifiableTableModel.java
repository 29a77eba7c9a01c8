package com.sap.dtr.cmdlinefwk.support.io;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A modifiable table model. Allows adding new entries to the model.
 */
public class ModifiableTableModel implements ITableModel {

    /**
     * Counts are one past the highest index ever set, so gaps count. Setting only row 5 gives
     * rowCount 6, with rows 0 to 4 empty.
     */
    private int columnCount;
    private int rowCount;

    /**
     * Column keys are the index as a string. Cell keys are "row:column", e.g. row 2, column 3
     * gives "2:3".
     */
    private Map columnLengths = new HashMap();
    private Map headings = new HashMap();
    // will contain the values of all cells. This allows also an easy lookup of the value for any cell.
    private Map values = new HashMap();

    private String createColumnKey(int column) {
        return Integer.toString(column);
    }

    private String createValueKey(int row, int column) {
        return Integer.toString(row) + ":" + Integer.toString(column);
    }

    private String createValueKey(int row, String columnKey) {
        return Integer.toString(row) + ":" + columnKey;
    }

    /**
     * value must not be null. Its length also widens the column, so DefaultTableFormatter never
     * cuts a heading set here.
     */
    public ModifiableTableModel setHeading(int column, String value) {
        String key = createColumnKey(column);
        headings.put(key, value);

        checkColumnCount(column);
        checkColumnLength(column, value.length());
        return this;
    }

    /**
     * Adds or replaces the value in the table. Also updates the columnCount and columnLength, if necessary.
     */
    public ModifiableTableModel setValue(int row, int column, String value) {
        // A null value is stored and still raises the row and column counts, but it does not
        // affect the width. Replacing a value never shrinks the recorded width.
        String key = createValueKey(row, column);
        values.put(key, value);

        checkColumnCount(column);
        checkRowCount(row);
        if (value != null) {
            checkColumnLength(column, value.length());
        }

        return this;
    }

    /**
     * Update the columnCount field, if <code>column</code> is greater the entry of the current columnCount
     */
    private void checkColumnCount(int column) {
        if (column >= columnCount) {
            columnCount = column + 1;
        }
    }

    private void checkRowCount(int row) {
        if (row >= rowCount) {
            rowCount = row + 1;
        }
    }

    /**
     * Updates the maximum length the of values for this column.
     */
    private void checkColumnLength(int column, int length) {
        String key = createColumnKey(column);
        Integer currentLength = (Integer) columnLengths.get(key);
        if (currentLength == null || currentLength.intValue() < length) {
            columnLengths.put(key, new Integer(length));
        }
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getLongestValueLength(int column) {
        String key = createColumnKey(column);
        Integer width = (Integer) columnLengths.get(key);
        if (width == null) {
            return 0;
        }
        return width.intValue();
    }

    public boolean hasHeadingRow() {
        return headings.size() > 0;
    }

    public String getValue(int row, int column) {
        String key = createValueKey(row, column);
        return (String) values.get(key);
    }

    /**
     * Iterates over every key/value pair in the headings map and searches for the specified heading.
     * This is of course very inefficient, and can only be used in special situations.
     * If no key could found, null will be returned.
     */
    private String findColumnKeyForHeading(String heading) {
        for (Iterator iterator=headings.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry actEntry = (Map.Entry) iterator.next();
            if (actEntry.getValue().equals(heading)) {
                return (String) actEntry.getKey();
            }
        }
        return null;
    }

    /**
     * If no heading matches, the key becomes "row:null" and null is returned. With duplicate
     * headings, HashMap iteration order decides which column is used.
     */
    public String getValue(int row, String columnHeading) {
        String key = createValueKey(row, findColumnKeyForHeading(columnHeading));
        return (String) values.get(key);
    }

    public String getHeading(int column) {
        String key = createColumnKey(column);
        return (String) headings.get(key);
    }
}
