package com.sap.dtr.console.syncdb.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Allows looping over a {@link ResultSet} like over any other {@link Iterator},
 * instead of using rs.next() inside a while loop.
 * 
 * @see #hasNext()
 *
 */
public class ResultSetIterator implements Iterator 
{
	private ResultSet rs;
	private ResultSetToObjectFactory factory;
	private final PreparedStatement statementToClose;
	
	/**
	 * Owns statementToClose and closes it only when hasNext() returns false.
	 */
	public ResultSetIterator ( ResultSet rs, ResultSetToObjectFactory factory, PreparedStatement statementToClose )
	{
		this.rs = rs;
		this.factory = factory;
		this.statementToClose = statementToClose;
	}
	
	
	/**
	 * Return <code>true</code> if {@link ResultSet} variable can be set to a valid row.
	 * WARNING: Caution with managing statements and connections! Statement gets always automatically closed
	 * upon a hasNext(), if no more rows follow; therefore use different statements for different result sets.
	 */
	public boolean hasNext() 
	{
		try
		{
			// hasNext() advances the cursor itself, so calling it twice in a row skips a row.
			boolean hasNext = rs.next ();
			if (!hasNext)
				/*
				 * No more rows: release the statement.
				 */
				statementToClose.close();
			return hasNext;
		} catch (SQLException e)
		{
			throw new RuntimeException (e);
		}
	}

	/**
	 * Returns the object created by the factory from the current row.
	 */
	public Object next() 
	{
		try
		{
			// Does not advance the cursor. Each object corresponds to the row reached by the last
			// hasNext() that returned true.
			return this.factory.create (this.rs);
		} catch (SQLException e)
		{
			throw new RuntimeException (e);
		}
	}

	public void remove() 
	{
		throw new UnsupportedOperationException ();
	}

}
