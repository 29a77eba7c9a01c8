package com.sap.dtr.console.basis;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Map href of the form /<context>/<request-path or uri> (e.g. /dtr/doc/admin/admin.wdt.ui.tests/ab/cdd "?" uri arguments)
 * Map href of the form <httpprotocolprefix>://host:port/dtr/doc/x (e.g. http://localhost:81/dtr/doc/wd/... )
 * 
 */
public class Href {

    private static final String CONTEXT = "/dtr";
    private String href;
    private String uri;
    private Map urlQueryParameters;
    
    public Href(String href) throws InvalidHrefException {
        // Only hrefs starting with the context, an http(s) scheme or "$" are accepted. Anything
        // else throws.
        if (!href.startsWith(CONTEXT) && !href.startsWith("http://") && !href.startsWith("https://")
                && !href.startsWith("$")) {
            throw new InvalidHrefException(MessageFormat.format(Messages.getString("Href.InvalidHref_Exception"), href));
        }
        this.href = href;
        parse();
    }
    
    public Href(Path absolutePathPrefix, String objectID) {
        // The result always starts with the context. append resolves "." and ".." in objectID
        // against the prefix.
        this.href = CONTEXT + absolutePathPrefix.append(objectID).toString();
        parse();
    }
    
    public Href(Path absolutePath) {
        this.href = CONTEXT + absolutePath.toString();
        parse();
    }
    
    /**
     *  Parse a given HREF (obtained by the remote resource) and set the computed members uri and urlQueryParameters
     */
    private void parse() {
        // Only the first '?' splits uri from query. Any later '?' stays part of a parameter.
        int pos = this.href.indexOf('?');
        this.uri = pos != -1 ? this.href.substring(0, pos) : this.href;
        if (pos != -1) {
            // The map exists only when a '?' is present. Without one, getUrlQueryParameters
            // returns null.
            this.urlQueryParameters = new HashMap();

            String queryParams = this.href.substring(pos + 1);
            StringTokenizer tk = new StringTokenizer(queryParams, "&");
            while (tk.hasMoreTokens()) {
                String parameter = tk.nextToken();
                int indexOfEquals = parameter.indexOf('=');
                // No URL decoding is done. A repeated name keeps its last value.
                String paramName = indexOfEquals != -1 ? parameter.substring(0, indexOfEquals) : parameter;
                // A parameter without '=' maps to "", e.g. "?p1" gives p1 -> "".
                String paramValue = indexOfEquals != -1 ? parameter.substring(indexOfEquals+1) : "";
                this.urlQueryParameters.put(paramName, paramValue);
            }

        }
    }

    public Map getUrlQueryParameters() {
        return this.urlQueryParameters;
    }

    public String getUri() {
        return this.uri;
    }

    /**
     * Convenience method to get the Path-representation of a given href. E.g Path("/doc/ab/cd/doc.txt") for /dtr/doc/ab/cd/doc.txt?p1=.
     * Can cope with uris starting with "http://" to cope with environments 
     * where the context is configured to be http://server:48789//dtr.
     *
     * Note that this method won't work in environments where the UMS has it's own context beneath the application-context 
     * E.g. "http://host:50000/dtr/ums-something/ab/cd/doc.txt"
     * 
     * @return the Path represenation of the URI of this Href
     */
    public Path getPath() {
        if (uri.startsWith(CONTEXT)) {
            return new Path (uri.substring(CONTEXT.length()));
        } else if (uri.indexOf("://") != -1) {
            int contextIndex = uri.indexOf("/", uri.indexOf("://") + 3);
            return new Path (uri.substring(contextIndex + CONTEXT.length()));
        } else {
            return new Path(uri);
        }
    }
    
    public String toString() {
        return href;
    }
    
    public boolean equals(Object object) {
        if (object instanceof Href) {
            // The whole href, query included, is compared. A String with the same text also counts
            // as equal.
            return this.href.equals(((Href) object).href);
        } else if (object instanceof String) {
            return this.href.equals(object);
        } else {
            return false;
        }
    }
    
    public int hashCode() {
        // Matches equals, which compares only the href text.
        return href.hashCode();
    }
    
}
