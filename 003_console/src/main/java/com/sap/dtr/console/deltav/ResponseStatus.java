package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * This class models the response status sent from the server. 
 * It provides convenience methods to check for some specific status codes.
 * Other than that the status code is handled as an uninterpreted string. 
 * <p>
 * The status object also contains a textual description of the status issued from
 * the server.
 * <p> 
 * Instances of this class are created by the "ResponseFactory" and by the
 * status code lookup of this class.
 * It is only a component of an HttpResponse object and does not 
 * depend on other Http related components like HttpRequest etc.
 * <p>
 * Note that the class has no public constructors.
 */
public class ResponseStatus {
	/** Represents an HTTP status code. */
	private final String statusCode;
	/** Represents an HTTP status name. */
	private final String statusName;

    /**
     * Constructor
     * 
     * @param statusCode The HTTP status code.
     * @param statusName The HTTP status name.
     */
    ResponseStatus(String statusCode, String statusName) {
		this.statusCode = statusCode;
		this.statusName = statusName;		
    }
    
    public String getStatusCode() {
        return statusCode;
    }
    
    public String getStatusName() {
        return statusName;
    }
    
	/** Returns "true" in case of 200 "OK". */
	public boolean is_200_OK() {
		// Codes are compared as exact strings. "200" matches, " 200" does not.
		return statusCode.equals("200");
	}
	
	/** Returns "true" in case of a 404 "not found" error. */
	public boolean is_404_NotFound() {
		return statusCode.equals("404");
	}

    /** Returns "true" in case of 409 "conflict". */
    public boolean is_409_Conflict() {
        return statusCode.equals("409");
    }

	/**
	 * Equality and hash use the status code only. Two statuses with the same code but different
	 * names are equal.
	 */
	public int hashCode() {
        return statusCode.hashCode();
    }
    
    public boolean equals(Object obj) {
        return ((obj != null) && statusCode.equals(((ResponseStatus)obj).statusCode));
    }
    
    public String toString() {
        return statusCode + " " + statusName;
    }
    
    private static Map statusToName;
	
	static {
		// Uses the same name pattern as ResponseFactory. The name is the text after the second
		// underscore, e.g. process_404_NotFound gives "404" and "NotFound".
		statusToName = new HashMap();
		
		Method[] methods = IResponseProcessor.class.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			int j = m.getName().indexOf('_');
			int k = m.getName().indexOf('_', j + 1);
			String statusCode = m.getName().substring(j + 1, k);
			String statusName = m.getName().substring(k + 1);
			
			statusToName.put(statusCode, new ResponseStatus(statusCode, statusName));
		}
	}
    
    public static ResponseStatus getByStatusCode(String statusCode) {
    	// Returns the shared instance for the code, or null when no processor method exists for
    	// it.
    	return (ResponseStatus)statusToName.get(statusCode);
    }
}
