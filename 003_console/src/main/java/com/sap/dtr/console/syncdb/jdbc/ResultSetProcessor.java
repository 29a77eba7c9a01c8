package com.sap.dtr.console.syncdb.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface for processing a dataset returned by a SELECT .
 * In connection with {@link JDBCTemplate}.
 *
 */
public interface ResultSetProcessor 
{
	/**
	 * Process the row dataset.
	 * @param rs Result set. Set to current row by the method calling {@link #processRow(ResultSet) processRow()}.
	 */
	public void processRow ( ResultSet rs ) throws SQLException;
}
