package com.sap.dtr.console.formatters;

import com.sap.dtr.console.IResource;

/**
 * A DefaultResourcePathFormatter simply formats the Path
 * of a Resource as a String.
 */
public class DefaultResourcePathFormatter implements ResourcePathFormatter {

    /**
     * Formats the Resource's Path.
     */
    public String formatPath(IResource resource) {
        // Uses the resource's own path, even for a deleted resource.
        return resource.getPath().toString();
    }

}
