package com.sap.dtr.console.deltav;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.basis.Codecs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * All access to the SessionManager goes through a single (static) SessionManager instance.
 * As its name tells, SessionManager manages sessions and the current session.
 * @see Session
 */
public class SessionManager {

    private static SessionManager instance = new SessionManager();
    private Map                   sessions;
    private String                currentSessionID;

    private SessionManager() {
        sessions = new TreeMap();
    }

    /**
     * @return singleton instance of the SessionManager class.
     */
    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * @return The current session.
     * @throws CurrentSessionNotSetException when current session is not set.
     */
    public Session currentSession() throws CurrentSessionNotSetException {
        if ( currentSessionID == null ) {
            throw new CurrentSessionNotSetException();
        }
        return (Session) sessions.get(currentSessionID);
    }

    /**
     * @return The user of the current session or null if not set.
     */
    public String currentUser() {
        try {
            return currentSession().getUser();
        } catch (CurrentSessionNotSetException e) {
            return null;
        }
    }

    /**
     * Changes the current session, given by the provided sessionID. If a session with the provided ID
     * can't be found, a NonExistentSessionException is thrown.
     * @param sessionID
     * @throws NonExistentSessionException if a session with provided sessionID can't be found.
     */
    public void setCurrentSession(String sessionID) throws NonExistentSessionException {
        if ( sessions.containsKey(sessionID) ) {
            this.currentSessionID = sessionID;
        } else {
            throw new NonExistentSessionException(sessionID);
        }
    }

    /**
     * @return true, if current session is set, false otherwise.
     */
    public boolean hasCurrent() {
        return (currentSessionID != null);
    }

    /**
     * @param sessionID
     * @return true, if current session is set and its ID is equal to the sessionID,
     * false otherwise.
     */
    public boolean isCurrent(String sessionID) {
        return sessionID.equals(currentSessionID);
    }

    /**
     * Adds the given session to the managed sessions. If the sessionID of the session already exists,
     * sets the given session to overwrite the previous session with the same sessionID. Also, sets
     * the given session as the current session.
     * @param session
     */
    public void addAsCurrent(Session session) {
        sessions.put(session.getID(), session);
        this.currentSessionID = session.getID();
    }

    /**
     * Adds the given session to the managed sessions. Unlike addAsCurrent, does not set this
     * session as the current session, unless no current session is set, in which case sets
     * it as the current session.
     * @param session
     */
    public void add(Session session) {
        sessions.put(session.getID(), session);
        if ( currentSessionID == null ) {
            currentSessionID = session.getID();
        }
    }

    /**
     * Removes all sessions and resets current session ID.
     */
    public void clear() {
        sessions.clear();
        currentSessionID = null;
    }

    /**
     * Removes the session with the given sessionID.
     * @param sessionID
     */
    public void remove(String sessionID) {
        sessions.remove(sessionID);
        if ( currentSessionID != null && currentSessionID.equals(sessionID) ) {
            currentSessionID = null;
        }
    }

    /**
     * @return array of all sessions in the session manager.
     */
    public Session[] getSessions() {
        Collection c = sessions.values();
        return (Session[]) c.toArray(new Session[c.size()]);
    }

    /**
     * @param sessionID
     * @return session with the sessionID or null if not found.
     */
    public Session getSession(String sessionID) {
        return (Session) sessions.get(sessionID);
    }

    /**
     * @param url
     * @return session with the same connection and (current) directory
     * as the given URL or null if not found.
     */
    public Session getSession(URL url) {
        Session[] sessions = getSessions();
        for (int i = 0; i< sessions.length; i++) {
            boolean isHttps = url.getProtocol().equals("https"); //$NON-NLS-1$
            if (sessions[i].getConnection().equals(new Connection(url.getHost(), url.getPort(), isHttps)) &&
                (sessions[i].getDirectory().toString().equals(url.getPath()))) {
                return sessions[i];
            }
        }
        return null;
    }

    /**
     * @param connection
     * @return session with the given connection or null if not found.
     */
    public Session getSession(Connection connection) {
        Session[] sessions = getSessions();
        for (int i = 0; i < sessions.length; i++) {
            if (sessions[i].getConnection().equals(connection)) {
                return sessions[i];
            }
        }
        return null;
    }

    /**
     * Returns session by connection, if found. Otherwise throws InvalidSessionException with
     * the given <code>errorMessage</code>.
     * @param connection
     * @param errorMessage
     * @return session with the given connection.
     * @throws IOException
     */
    public Session getSession(Connection connection, String errorMessage) throws IOException {
        Session session = getSession(connection);
        if (session == null) {
            throw new InvalidSessionException(MessageFormat.format(Messages.getString("SessionManager.NoSessionFoundForConnection_Exception"), //$NON-NLS-1$
                connection.toString(), errorMessage));
        }
        return session;
    }

    /**
     * @param connection
     * @return Sessions that open given connection.
     */
    public Session[] getSessions(Connection connection) {
        List foundSessions = new LinkedList();
        Session[] allSessions = getSessions();
        for (int i = 0; i< allSessions.length; i++) {
            if (allSessions[i].getConnection().equals(connection)) {
                foundSessions.add(allSessions[i]);
            }
        }
        return (Session[]) foundSessions.toArray(new Session[foundSessions.size()]);
    }

    /**
     * Returns session by sessionID, if found. Otherwise throws InvalidSessionException
     * with the given <code>errorMessage</code>.
     * @param sessionID
     * @param errorMessage
     * @return session with the given sessionID.
     * @throws IOException
     */
    public Session getSession(String sessionID, String errorMessage) throws IOException {
        Session session = getSession(sessionID);
        if (session == null) {
            throw new InvalidSessionException(MessageFormat.format(Messages.getString("SessionManager.SessionNotFound_Exception"), //$NON-NLS-1$
                sessionID, errorMessage));
        }
        return session;
    }

    /**
     * If a session with the given <code>sessionID</code> is found then checks its
     * validity. If session is not found or not valid, throws an InvalidSessionException
     * with the given <code>errorMessage</code>.
     * @param sessionID
     * @param errorMessage
     * @return session with the given sessionID.
     * @throws IOException
     */
    public Session getCheckedSession(String sessionID, String errorMessage) throws IOException {
        Session session = getSession(sessionID, errorMessage);
        session.checkValidity(errorMessage);
        return session;
    }

    /**
     * Serialize and save sessions to a file. The current session id is stored
     * in the sessions map under an encoded key while saving. As the passwords are
     * only base64 encoded, only the owner of the file may read it.
     * @param file
     */
    public void saveSessions(File file) throws CommandLineException {
        try {
            FileOutputStream fout = new FileOutputStream(file);
            file.setReadable(false, false);
            file.setReadable(true, true);
            ObjectOutputStream out = new ObjectOutputStream(fout);
            sessions.put(Codecs.base64Encode("currentSessionID"), Codecs.base64Encode(currentSessionID)); //$NON-NLS-1$
            out.writeObject(sessions);
            out.close();
            sessions.remove(Codecs.base64Encode("currentSessionID")); //$NON-NLS-1$
        } catch (IOException e) {
            throw new CommandLineException(Messages.getString("SessionManager.SavingSessionsFails"), e); //$NON-NLS-1$
        }
    }

    /**
     * Deserialize and load sessions from a file. The current session id is read
     * from the entry stored under an encoded key and removed from the sessions map.
     * @param file
     */
    public void loadSessions(File file) throws CommandLineException {
        try {
            FileInputStream fin = new FileInputStream(file);
            ObjectInputStream in = new ObjectInputStream(fin);
            sessions.clear();
            sessions.putAll((Map) in.readObject());
            in.close();
            currentSessionID = Codecs.base64Decode((String) sessions.remove(Codecs.base64Encode("currentSessionID"))); //$NON-NLS-1$
        } catch (Exception e) {
            throw new CommandLineException(Messages.getString("SessionManager.LoadingSessionsFailed"), e); //$NON-NLS-1$
        }
    }
}
