package com.sap.dtr.console.deltav;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Codecs;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.UnexpectedResponseStatusException;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.ConnectException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class stores necessary information to identify a DeltaV session opened on the
 * server.
 * It also implements methods for creating hrefs relative to the current directory
 * of the session (with createHref methods).
 * This object can also be serialized and deserialized to/from a stream.
 * The stored values, including the password, are only base64 encoded.
 */
public class Session implements Externalizable, Cloneable {

    /**
     * ObjectInputStream rejects a stream whose serialVersionUID differs from this value, so
     * changing it makes session files saved before the change unreadable.
     */
    private static final long serialVersionUID = -5655791794296518426L;
    private String             id;
    private Connection         conn;
    private String             user;
    private String             pass;
    private Path               currentDirectory;
    /**
     * New sessions are fusion-aware by default; readExternal overwrites this with the stored
     * value.
     */
    private boolean            fusionAware = true;
    /**
     * SessionCookie equality compares names only, so this set holds at most one cookie per name.
     * Cookies are not written by writeExternal, so a deserialized session starts with none.
     */
    private Set                cookies = new HashSet(); // contains objects of type SessionCookie.


    /**
     * Used by readExternal.
     */
    public Session() {
    }

    /**
     * New sessions start at Path.ROOT. The id is the only field used by equals and hashCode, and
     * SessionManager uses it as its map key.
     */
    public Session(String id, Connection connection, String user, String password) {
        this.id = id;
        this.conn = connection;
        this.user = user;
        this.pass = password;
        currentDirectory = Path.ROOT;
    }

    /**
     * @return id of this session
     */
    public String getID() {
        return id;
    }

    /**
     * @return The user of this session.
     */
    public String getUser() {
        return user;
    }

    /**
     * @return The password of this session.
     */
    public String getPassword() {
        return pass;
    }

    /**
     * @return The connection of this session.
     */
    public Connection getConnection() {
        return conn;
    }

    /**
     * @return absolute path to the current directory of the session.
     */
    public Path getDirectory() {
        return currentDirectory;
    }

    /**
     * Sets the current directory to the <code>newCurrentDirectory</code>.
     * @param newCurrentDirectory
     */
    public void setDirectory(Path newCurrentDirectory) {
        currentDirectory = newCurrentDirectory;
    }

    public String getDisplayName() {
        return id + ":" + currentDirectory.toString();
    }

    /**
     * Constructs an href given a (possibly relative) <code>resourcePath</code>
     * related to the current directory.
     * @param resourcePath
     * @return The constructed href.
     */
    public Href createHref(Path resourcePath) {
        return new Href(currentDirectory.append(resourcePath));
    }

    /**
     * Package-private String overload that resolves resourcePath against the current directory,
     * the same way createHref(Path) does.
     */
    Href createHref(String resourcePath) {
        return new Href(currentDirectory.append(resourcePath));
    }

    /**
     * Concatenates the resource path relative to the current session directory.
     * @param resourcePath
     * @return The concatenated path.
     */
    public Path createAbsolutePath(Path resourcePath) {
        return currentDirectory.append(resourcePath);
    }

    public boolean isFusionAware() {
        return fusionAware;
    }

    public void setFusionAware(boolean fusionAware) {
        this.fusionAware = fusionAware;
    }

    /**
     * Checks if the session is still valid
     * @return True if the session is valid, false otherwise.
     * @throws IOException
     */
    public boolean valid() throws IOException {
        // Only UnexpectedResponseStatusException and ConnectException turn into false. Any other
        // IOException or runtime exception, including the password-expired error below, reaches
        // the caller.
        try {
            // A depth-0 PROPFIND on the root that asks for the display name only serves as a cheap
            // probe. Any 207 counts as valid, and statuses not overridden here are left to
            // FailOnAllResponsesAdapter.
            PropfindRequest propfindRequest = new PropfindRequest(this, new Path("/"), "0",
                    new PropertyNamesList().add(PropertyName.DAV_displayname));
            propfindRequest.execute(new FailOnAllResponsesAdapter() {
                @Override
                public void process_207_MultiStatus(MultiStatusResponse response) {
                }

                @Override
                public void process_302_Found(FoundResponse response) {
                    // A redirect to the change-password page is reported as its own error instead
                    // of false, so the user learns why the session no longer works.
                    String location = response.getLocation();
                    if (location != null && location.indexOf("/dtr/ChangePassword") != -1) {
                        throw new CommandLineException(MessageFormat.format(Messages.getString("Session.PasswordExpired_Error"), //$NON-NLS-1$
                            Session.this.getUser(), "http://" + Session.this.getConnection().toString() + "/dtr")); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    // If we get a regular redirect, assume invalidity!
                    throw new UnexpectedResponseStatusException(response);
                }
            });

            // If all of the above are OK, then we are valid!
            return true;
        } catch (UnexpectedResponseStatusException e) {
            // For all other "server responses", such as "not found", assume invalidity
            return false;
        } catch (ConnectException e) {
            // If the connection fails, assume invalidity
            return false;
        }
    }

    /**
     * Checks if the session is still valid and throws an InvalidSessionException otherwise.
     * @throws IOException
     */
    public void checkValidity() throws IOException {
        checkValidity((String) null);
    }

    /**
     * Checks if the session is still valid and throws an InvalidSessionException otherwise.
     * @param errorMessageOnInvalid
     * @throws IOException
     */
    public void checkValidity(String errorMessageOnInvalid)  throws IOException {
        // The message is built before the server round trip, even when the session turns out
        // valid. When errorMessageOnInvalid is given, it is appended after a single space.
        StringBuffer errorMessage = new StringBuffer();
        errorMessage.append(MessageFormat.format(Messages.getString("Session.SessionIsInvalid_Error"), //$NON-NLS-1$
            getID()));
        if (errorMessageOnInvalid != null) {
            errorMessage.append(" " + errorMessageOnInvalid); //$NON-NLS-1$
        }
        if (!valid()) {
            throw new InvalidSessionException(getID(), errorMessage.toString());
        }
    }

    /**
     * If obj is an instance of Session, two objects are equal if they both have the same id,
     * otherwise default Object.equals method is called.
     * @param obj
     * @return true if equal, false otherwise.
     */
    public boolean equals(Object obj) {
        // Two sessions with the same id are equal even if their user, connection or directory
        // differ. getID() is dereferenced here, so a session with a null id throws
        // NullPointerException.
        if (obj instanceof Session) {
            return ((Session) obj).getID().equals(getID());
        } else {
            return super.equals(obj);
        }
    }

    /**
     * @return hashCode of the session id.
     */
    public int hashCode() {
        return getID().hashCode();
    }

    /**
     * @return String representation of this session.
     */
    public String toString() {
        return id + " " + conn.toString() + " " + user;  //$NON-NLS-1$//$NON-NLS-2$
    }

    /**
     * Implementation of Externalizable interface.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads the map written by writeExternal, in which keys and values are both base64
        // strings. Any failure, for example a non-numeric port, is rethrown as a RuntimeException
        // wrapping the cause. Its message shows id, which is still null if the failure came before
        // id was read.
        Map input = (Map) in.readObject();
        try {
            id = getDecrypted(input, "id"); //$NON-NLS-1$
            String host = getDecrypted(input, "host"); //$NON-NLS-1$
            // The port is stored as decimal text, for example 50000 as "50000", and parsed back
            // here.
            int port = new Integer(getDecrypted(input, "port")).intValue(); //$NON-NLS-1$
            // Boolean.valueOf returns true only for "true", ignoring case, and false for anything
            // else.
            boolean isHttps = Boolean.valueOf(getDecrypted(input, "https")).booleanValue(); //$NON-NLS-1$
            conn = new Connection(host, port, isHttps);
            user = getDecrypted(input, "user"); //$NON-NLS-1$
            pass = getDecrypted(input, "pass"); //$NON-NLS-1$
            currentDirectory = new Path(getDecrypted(input, "currentDirectory")); //$NON-NLS-1$
            fusionAware = (new Boolean(getDecrypted(input, "fusionAware"))).booleanValue(); //$NON-NLS-1$
        } catch (Exception e) {
            throw new RuntimeException(MessageFormat.format(Messages.getString("Session.DeserializingOfSessionFailed_Exception"), //$NON-NLS-1$
                id), e);
        }
    }

    /**
     * Implementation of Externalizable interface.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Each entry is stored as a base64-encoded key and value. A null conn or currentDirectory
        // fails here and is rethrown as a RuntimeException.
        Map output = new HashMap();
        try {
            putEncrypted(output, "id", id); //$NON-NLS-1$
            putEncrypted(output, "host", conn.getHost()); //$NON-NLS-1$
            putEncrypted(output, "port", (new Integer(conn.getPort())).toString()); //$NON-NLS-1$
            putEncrypted(output, "https", Boolean.toString(conn.isHttps())); //$NON-NLS-1$
            putEncrypted(output, "user", user); //$NON-NLS-1$
            putEncrypted(output, "pass", pass); //$NON-NLS-1$
            putEncrypted(output, "currentDirectory", currentDirectory.toString()); //$NON-NLS-1$
            putEncrypted(output, "fusionAware", (new Boolean(fusionAware)).toString()); //$NON-NLS-1$
            out.writeObject(output);
        } catch (Exception e) {
            throw new RuntimeException(MessageFormat.format(Messages.getString("Session.SerializingOfSessionFailed_Exception"), //$NON-NLS-1$
                id), e);
        }
    }

    /**
     * Keys are encoded as well, so getDecrypted must encode the plain key the same way to find the
     * entry.
     */
    private void putEncrypted(Map map, String key, String value) {
        map.put(Codecs.base64Encode(key), Codecs.base64Encode(value));
    }

    private String getDecrypted(Map map, String key) {
        return Codecs.base64Decode((String) map.get(Codecs.base64Encode(key)));
    }

    /**
     * Assigns a session cookie to this session, replacing a previous cookie with
     * the same name.
     * @param cookie
     */
    public void assignCookie(SessionCookie cookie) {
        // HashSet.add keeps the existing element when an equal one is present. Without the remove,
        // a new value for an existing cookie name would be dropped.
        cookies.remove(cookie);
        cookies.add(cookie);
    }

    /**
     * @return all session cookies associated with this session.
     */
    public Set getSessionCookies() {
        return cookies;
    }

    /**
     * The clone gets a fresh Connection with the same host, port and https flag, and the id with
     * "_" and the current millisecond count appended. Because it is built through the constructor,
     * it starts at Path.ROOT, with no cookies and fusionAware true.
     */
    public Object clone() throws CloneNotSupportedException {
        getConnection();
        Connection newConn = new Connection(conn.getHost(), conn.getPort(), conn.isHttps());
        Session newSession = new Session(id + "_" + System.currentTimeMillis(), newConn, user, pass); //$NON-NLS-1$
        return newSession;
    }
}
