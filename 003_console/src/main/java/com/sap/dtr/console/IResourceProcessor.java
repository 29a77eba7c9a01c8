package com.sap.dtr.console;

/**
 * Processes resources one at a time.
 */
public interface IResourceProcessor {

	/**
	 * Called for each resource to be processed.
	 * 
	 * @param resource the resource returned by the server
	 */
	void processResource(Resource resource);

}
