/*
 * Captures the resource iterator of a 207 multistatus search response, rooted at /, so callers can
 * walk the results after the request finishes.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.MultiStatusResponse;

import java.util.Iterator;

/**
 * Helper class to iterate over the result of a search request.
 */
class IteratingSearchRequestAdapater extends FailOnAllResponsesAdapter {
    /**
     * Null until a 207 response has been processed.
     */
    Iterator i;
    
    public boolean emptyResponseStreamNeeded() {
        return false;
    }
    
    public Iterator getResourceIterator() { return i; }
    
    public void process_207_MultiStatus(MultiStatusResponse response) {
        i = response.getResourceIterator(new Path("/"));
    }
}
