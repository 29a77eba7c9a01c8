/*
 * Collects values to set and names to delete through chained calls that each return this, read
 * back later as a map and an array.
 */
package com.sap.dtr.console;

import com.sap.dtr.console.namespace.PropertyName;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Data class used to specify a list of settings and deletions on properties.
 *
 */
public class PropertyModifications {
    
    private Map settings = new HashMap();
    private List deletions = new LinkedList();

    public PropertyModifications set(PropertyName name, Object value) {
        // A second set for the same name replaces the earlier value.
        settings.put(name, value);
        return this;
    }

    public PropertyModifications delete(PropertyName name) {
        // Deletions keep call order, and duplicates are kept.
        deletions.add(name);
        return this;
    }

    public Map getSettingsMap() {
        return settings;
    }

    public PropertyName[] getDeletions() {
        return (PropertyName[]) deletions
                .toArray(new PropertyName[deletions.size()]);
    }

}
