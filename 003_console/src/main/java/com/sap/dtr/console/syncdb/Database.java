/*
 * Manages one shared static embedded Derby connection for the sync database. start loads the
 * driver, opens or creates the database named by the syncdb.location system property, turns
 * auto-commit off and creates the two tables if they are missing. getConnection and
 * beginTransaction call start first, so the first use starts the database. Transactions are a
 * static flag plus commit and rollback on the shared connection, while stop and shutdown close one
 * database or the whole engine.
 */
package com.sap.dtr.console.syncdb;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class Database {

	private static final String DB_PROTOCOL = "jdbc:derby:";
	
	private static final String USR_ATTR = ";user=";
	private static final String PWD_ATTR = ";password=";
	private static final String DB_USER = "SA";
	private static final String DB_PASSWORD = "sa";
	
	   
	private static final String DB_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver"; 
	   
	
	/**
	 * Set only after the tables exist and are committed, so a start that throws is retried on the
	 * next call.
	 */
	private static boolean isStarted = false;
	private static Connection connection = null;
	/**
	 * Only records that a caller began a transaction; the connection already runs with auto-commit
	 * off.
	 */
	private static boolean inTransaction = false; 
	
	public static void start() throws SQLException {
		
		if (!isStarted) {
			
			try {
			   // Loading the class registers the embedded driver with DriverManager; a missing
			   // class is rethrown unchecked.
			   Class.forName(DB_DRIVER);
			}
			catch (ClassNotFoundException e) {
			   throw new RuntimeException(e);
			}
			
			String dbName = System.getProperty("syncdb.location", "syncdb");
			
			connection = DriverManager.getConnection(DB_PROTOCOL
					+ dbName + ";create=true" + USR_ATTR + DB_USER + PWD_ATTR + DB_PASSWORD);
			
			// With auto-commit off, the table creation and all later statements stay pending until
			// commit or rollback.
			connection.setAutoCommit(false);
	
			createTables(connection);
			connection.commit();
			isStarted = true;
			
		}
	}
		
	private static void createTables(Connection conn) throws SQLException {
		
		Statement statement = conn.createStatement();
		
		DatabaseMetaData metaData = conn.getMetaData();
		String dbUser = metaData.getUserName();
		// Derby stores unquoted names in upper case, so the lookup uses MOUNTPOINT in the
		// connected user's schema; no row means the table is missing.
		ResultSet rs = metaData.getTables(null, dbUser, "MOUNTPOINT", new String[] {"TABLE"});
		
		
		// create mount point table if not already existing
		if (!rs.next())	 {
			
			// NAME is unique, so a second mount point with the same name fails with a duplicate
			// key error.
			statement.executeUpdate(
				"CREATE TABLE MOUNTPOINT ( " +
					"ID INT NOT NULL GENERATED ALWAYS AS IDENTITY, " +
					"NAME VARCHAR(255) NOT NULL, " +
					"LOCAL_PATH VARCHAR(580) NOT NULL, " +
					"REMOTE_PATH VARCHAR(580) NOT NULL, " +
					"REMOTE_WORKSPACE_PATH VARCHAR(580) NOT NULL, " +
					"HOST VARCHAR(255) NOT NULL, " +
					"PORT INT NOT NULL, " +
					"UNIQUE (NAME) " +
				")");
		
		}
	
		rs = metaData.getTables(null, dbUser, "MOUNTPOINT_ENTRY", new String[] {"TABLE"});
		
		// create mount point entry table if not already existing
		if (!rs.next()) {
			
			// The primary key allows one entry per relative path within a mount point; MD5 may be
			// null.
			statement.executeUpdate(
				"CREATE TABLE MOUNTPOINT_ENTRY ( " +
					"MOUNTPOINT_ID INT NOT NULL, " +  
					"RELATIVE_PATH VARCHAR(580) NOT NULL, " +
					"ISN INT NOT NULL, " + 
					"MD5 VARCHAR(32), " +
					"PRIMARY KEY(MOUNTPOINT_ID , " +
									 "RELATIVE_PATH)" +
				")");
		}
		
	}

	
	
	/**
	 * Derby reports a completed shutdown by throwing SQLException, so the exception is expected
	 * and ignored here and in shutdown.
	 */
	public static void stop(String dbName) throws Exception {
	      
	    try {
	    	DriverManager.getConnection(DB_PROTOCOL + dbName + ";shutdown=true");
	    }
	    catch (SQLException e )
	    { 
	    	// ignore
	    }
	   
	}
	
	public static void shutdown() {
		try {
			// An empty database name shuts down the whole Derby engine, not a single database.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		}
		catch (SQLException e) {
			// ignore
		}
	}

	public static String driver() {
		return DB_DRIVER;
	}


	public static Connection getConnection() throws SQLException {
		
		start();
		return connection;
	}

	public static void beginTransaction() throws SQLException {
		
		start();
		inTransaction = true;
	}
	
	public static void commitTransaction() throws SQLException {
		
		connection.commit();
		inTransaction = false;
		
	}
	
	public static void rollbackTransaction() throws SQLException {
		
		if (connection != null) {
			connection.rollback();
		}
		inTransaction = false;
		
	}

	public static boolean inTransaction() {
		return inTransaction;
	}
	
}
