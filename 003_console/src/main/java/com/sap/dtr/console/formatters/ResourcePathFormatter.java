package com.sap.dtr.console.formatters;

import com.sap.dtr.console.IResource;

/**
 * Given a Resource, this interface provides a method
 * to return a formatted Path as String.
 */
public interface ResourcePathFormatter {

    /**
     * Given a certain Resource instance, this method provides a
     * formatted Path as String.
     * @param res Resource to be formatted.
     * @return Formatted Resource Path (String).
     */
    public String formatPath(IResource res);
}
