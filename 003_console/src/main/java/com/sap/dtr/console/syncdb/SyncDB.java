/*
 * Static data access for mount points and their entries in the tables that Database creates. Each
 * method builds its SQL in a PreparedStatementCreator and hands it to JDBCTemplate, using update
 * for writes and query for reads. Rows come back through a ResultSetToObjectFactory, a
 * ResultSetProcessor that fills a local holder, or a GeneratedKeyExtractor. Relative paths are
 * stored in the form made by normalizeRelativePath, and every entry lookup normalizes the same way
 * so that stored and queried strings match. Subtree operations pair an exact match with an escaped
 * LIKE prefix.
 */
package com.sap.dtr.console.syncdb;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.syncdb.internal.MountPointEntryImpl;
import com.sap.dtr.console.syncdb.internal.MountPointImpl;
import com.sap.dtr.console.syncdb.jdbc.EscapedSqlString;
import com.sap.dtr.console.syncdb.jdbc.GeneratedKeyExtractor;
import com.sap.dtr.console.syncdb.jdbc.JDBCTemplate;
import com.sap.dtr.console.syncdb.jdbc.PreparedStatementCreator;
import com.sap.dtr.console.syncdb.jdbc.ResultSetProcessor;
import com.sap.dtr.console.syncdb.jdbc.ResultSetToObjectFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class SyncDB {

	public static MountPoint createMountPoint(final String name, final File localFolder, final Path remotePath, 
			final String host, final int port, final Path workspacePath) {
		
		// The ID starts as 0 and is replaced by the identity value generated for the inserted row.
		final MountPointImpl mp = new MountPointImpl(0,name, localFolder, remotePath, host, port, workspacePath);
		
		PreparedStatementCreator psCreator = new PreparedStatementCreator() {
			
			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
				
				// RETURN_GENERATED_KEYS makes the generated ID available to keyExt, which reads it
				// from column 1.
				PreparedStatement ps = 
					conn.prepareStatement( "INSERT INTO MOUNTPOINT(NAME, LOCAL_PATH, REMOTE_PATH, REMOTE_WORKSPACE_PATH, HOST, PORT) " +
						"VALUES(?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
					ps.setString(1, name);
					// Stored as an absolute path, so a relative File is resolved against the
					// current working directory at insert time.
					ps.setString(2, localFolder.getAbsolutePath());
					ps.setString(3, remotePath.toString());
					ps.setString(4, workspacePath.toString());
					ps.setString(5, host);
					ps.setInt(6, port);
					return ps;
			}};
			
			GeneratedKeyExtractor keyExt = new GeneratedKeyExtractor() {

				public void extractKey(ResultSet resultSet) throws SQLException {
					mp.setID(resultSet.getInt(1));
				}
			}; 
	
		try {
			JDBCTemplate.update(psCreator, keyExt);
		}
		catch (RuntimeException e) {
			// The failure is expected as a RuntimeException whose cause is the SQLException. A
			// message containing "duplicate key" means the unique NAME was hit and becomes a
			// CommandLineException naming the mount point, while any other failure is rethrown
			// unchanged.
			if (e.getCause() instanceof SQLException) {
				String message = e.getCause().getMessage();
				if (message != null
						&& message.indexOf("duplicate key") != -1) {
					throw new CommandLineException(MessageFormat.format(
							Messages.getString("SyncDB.MountPointAlreadyExists_NameClash_Exception"), //$NON-NLS-1$
							name), e);
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		}
			
		return mp;
	}


	public static Iterator listMountPoints() {
		
		PreparedStatementCreator psCreator = new PreparedStatementCreator() {

			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
				return conn.prepareStatement("SELECT * FROM MOUNTPOINT");
			}
		};
			
		// The factory maps each row to a MountPointImpl; the Iterator yields them as Object, so
		// callers cast to MountPoint.
		return JDBCTemplate.query(psCreator, 
			new ResultSetToObjectFactory() {

				public Object create(ResultSet rs) throws SQLException {
					
					int id = rs.getInt("ID");
					String localPath = rs.getString("LOCAL_PATH");
					String remotePath = rs.getString("REMOTE_PATH");
					String host = rs.getString("HOST");
					int port = rs.getInt("PORT");
					String name = rs.getString("NAME");
					String wsPath = rs.getString("REMOTE_WORKSPACE_PATH");
					
					return new MountPointImpl(id, name, new File(localPath), new Path(remotePath), host, port, new Path(wsPath));
				}}
			
		);
	}


	public static MountPoint getMountPoint(final String mountPointName) {
		
		// Starts with ID 0; the processor fills it only when a row matches.
		final MountPointImpl mp = new MountPointImpl();
		  
		PreparedStatementCreator psCreator = new PreparedStatementCreator() {
				
			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
				
				PreparedStatement statement = conn.prepareStatement("SELECT * FROM MOUNTPOINT" +
						" WHERE NAME = ?");
				statement.setString(1, mountPointName);
				return statement;

			}};
			
		ResultSetProcessor rsProcessor = new ResultSetProcessor() {

			public void processRow(ResultSet resultSet) throws SQLException {
				int id = resultSet.getInt("ID");
				String remotePath = resultSet.getString("REMOTE_PATH");
				String wsPath = resultSet.getString("REMOTE_WORKSPACE_PATH");
				String host = resultSet.getString("HOST");
				int port = resultSet.getInt("PORT");
				String localFolder = resultSet.getString("LOCAL_PATH");
								
				mp.setID(id);
				// Taken from the argument, which equals the NAME column because of the WHERE
				// clause.
				mp.setName(mountPointName);
				mp.setLocalFolder(new File(localFolder));
				mp.setRemotePath(new Path(remotePath));
				mp.setWorkspacePath(new Path(wsPath));
				mp.setHost(host);
				mp.setPort(port);
			}
		};
			
		JDBCTemplate.query(psCreator, rsProcessor);
			
		// ID 0 means no row matched, since the identity column starts at 1 by default; the unique
		// NAME allows at most one row.
		if (mp.getID() == 0) {
			return null;
		}
		else {
			return mp;
		}
	}


	public static Iterator findMountPoints(File localFolder) {
		return null;
	}


	public static void deleteMountPoint(final int mountPointID) {
		
		PreparedStatementCreator psCreator = new PreparedStatementCreator() {
				
			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
				
				// Entries are deleted before the mount point row, so no entry is left pointing at
				// a removed ID.
				PreparedStatement ps =
					conn.prepareStatement("DELETE FROM MOUNTPOINT_ENTRY WHERE " + 
						"MOUNTPOINT_ID = ?" );
					
				ps.setInt(1, mountPointID);
					
				return ps;
					
			}};
			
		JDBCTemplate.update(psCreator);
			
		psCreator = new PreparedStatementCreator() {
				
			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
					
				PreparedStatement ps =
					conn.prepareStatement("DELETE FROM MOUNTPOINT WHERE " + 
						"ID = ?" );
					
				ps.setInt(1, mountPointID);
					
				return ps;
					
			}};
			
		JDBCTemplate.update(psCreator);
	}


	public static void deleteMountPointEntries(final int mountPointID,  
			final Path mountPointEntryRelativePath) {
			
		PreparedStatementCreator psCreator = new PreparedStatementCreator() {
			
			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
				
				PreparedStatement ps =
					conn.prepareStatement("DELETE FROM MOUNTPOINT_ENTRY WHERE " + 
							"MOUNTPOINT_ID = ? AND "
							+ "RELATIVE_PATH LIKE ? ESCAPE ?");
					
					ps.setInt(1, mountPointID);
					
					// The prefix always ends in a slash so only descendants match. For a plain
					// path "src", the prefix is "/src/" and the pattern "/src/%" matches
					// "/src/a.java" but not "/srcx". For "." the pattern is "/%", matching every
					// entry of the mount point.
					String normalizedPath = normalizeRelativePath(mountPointEntryRelativePath);
					if (!normalizedPath.endsWith("/")) { //$NON-NLS-1$
						normalizedPath = normalizedPath + "/"; //$NON-NLS-1$
					}
					// EscapedSqlString escapes the prefix, and its escape sequence is bound to the
					// ESCAPE clause so the two agree.
					EscapedSqlString e = new EscapedSqlString(normalizedPath);
					ps.setString(2, e.getEscapedString() + "%");   //$NON-NLS-1$
					ps.setString(3, EscapedSqlString.getEscapeSequence());
					return ps;
					
				}};
				
			JDBCTemplate.update(psCreator);
			
			// The LIKE pattern never matches the path itself because of the trailing slash, so
			// this removes that exact entry.
			deleteMountPointEntry(mountPointID, mountPointEntryRelativePath);
	}


	public static MountPointEntry createMountPointEntry(final int mountPointID, final Path relativePath, final int isn, final String md5) {
		
		PreparedStatementCreator psCreator = new PreparedStatementCreator() {
				
			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
					
				PreparedStatement ps = 
					conn.prepareStatement("INSERT INTO MOUNTPOINT_ENTRY(MOUNTPOINT_ID, RELATIVE_PATH, ISN, MD5) " +
							"VALUES (?,?,?,?)");
					
				ps.setInt(1, mountPointID);
				// Inserting a path already stored for this mount point violates the primary key
				// and fails.
				ps.setString(2, normalizeRelativePath(relativePath));
				ps.setInt(3, isn);
					
				// A null MD5 is bound as SQL NULL of type VARCHAR, the column's type.
				if (md5 == null) {
					ps.setNull(4, Types.VARCHAR);
				}
				else {
					ps.setString(4, md5);
				}
				
				return ps;
					
			}};
			
		JDBCTemplate.update(psCreator);
			
		// Built from the arguments, not read back, so it keeps the caller's Path rather than the
		// normalized string.
		return new MountPointEntryImpl(mountPointID, relativePath, isn, md5);
	}


	public static MountPointEntry updateMountPointEntry(final int mountPointID, final Path relativePath, 
			final int isn, final String md5) {
	
		PreparedStatementCreator psCreator = new PreparedStatementCreator() {
				
			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
					
				PreparedStatement ps = conn.prepareStatement("UPDATE MOUNTPOINT_ENTRY" + 
					" SET ISN = ?, MD5 = ? WHERE MOUNTPOINT_ID = ? AND RELATIVE_PATH = ?");
					
				ps.setInt(1, isn);
					
				if (md5 == null) {
					ps.setNull(2, Types.VARCHAR);
				}
				else {
					ps.setString(2, md5);
				}
					
				ps.setInt(3, mountPointID);
				ps.setString(4, normalizeRelativePath(relativePath));
					
				return ps;
					
			}};
			
		JDBCTemplate.update(psCreator);

		// Built from the arguments whatever the number of updated rows, which is zero when no
		// entry has this path.
		return new MountPointEntryImpl(mountPointID, relativePath, isn, md5);

	}


	public static void updateMountPointEntryDepthInfinity(final int mountPointID, final Path relativePath, final int isn) {

		PreparedStatementCreator psCreator = new PreparedStatementCreator() {
				
			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
				// Sets the ISN on the entry and on every entry below it, leaving MD5 as it is. For
				// "a/b" it matches "/a/b" exactly and "/a/b/%" by prefix.
				PreparedStatement ps = conn.prepareStatement("UPDATE MOUNTPOINT_ENTRY"
						+ " SET ISN = ? WHERE MOUNTPOINT_ID = ? AND (RELATIVE_PATH = ? OR RELATIVE_PATH LIKE ? ESCAPE ?)");

				ps.setInt(1, isn);
				ps.setInt(2, mountPointID);

				String normalizedPath = normalizeRelativePath(relativePath);
				ps.setString(3, normalizedPath);
				String prefix = normalizedPath.endsWith("/") ? normalizedPath : normalizedPath + "/"; //$NON-NLS-1$ //$NON-NLS-2$
				EscapedSqlString e = new EscapedSqlString(prefix);
				ps.setString(4, e.getEscapedString() + "%"); //$NON-NLS-1$
				ps.setString(5, EscapedSqlString.getEscapeSequence());

				return ps;

			}
		};

		JDBCTemplate.update(psCreator);
	}


	public static boolean mountPointEntryExists(final int mountPointID, final Path relativePath) {
	
		PreparedStatementCreator psCreator = new PreparedStatementCreator() {

			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
				PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM MOUNTPOINT_ENTRY" +
						" WHERE MOUNTPOINT_ID = ?" +  
						" AND RELATIVE_PATH = ?");
				
				ps.setInt(1, mountPointID);
				ps.setString(2, normalizeRelativePath(relativePath));
				return ps;

			}};
			
		// A holder the anonymous processor can change; adding null for each row keeps at most one
		// element, and any row makes it non-empty.
		final Set exists = new HashSet();
			
		JDBCTemplate.query(psCreator, new ResultSetProcessor() {

			public void processRow(ResultSet resultSet) throws SQLException {
				exists.add(null); // add object to set, value is insignificant
			}
		});
			
		return !exists.isEmpty();
	}
	
	
	public static void deleteMountPointEntry(final int mountPointID,  
		final Path mountPointEntryRelativePath) {
		
		PreparedStatementCreator psCreator = new PreparedStatementCreator() {
				
			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
					
				PreparedStatement ps =
					conn.prepareStatement("DELETE FROM MOUNTPOINT_ENTRY WHERE " + 
						"MOUNTPOINT_ID = ? AND "
						+ "RELATIVE_PATH = ?");
					
				ps.setInt(1, mountPointID);
					
				// Exact match only; entries below this path stay, unlike in
				// deleteMountPointEntries.
				ps.setString(2, normalizeRelativePath(mountPointEntryRelativePath));
					
				return ps;
					
			}};
			
		JDBCTemplate.update(psCreator);

	}


	public static MountPointEntry getMountPointEntry(final int mountPointID,  final Path relativePath) {
		
		PreparedStatementCreator psCreator = new PreparedStatementCreator() {

			 public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
			 
				PreparedStatement ps = conn.prepareStatement("SELECT * FROM MOUNTPOINT_ENTRY" +
						" WHERE MOUNTPOINT_ID = ?" +  
						" AND RELATIVE_PATH = ?"); 
						
				ps.setInt(1, mountPointID);
				ps.setString(2, normalizeRelativePath(relativePath));
				return ps;
			 
			 }};
		
		// The primary key on mount point and path allows at most one row, so the list holds zero
		// or one entry.
		final List mp = new LinkedList();
		  	
		JDBCTemplate.query(psCreator, new ResultSetProcessor() {
				
			public void processRow(ResultSet resultSet) throws SQLException {
				int isn = resultSet.getInt("ISN");
				String md5 = resultSet.getString("MD5");
				
				// Uses the caller's Path, not the normalized RELATIVE_PATH column.
				mp.add(new MountPointEntryImpl(mountPointID, relativePath, isn, md5));
			}
		});
					
		if (mp.isEmpty()) {
			return null;
		}
		else {
			return (MountPointEntry) mp.get(0);
		}
	}

	
	/**
	 * converts a relative file system path into a path for the syncdb.
	 * The rule is: "/" + relativePath, whereas "." is converted to "/" 
	 */
	private static String normalizeRelativePath(Path relativePath) {
		
		// For example "src/A.java" is stored as "/src/A.java".
		String s = relativePath.toString();
		if (s.equals(".")) { //$NON-NLS-1$
			return "/"; //$NON-NLS-1$
		}
		else {
			return "/" + s; //$NON-NLS-1$
		}
	}

}
