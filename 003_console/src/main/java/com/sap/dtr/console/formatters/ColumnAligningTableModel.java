package com.sap.dtr.console.formatters;

import com.sap.dtr.cmdlinefwk.support.io.ITableModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Decorator for an ITableModel, which can layout columns in left-, right- or center-allignment
 */
public class ColumnAligningTableModel extends TableModelWrapper {
    private final String BLANKS = "                                                            ";  //$NON-NLS-1$
    private final Integer LEFT = new Integer(0);
    private final Integer CENTER = new Integer(1);
    private final Integer RIGHT = new Integer(2);

    /**
     * Columns without their own alignment use this default, which starts as left.
     */
    private Integer defaultAlignment = LEFT;
    /**
     * Maps a column index to its alignment; a later call for the same column replaces the earlier
     * setting.
     */
    private Map columnAlignment = new HashMap();

    /**
     * Creates a ColumnAligningTableModel
     * @param table  the table to be aligned, must not be null.
     */
    public ColumnAligningTableModel(ITableModel table) {
        super(table);
    }

    /**
     * Sets the default alignment to "left".
     * @return the ColumnAligningTableModel.
     */
    public ColumnAligningTableModel defaultLeft() {
        this.defaultAlignment = LEFT;
        return this;
    }

    /**
     * Sets the default alignment to "center".
     * @return the ColumnAligningTableModel.
     */
    public ColumnAligningTableModel defaultCenter() {
        this.defaultAlignment = CENTER;
        return this;
    }

    /**
     * Sets the default alignment to "right".
     * @return the ColumnAligningTableModel.
     */
    public ColumnAligningTableModel defaultRight() {
        this.defaultAlignment = RIGHT;
        return this;
    }

    /**
     * Sets left-alignment for a column or columns.
     * @param column the column to be layout.
     * @return the ColumnAligningTableModel.
     */
    public ColumnAligningTableModel left(int column) {
        columnAlignment.put(new Integer(column), LEFT);
        return this;
    }

    /**
     * Sets center-alignment for a column or columns.
     * @param column the column to be layout.
     * @return the ColumnAligningTableModel.
     */
    public ColumnAligningTableModel center(int column) {
        columnAlignment.put(new Integer(column), CENTER);
        return this;
    }

    /**
     * Sets right-alignment for a column or columns.
     * @param column the column to be layout.
     * @return the ColumnAligningTableModel.
     */
    public ColumnAligningTableModel right(int column) {
        columnAlignment.put(new Integer(column), RIGHT);
        return this;
    }

    public String getHeading(int column) {
        return alignValue(column, super.getHeading(column));
    }

    public String getValue(int row, int column) {
        return alignValue(column, super.getValue(row, column));
    }

    /**
     * Headings and values are aligned alike, null stays null, and a column's own setting overrides
     * the default.
     */
    private String alignValue(int column, String value) {
        if (value == null) {
            return null;
        }
        Integer alignment = (Integer) columnAlignment.get(new Integer(column));
        if (alignment == null) {
            alignment = defaultAlignment;
        }
        if (alignment.equals(CENTER)) {
            return center(column, value);
        } else if (alignment.equals(RIGHT)) {
            return right(column, value);
        }
        // must be 'left' - no need to alter the value
        return value;
    }

    /**
     * Pads on the left up to the column's longest value length, e.g. longest 5 and "ab" give "
     * ab".
     */
    private String right(int column, String value) {
        int longestValueLength = getLongestValueLength(column);
        return BLANKS.substring(0, longestValueLength - value.length()) + value;
    }

    /**
     * Prepends half the difference, rounded down, and adds nothing after the value: longest 5 and
     * "ab" give d = 3, so one blank and " ab".
     */
    private String center(int column, String value) {
        int longestValueLength = getLongestValueLength(column);
        int d = longestValueLength - value.length();
        return BLANKS.substring(0, d / 2) + value;
    }
}
