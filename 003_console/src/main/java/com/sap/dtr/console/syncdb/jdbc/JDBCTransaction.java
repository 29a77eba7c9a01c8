package com.sap.dtr.console.syncdb.jdbc;

import com.sap.dtr.console.syncdb.Database;

import java.sql.SQLException;

/**
 * Provides means for executing code "atomically" in one transaction. 
 *
 */
public abstract class JDBCTransaction 
{
	/**
	 * Execute as one atomic transaction.
	 * Commits if executed without errors, otherwise rolls the transaction back.
	 */
	public final void execute ( )
	{
		// Starts true so that any throw from beginTransaction or performInTransaction leads to a
		// rollback in the finally block.
		boolean anyErrors = true;
		try
		{
			Database.beginTransaction();
			this.performInTransaction();
			anyErrors = false;
		}
		catch (Exception e)
		{
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			else
				throw new RuntimeException(e);
		}
		finally
		{
			// An SQLException from commit or rollback replaces any exception already propagating
			// out of the try block.
			try
			{
				if (anyErrors)
				{
					Database.rollbackTransaction();
				}
				else
				{
					Database.commitTransaction();
				}
			}
			catch (SQLException e)
			{
				throw new RuntimeException (e);
			}
		}	
	}
	
	/**
	 * Override this method to provide the transactional "mini program".
	 */
	protected abstract void performInTransaction () throws Exception;
}
