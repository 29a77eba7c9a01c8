package com.sap.dtr.console.formatters;

import com.sap.dtr.cmdlinefwk.support.io.ITableModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Transforms a table model so that its rows are sorted by the value 
 * in a given column number.
 */
public class SortedTableModel
    extends TableModelWrapper
    implements com.sap.dtr.cmdlinefwk.support.io.ITableModel
{
    /**
     * oldRow[sortedRow] is the wrapped table's row number, sized to its row count when sort ran.
     */
    int[] oldRow;
    
    public SortedTableModel(ITableModel m, int columnToSort )
    {
        super( m );
        sort( columnToSort );
    }

    /**
     * Builds the mapping from sorted row numbers to the rows of the wrapped table.
     */
    public void sort(int columnToSort)
    {
        // each value maps to all rows holding it, so rows with equal values are kept
        TreeMap valueOfSortedColumn2oldRowNr = new TreeMap();
        // Leading rows with no value are grouped under this initial value.
        String value = "";
        for( int i = 0; i< getRowCount(); i++ ) 
        {
            // a row without a value holds further values of the row above: it stays under that row
            String cell = super.getValue( i, columnToSort );
            value = cell != null ? cell : value;
            List rows = (List) valueOfSortedColumn2oldRowNr.get( value );
            if( rows == null )
            {
                rows = new ArrayList();
                valueOfSortedColumn2oldRowNr.put( value, rows );
            }
            rows.add( new Integer( i ) );
        }
        oldRow = new int[ getRowCount() ];
        int j =0;
        // TreeMap yields values in case-sensitive String order. Rows with equal values keep their
        // original relative order.
        for (Iterator i = valueOfSortedColumn2oldRowNr.values().iterator(); i.hasNext(); )
        {
            for (Iterator r = ((List)i.next()).iterator(); r.hasNext(); )
            {
                oldRow[j++] = ((Integer)r.next()).intValue();
            }
        }
    }

    
    /**
     * @see com.sap.dtr.cmdlinefwk.support.io.ITableModel#getValue(int, int)
     */
    public String getValue(int row, int column)
    {
        // Only rows are remapped; row count, headings and column widths pass through unchanged.
        return super.getValue( oldRow[row], column );
    }

    /**
     * @see com.sap.dtr.cmdlinefwk.support.io.ITableModel#getValue(int, java.lang.String)
     */
    public String getValue(int row, String columnHeading)
    {
        return super.getValue( oldRow[row], columnHeading );
    }

}
