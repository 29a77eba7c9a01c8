package com.sap.dtr.console.deltav;

import com.sap.dtr.console.FailOnAllResponsesAdapter;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * An object of this class represents some functionality 
 * the DeltaV repository supports. A functionality has 
 * a specific name and (optionally) some options. 
 */
public class RepositoryFunctionality {

	private String name;
	private List options = new LinkedList();
	/**
	 * Static result slot written by the 200 callback in supportsFunctionality and read after
	 * execute returns. It is shared by all calls.
	 */
	private static boolean supportsFunctionality = false;

	/**
	 * Constructor with functionality name parameter.
	 * @param name Functionality name.
	 */
	public RepositoryFunctionality(String name) {
		this.name = name;
	}

	/**
	 * Constructor with functionality name and options parameters.
	 * @param name Functionality name.
	 * @param options Functionality options
	 */
	public RepositoryFunctionality(String name, String[] options) {
		// The array elements are copied into this object's own list. A null array leaves the
		// options empty.
		this(name);
		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				this.options.add(options[i]);
			}
		}
	}

	/**
	 * Constructor with functionality name and options parameters.
	 * @param name Functionality name.
	 * @param options Functionality options
	 */
	public RepositoryFunctionality(String name, List options) {
		this(name);
		if (options != null) {
			// The caller's list is adopted, not copied, so later changes on either side are
			// shared. A null list keeps the fresh empty one.
			this.options = options;
		}
	}

	/**
	 * Getter for the functionality name property.
	 * @return name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Provides a textual representation of a functionality. 
	 * A functionality is represented as "<name>; options: <option-1>, <option-2>".
	 */
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(this.name);
		// Example: name "x" with options "a" and "b" gives "x; options: a, b". Without options
		// only the name is returned.
		String[] options = this.getOptions();
		if (options != null && options.length > 0) {
			strBuf.append("; options: ");
			for (int i = 0; i < options.length; i++) {
				if (i > 0) {
					strBuf.append(", ");
				}
				strBuf.append(options[i]);
			}
		}
		return strBuf.toString();
	}

	/**
	 * Adds an option to the functionality's option list.
	 * @param option A functionality option.
	 */
	public void addOption(String option) {
		this.options.add(option);
	}

	/**
	 * Getter for the functionality options property.
	 * @return An array containing all functionality options.
	 */
	public String[] getOptions() {
		// Get all the names from the options list and return them as an array.
		return (String[]) this.options.toArray(new String[this.options.size()]);
	}


	/**
	 * Checks whether the functionality has the given option.
	 * @param optionName Name of the option.
	 * @return true, if the option is contained, false otherwise.
	 */
	public boolean containsOption(String optionName) {
		if (options != null) {
			// Matching uses String.equals, so it is exact and case-sensitive.
			return options.contains(optionName);
		} 
		return false;
	}

	/**
	 * This method checks if a functionality is supported 
	 * by the DeltaV repository.
	 * @param session Session used for the OPTIONS request.
	 * @param functionality Functionality name and options. 
	 * @return true, if the functionality is supported, false otherwise.
	 * @throws IOException 
	 * @throws ResponseParsingException 
	 */
	public static boolean supportsFunctionality(final Session session, final RepositoryFunctionality functionality) throws ResponseParsingException, IOException {
		// Reset so the answer reflects only this call. It stays false unless a 200 response is
		// parsed.
		supportsFunctionality = false;
	    OptionsRequest optionRequest = new OptionsRequest(session, true);
	    optionRequest.execute(new FailOnAllResponsesAdapter() {
	
	        public void process_200_Ok(OkResponse response) {
	            OptionsResponseParser parser = new OptionsResponseParser();
	            parser.parse(response.getBody());
	            // Only the 200 handler records a result. Every other response is left to the
	            // adapter.
	            supportsFunctionality = parser.contains(functionality);
	        }
	    });
	    return supportsFunctionality;
	}
}
