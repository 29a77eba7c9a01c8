package com.sap.dtr.console.formatters;

import com.sap.dtr.console.IResource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.namespace.PropertyName;

/**
 * This ResourcePathFormatter formats the full Resource Path.
 * For a deleted Resource the path is built from its workspace path
 * and its XCM path.
 */
public class FullXcmPathFormatter implements ResourcePathFormatter {
    
    /**
     * Formats the full Resource Path; for a deleted Resource the
     * workspace path is combined with the XCM path.
     */
    public String formatPath(IResource resource) {
        // Only a resource whose XCM_deleted value is available and true gets a path rebuilt from
        // DAV_workspace and XCM_path; all others use their own path.
        if (resource.isPropertyValueAvailable(PropertyName.XCM_deleted) && resource.getProperty(PropertyName.XCM_deleted).getValueAsBoolean()) {
            Path wspPath = resource.getProperty(PropertyName.DAV_workspace).getValueAsPath();
            String xcmPath = resource.getProperty(PropertyName.XCM_path).getValueAsString();
            return wspPath.append("."+xcmPath).toString(); //$NON-NLS-1$
        } else {
            return resource.getPath().toString();
        }
    }

}
