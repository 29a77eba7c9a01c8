package com.sap.dtr.console.syncdb.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface for objects storing generated keys.
 * In connection with {@link JDBCTemplate}. 
 *
 */
public interface GeneratedKeyExtractor 
{
	/**
	 * Extract generated key from ResultSet and store it somewhere.
	 * @param rs Result set with generated keys. Set to first record by the method calling this method.
	 */
	public void extractKey ( ResultSet rs ) throws SQLException;
}
