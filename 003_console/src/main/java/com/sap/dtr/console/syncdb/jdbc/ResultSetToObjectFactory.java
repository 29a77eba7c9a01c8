package com.sap.dtr.console.syncdb.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps the current row to one object. It must not advance or close rs, because ResultSetIterator
 * moves the cursor.
 */
public interface ResultSetToObjectFactory 
{
	/**
	 * WARNING: caution with managing statements and connections! Statement gets always automatically closed
	 * upon a hasNext(), if no more rows follow; therefore use different statements for different result sets.
	 */
	public Object create ( ResultSet rs ) throws SQLException;
}
