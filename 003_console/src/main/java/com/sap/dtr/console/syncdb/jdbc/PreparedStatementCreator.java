package com.sap.dtr.console.syncdb.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Interface for creating {@link PreparedStatement}s.
 * In connection with {@link JDBCTemplate}.
 *
 */
public interface PreparedStatementCreator 
{
	/**
	 * Create and return an appropriate prepared statement. 
	 */
	public PreparedStatement createPreparedStatement ( Connection c ) throws SQLException;
}
