package com.sap.dtr.console;

import com.sap.dtr.console.deltav.MultiStatusResponse;

/**
 * This processor is specialized to handle the HTTP response
 * code 207 Multi-Status : any other response code throws an
 * Exception.
 */
public class MultiStatusResponseAdapter extends
        FailOnAllResponsesAdapter {

    /**
     * Null until a 207 response has been processed; the superclass fails on every other status.
     */
    private Resource[] resources;

    public void process_207_MultiStatus(MultiStatusResponse response) {
        resources = response.getResources();
    }

    public Resource[] getResources() {
        return resources;
    }
}
