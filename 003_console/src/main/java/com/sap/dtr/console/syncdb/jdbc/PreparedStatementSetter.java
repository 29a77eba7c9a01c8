/*
 * Callback that fills in the parameters of an already prepared statement.
 */
package com.sap.dtr.console.syncdb.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface PreparedStatementSetter 
{
	public void setValues ( PreparedStatement ps ) throws SQLException;
}
