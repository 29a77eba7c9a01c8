package com.sap.dtr.console.syncdb.jdbc;

import com.sap.dtr.console.syncdb.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Wraps common JDBC CRUD tasks like feeding a {@link PreparedStatement}
 * and persisting/returning the results. 
 *
 */
public final class JDBCTemplate 
{
	/**
	 * Insert data into the database using the specified statement.
	 * @param psCreator interface action to be memorized and invoked when required
	 * @param keyExtractor routine for extracting the database-assigned key 
	 */
	public static void update (PreparedStatementCreator psCreator, GeneratedKeyExtractor keyExtractor)
	{
		// Runs one statement inside the current transaction and hands the generated-key row to
		// keyExtractor. Outside a transaction it throws IllegalStateException. SQL errors become
		// RuntimeException, and the statement is closed either way.
		PreparedStatement ps = null;
		try
		{
			if (!Database.inTransaction()) throw new IllegalStateException (Messages.getString ("JDBCTemplate.UpdateNotPossibleOutsideOfTransaction_Exception")); //$NON-NLS-1$;
			ps = psCreator.createPreparedStatement (Database.getConnection());
			ps.executeUpdate ();
			// psCreator must prepare the statement so that generated keys are returned, or this
			// result set may have no rows.
			ResultSet rs = ps.getGeneratedKeys();
			// The return value of next() is not checked, so the extractor is called even when no
			// key row came back.
			rs.next ();
			keyExtractor.extractKey (rs);
		}
		catch (SQLException e )
		{
			throw new RuntimeException (e); 
		}
		finally
		{
			closePreparedStatement (ps);
		}
	}
	
	/**
	 * Insert data into the database using the specified statement.
	 * @param psCreator interface action to be memorized and invoked when required
	 */
	public static void update (PreparedStatementCreator psCreator)
	{
		PreparedStatement ps = null;
		try
		{
			if (!Database.inTransaction()) throw new IllegalStateException (Messages.getString ("JDBCTemplate.UpdateNotPossibleOutsideOfTransaction_Exception")); //$NON-NLS-1$;
			ps = psCreator.createPreparedStatement (Database.getConnection());
			ps.executeUpdate ();
		}
		catch (SQLException e )
		{
			throw new RuntimeException (e); 
		}
		finally
		{
			closePreparedStatement (ps);
		}
	}
	
	/**
	 * Executes the batch that psCreator has already added to the statement. The update counts are
	 * discarded.
	 */
	public static void batchUpdate (PreparedStatementCreator psCreator)
	{
		PreparedStatement ps = null;
		try
		{
			if (!Database.inTransaction()) throw new IllegalStateException (Messages.getString ("JDBCTemplate.UpdateNotPossibleOutsideOfTransaction_Exception")); //$NON-NLS-1$;
			ps = psCreator.createPreparedStatement (Database.getConnection());
			ps.executeBatch ();
		}
		catch (SQLException e )
		{
			throw new RuntimeException (e); 
		}
		finally
		{
			closePreparedStatement (ps);
		}		
	}
	
	/**
	 * Execute a SQL query and process the result rows.
	 * @param psCreator interface action to be memorized and invoked when required
	 * @param rsProcessor interface action to be memorized and invoked for each result row 
	 */
	public static void query (PreparedStatementCreator psCreator, ResultSetProcessor rsProcessor)
	{
		// Unlike the update methods, queries do not require a transaction. The statement is closed
		// after the last row, so rsProcessor must not keep rs.
		PreparedStatement ps = null;
		try
		{
			ps = psCreator.createPreparedStatement (Database.getConnection());
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				rsProcessor.processRow(rs); 
		}
		catch (SQLException e )
		{
			throw new RuntimeException (e); 
		}
		finally
		{
			closePreparedStatement (ps);
		}
	}
	
	/**
	 * Execute a SQL query and return an iterator over the result rows.
	 * @param psCreator interface action to be memorized and invoked when required
	 * @param factory factory for creating an object that maps a result row dataset
	 */
	public static Iterator query (PreparedStatementCreator psCreator, ResultSetToObjectFactory factory)
	{
		PreparedStatement ps = null;
		try
		{
			ps = psCreator.createPreparedStatement (Database.getConnection());
			ResultSet rs = ps.executeQuery();
			// The statement is not closed here. ResultSetIterator closes it once hasNext() finds
			// no more rows, so the caller must iterate to the end to release it.
			return new ResultSetIterator (rs, factory, ps);
		}
		catch (SQLException e )
		{
			throw new RuntimeException (e);
		}
	}
	
	/**
	 * Close a {@link PreparedStatement} and wrap the exception into an unchecked one, if necessary.
	 * Accepts <code>null</code> values as ps, but this case is basically ignored. 
	 */
	private static void closePreparedStatement ( PreparedStatement ps )
	{
		// Null is ignored, so a finally block can pass ps even when createPreparedStatement threw
		// before ps was assigned.
		if (ps != null) 
			try
			{
				ps.close();
			}
			catch (SQLException e)
			{
				throw new RuntimeException ();
			}
	}
}
