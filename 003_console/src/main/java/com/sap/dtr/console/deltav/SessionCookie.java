/*
 * Holds one cookie parsed from a response header and identifies it by name alone, so
 * Session.assignCookie replaces a stored cookie of the same name. createFrom builds it, and
 * isValidForPath checks whether the cookie's path is a prefix of a request path.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;

import java.util.StringTokenizer;

public class SessionCookie {

    private String name;
    private String value;
    private Path   path;

    SessionCookie(String name, String value, Path path) {
        this.name = name;
        this.value = value;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isValidForPath(Path path) {
        return this.path.isPrefixOf(path);
    }

    public boolean equals(Object otherCookie) {
        return otherCookie != null && otherCookie instanceof SessionCookie
            && name.equals(((SessionCookie) otherCookie).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Splits the header on semicolons: the first token is the cookie's name and value, and later
     * tokens are attributes. Example: "sid=a1; Path=/dtr; Secure" gives name sid, value a1 and
     * path /dtr, while Secure is ignored.
     */
    public static SessionCookie createFrom(String httpHeaderValue) {
        StringTokenizer t = new StringTokenizer(httpHeaderValue, ";");
        String name = null;
        String value = null;
        String path = null;
        String nameValue;
        String attributeName;
        String attributeValue;
        boolean cookieNameSet = false;

        while ( t.hasMoreTokens() ) {
            nameValue = t.nextToken().trim();
            int i = nameValue.indexOf('=');
            // A token without '=' gets a null value, and only the first '=' splits, so "a=b=c"
            // gives the value "b=c".
            if ( i == -1 ) {
                attributeName = nameValue;
                attributeValue = null;
            } else {
                attributeName = nameValue.substring(0, i);
                attributeValue = nameValue.substring(i + 1);
            }

            if ( !cookieNameSet ) {
                name = attributeName;
                value = attributeValue;
                cookieNameSet = true;
            } else {
                // A cookie with an expires or domain attribute yields null, so the caller gets no
                // cookie for it.
                if ( attributeName.equalsIgnoreCase("expires") || attributeName.equalsIgnoreCase("domain") ) {
                    // Ignore this persistent cookie.
                    return null;
                } else if ( attributeName.equalsIgnoreCase("path") ) {
                    path = attributeValue;
                }
            }
        }

        // Without a path attribute, the cookie covers every path under the root.
        if ( path == null ) {
            path = "/"; //$NON-NLS-1$
        }

        return new SessionCookie(name, value, new Path(path));
    }
}
