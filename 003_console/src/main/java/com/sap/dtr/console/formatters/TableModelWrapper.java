package com.sap.dtr.console.formatters;

import com.sap.dtr.cmdlinefwk.support.io.ITableModel;

/**
 * Base class for ITableModel implementations that base on another table model 
 * and only change a view on the data called "wrapped table". 
 * 
 */
public abstract class TableModelWrapper implements ITableModel
{

    /**
     * Stays null when the no-argument constructor is used until setWrappedTable runs. Every
     * forwarding method throws NullPointerException before then.
     */
    private ITableModel wrappedTable;

    /**
     * Constructor for TableModelWrapper.
     * Only for sub-classes that call setWrappedTable themselves later.
     */
    public TableModelWrapper()
    {    
    }

    /**
     * Constructor for TableModelWrapper.
     */
    public TableModelWrapper(ITableModel wrappedTable)
    {    
        this.wrappedTable = wrappedTable;
    }

    /**
     * A subclass must call this from its own constructor, after building its table and before any
     * forwarding method runs. Being final, it cannot be overridden.
     */
    protected final void setWrappedTable( ITableModel wrappedTable )
    {
        this.wrappedTable = wrappedTable;
    }

    /**
     * @see com.sap.dtr.cmdlinefwk.support.io.ITableModel#getColumnCount()
     */
    public int getColumnCount()
    {
        return wrappedTable.getColumnCount();
    }

    /**
     * @see com.sap.dtr.cmdlinefwk.support.io.ITableModel#getHeading(int)
     */
    public String getHeading(int column)
    {
        return wrappedTable.getHeading(column);
    }

    /**
     * @see com.sap.dtr.cmdlinefwk.support.io.ITableModel#getLongestValueLength(int)
     */
    public int getLongestValueLength(int column)
    {
        return wrappedTable.getLongestValueLength(column);
    }

    /**
     * @see com.sap.dtr.cmdlinefwk.support.io.ITableModel#getRowCount()
     */
    public int getRowCount()
    {
        return wrappedTable.getRowCount();
    }

    /**
     * @see com.sap.dtr.cmdlinefwk.support.io.ITableModel#getValue(int, int)
     */
    public String getValue(int row, int column)
    {
        return wrappedTable.getValue(row, column);
    }

    /**
     * @see com.sap.dtr.cmdlinefwk.support.io.ITableModel#hasHeadingRow()
     */
    public boolean hasHeadingRow()
    {
        return wrappedTable.hasHeadingRow();
    }

    /**
     * @see com.sap.dtr.cmdlinefwk.support.io.ITableModel#getValue(int, java.lang.String)
     */
    public String getValue(int row, String columnHeading)
    {
        return wrappedTable.getValue(row, columnHeading);
    }

}
