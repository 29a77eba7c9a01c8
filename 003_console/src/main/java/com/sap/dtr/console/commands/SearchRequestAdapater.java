/*
 * Keeps the resources of a 207 multistatus response, read relative to the root path, for
 * getResources. They stay null until such a response is processed.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.MultiStatusResponse;

/*
 * Adapter that collects the resources returned in a multistatus response.
 */
class SearchRequestAdapater extends FailOnAllResponsesAdapter{

	Resource[] r;

	public Resource[] getResources(){
		return r;
	}

	public void process_207_MultiStatus(MultiStatusResponse response) {
		r = response.getResources( new Path("/"), true );
	}
}
