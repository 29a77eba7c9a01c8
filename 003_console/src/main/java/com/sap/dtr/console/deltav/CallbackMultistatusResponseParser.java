/*
 * Builds Resource objects from a multistatus response as the base parser's callbacks arrive and
 * passes each finished one to an IResourceProcessor. startResource registers a new Resource under
 * its path and raises the nesting depth. resourceProperties caches each property on that resource;
 * for expanded properties it resolves the hrefs to resources already in the map. endResource hands
 * the resource to the processor and empties the map once the depth is back to zero.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.ExpandedProperty;
import com.sap.dtr.console.IResourceProcessor;
import com.sap.dtr.console.Property;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.namespace.PropertyName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CallbackMultistatusResponseParser
             extends BaseMultistatusResponseParser
{
    /**
     * Shared across nested resources, so an expanded property can point at resources that were
     * parsed inside the enclosing one.
     */
    protected Map pathToResource = new HashMap();
    protected int parsingDepth = 0;
    protected final IResourceProcessor processor;

    public CallbackMultistatusResponseParser (Session session, IResourceProcessor processor) {
        super(session);
        this.processor = processor;
    }

    public CallbackMultistatusResponseParser (Path prefixForHrefAsOID, Session session, IResourceProcessor processor) {
        super(prefixForHrefAsOID, session);
        this.processor = processor;
    }

    protected void startResponse() {
        // Nothing
    }

    protected void startResource(Path resourcePath) {
        pathToResource.put(resourcePath, new Resource(resourcePath, session));
        // Counts resources that are open; endResource lowers it again.
        parsingDepth += 1;
    }

    protected void resourceProperties(Path resourcePath, ResponseStatus status, Map properties, Set expandedPropertyNames) {
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            PropertyName name= (PropertyName)e.getKey();
            Object value = e.getValue();
            Resource resource = (Resource)pathToResource.get(resourcePath);
            Property property = null;
            if (expandedPropertyNames.contains(name)) {
                // For an expanded name the value must be an Href array, or this cast throws
                // ClassCastException.
                Href[] hrefs = (Href[])value;
                Resource[] resources = new Resource[hrefs.length];
                for (int i = 0; i < hrefs.length; i++) {
                    // A href whose path was never passed to startResource maps to null here, and
                    // that null goes into the expanded property.
                    resources[i] = (Resource)pathToResource.get(hrefs[i].getPath());
                }
                property = new ExpandedProperty(name, resources, status);
            } else {
                property = new Property(name, value, status);
            }
            resource.cacheProperty(property);
        }
    }


    protected void endResource(Path resourcePath) {
        processor.processResource((Resource)pathToResource.get(resourcePath));
        parsingDepth -= 1;
        // Example: parent started (depth 1), child started (2), child ended (1), parent ended (0);
        // the map is cleared only after the parent, so the child stays resolvable until then.
        if (parsingDepth == 0) {
            pathToResource.clear();
        }
    }

    protected void endResponse() {
        // Nothing
    }
}
