package com.sap.dtr.cmdlinefwk.support.io;

/**
 * Model for ascii tables.
 */
public interface ITableModel {
    int getRowCount();
    int getColumnCount();
    
    /**
     * Gets the length of the longest value for the specified column.
     */
    int getLongestValueLength(int column);
    
    boolean hasHeadingRow();
    
    /**
     * DefaultTableFormatter treats a null value as an empty cell.
     */
    String getValue(int row, int column);
    String getValue(int row, String columnHeading);
    
    String getHeading(int column);
}
