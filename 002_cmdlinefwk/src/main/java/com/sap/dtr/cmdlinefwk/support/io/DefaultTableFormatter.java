package com.sap.dtr.cmdlinefwk.support.io;

import java.io.PrintWriter;

/**
 * This is the default formatter implementation for printing a table.
 * <ul>
 * <li>dynamically adjusts column length depending on number of characters</li>
 * </ul>
 */
public class DefaultTableFormatter implements ITableFormatter {

    /**
     * Cells are padded to their column width and separated by tabs, with no tab after the last
     * column.
     */
    public void print(ITableModel model, PrintWriter writer) {
        int columnCount = model.getColumnCount();
        
        if (model.hasHeadingRow()) {
            for (int j=0; j<columnCount; j++) {
                String heading = model.getHeading(j);
                // Headings are cut to the width the model reports if they are longer.
                int width = model.getLongestValueLength(j);
                alignLeft(writer, heading, width);
                if (j+1 < columnCount) {
                    writer.print("\t");
                }                
            }
            writer.println();
        }
        
        int rowCount = model.getRowCount();
        for (int i=0; i<rowCount; i++) {
            for (int j=0; j<model.getColumnCount(); j++) {
                int width = model.getLongestValueLength(j);
                String value = model.getValue(i, j);
                alignLeft(writer, value, width);
                if (j+1 < columnCount) {
                    writer.print("\t");
                }
            }
            writer.println();
        }
    }
    
    /**
     * This function aligns the String S at the left border. To do so, the corresponding number of blanks 
     * will be appended to S.
     * If S is already longer than width it is cut off, and will not extend the column length.
     *
     */
    private void alignLeft(PrintWriter w, String s, int width) {
        // print empty string if there is no value
        if (s == null) {
            // A null cell prints as blanks padded to the column width.
            s = "";
        }
        
        if (s.length() > width) {
            s = s.substring(0, width);
        }
        w.print(s);
        int spacesCount = width - s.length();
        for (int i=0; i<spacesCount; i++) {
            w.print(" ");
        }
    }
}
