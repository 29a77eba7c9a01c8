package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.MultiStatusRequest;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * A PopulatePropListRequest (XCM protocol) asks the server to add
 * to a property list of resources the properties of all the versions contained in
 * a given history. Conversely it can ask to remove properties from the
 * property list of all the versions contained in a given history.
 *
 */
public class PopulatePropListRequest extends MultiStatusRequest {

    /**
     * Null until the first addEntry call; prepareRequestEntity then writes an empty
     * populateproplist element.
     */
    private ArrayList entries;

    /** The <code>Action</code> to be performed on a property list. */
    public final static class Action {
        private final String name;

        private Action(String name) {
          this.name = name;
        }

        public String toString() {
          return name;
        }

        /** Add properties to property lists. */
        public final static Action ADD = new Action("add");
        /** Replace properties in property lists. */
        public final static Action REPLACE = new Action("replace");
        /** Remove properties from property lists. */
        public final static Action REMOVE = new Action("remove");
        /** Remove all properties from property lists. */
        public final static Action REMOVE_ALL = new Action("remove all");
    }

	/**
	 * <code>ActionEntry</code>s determine an <code>Action</code> together with
	 * the properties to be added or removed and the resource path set
	 * to which the <code>Action</code> will be applied.
	 */
    public final class ActionEntry {
        private Action action;
        private String rangeFrom, rangeTo;
        private ArrayList set, pathSet, excludePathSet;
        private String snapshot;
        private int sourceSelection = 0;

        private final static int BY_DATE = 1;
        private final static int BY_ISN = 2;
        private final static int BY_VERSION_SET = 3;
        private final static int BY_VCR_SET = 4;
        private final static int BY_ACTIVITY_SET = 5;
        private final static int BY_PROP_SET = 6;
        private final static int BY_SNAPSHOT = 7;

        /** Constructs an <code>ActionEntry</code> with the given <code>Action</code> */
        public ActionEntry(Action action) {
            this.action = action;
            if (action == Action.REMOVE) {
                sourceSelection = BY_VERSION_SET;
            }
        }

        /** Selects paths to which <code>Action</code> applies */
        public void selectPath(String path) {
            if (action == Action.REMOVE_ALL) {
                throw new IllegalStateException("Method not allowed for action REMOVE_ALL");
            }
            if (pathSet == null) {
                pathSet = new ArrayList();
            }
            pathSet.add(path);
        }

        /** Selects paths to which <code>Action</code> applies */
        public void selectPaths(String[] paths) {
            if (action == Action.REMOVE_ALL) {
                throw new IllegalStateException("Method not allowed for action REMOVE_ALL");
            }
            if (pathSet == null) {
                pathSet = new ArrayList();
            }
            for (int i = 0; i < paths.length; i++) {
                pathSet.add(paths[i]);
            }
        }

        /** Selects paths to which <code>Action</code> does not apply */
        public void selectExcludedPath(String path) {
            if (action == Action.REMOVE || action == Action.REMOVE_ALL) {
                throw new IllegalStateException("Method not allowed for action REMOVE");
            }
            if (excludePathSet == null) {
                excludePathSet = new ArrayList();
            }
            excludePathSet.add(path);
        }

        /** Selects paths to which <code>Action</code> does not apply. */
        public void selectExcludedPaths(String[] paths) {
            if (action == Action.REMOVE || action == Action.REMOVE_ALL) {
                throw new IllegalStateException("Method not allowed for action REMOVE");
            }
            if (excludePathSet == null) {
                excludePathSet = new ArrayList();
            }
            for (int i = 0; i < paths.length; i++) {
                excludePathSet.add(paths[i]);
            }
        }

        /** Selects History given by the date range (from, to). */
        public void selectIntegrationDate(String from, String to) {
            if (action == Action.REMOVE || action == Action.REMOVE_ALL) {
                throw new IllegalStateException("Method not allowed for action REMOVE");
            }
            rangeFrom = from;
            rangeTo = to;
            sourceSelection = BY_DATE;
        }

        /** Selects History given by an Integration-sequence range. */
        public void selectIntegrationSequenceRange() {
            if (action == Action.REMOVE || action == Action.REMOVE_ALL) {
                throw new IllegalStateException("Method not allowed for action REMOVE");
            }
            rangeFrom = rangeTo = null;
            sourceSelection = BY_ISN;
        }

        /** Selects History given by an Integration-sequence range. */
        public void selectIntegrationSequenceRange(int from) {
            selectIntegrationSequenceRange();
            rangeFrom = Integer.toString(from);
        }

        /** Selects History given by an Integration-sequence range. */
        public void selectIntegrationSequenceRange(int from, int to) {
            if (action == Action.REMOVE || action == Action.REMOVE_ALL) {
                throw new IllegalStateException("Method not allowed for action REMOVE");
            }
            rangeFrom = Integer.toString(from);
            rangeTo = Integer.toString(to);
            sourceSelection = BY_ISN;
        }

        /** Selects History given by a set of version hrefs. */
        public void selectVersionSet(String[] versionSet) {
            if (action == Action.REMOVE_ALL) {
                throw new IllegalStateException("Method not allowed for action REMOVE_ALL");
            }
            selectSet(versionSet, BY_VERSION_SET);
        }

        /** Selects History given by a set of VCR hrefs. */
        public void selectVCRSet(String[] vcrSet) {
            if (action == Action.REMOVE || action == Action.REMOVE_ALL) {
                throw new IllegalStateException("Method not allowed for action REMOVE");
            }
            selectSet(vcrSet, BY_VCR_SET);
        }

        /** Selects History given by the versions of a set of repository activities. */
        public void selectActivitySet(String[] activitySet) {
            if (action == Action.REMOVE || action == Action.REMOVE_ALL) {
                throw new IllegalStateException("Method not allowed for action REMOVE");
            }
            selectSet(activitySet, BY_ACTIVITY_SET);
        }

        /** Selects History given by a set of hrefs on an older property-propagation */
        public void selectPropagationSet(String[] propagationSet) {
            if (action == Action.REMOVE || action == Action.REMOVE_ALL) {
                throw new IllegalStateException("Method not allowed for action REMOVE");
            }
            selectSet(propagationSet, BY_PROP_SET);
        }

        /** Selects History given by a snapshot. */
        public void selectSnapshot(String snapshot) {
            if (action == Action.REMOVE || action == Action.REMOVE_ALL) {
                throw new IllegalStateException("Method not allowed for action REMOVE");
            }
            this.snapshot = snapshot;
            sourceSelection = BY_SNAPSHOT;
        }

        /** Selects History given by the current snapshot. */
        public void selectSnapshotNow() {
            this.selectSnapshot(null);
        }

        private void selectSet(String[] newSet, int select) {
            if (set == null) {
                set = new ArrayList();
            }
            else if (sourceSelection != select) {
                set.clear();
            }
            for (int i = 0; i < newSet.length; i++) {
                set.add(newSet[i]);
            }
            sourceSelection = select;
        }


        private void writeEntry(StringEntity body) {
            if (action == Action.ADD || action == Action.REPLACE) {
                if (sourceSelection > 0) {
                    body.append("<").append("XCM:").append(action.toString()).append(">");
                    if (pathSet != null) {
                        body.append("<").append("XCM:").append("path-set>");
                        for (int i = 0; i < pathSet.size(); i++) {
                            body.append("<").append("XCM:").append("path>");
                            body.append(Encoder.encodeXml((String)pathSet.get(i)));
                            body.append("</").append("XCM:").append("path>");
                        }
                        body.append("</").append("XCM:").append("path-set>");
                    }
                    if (excludePathSet != null) {
                        body.append("<").append("XCM:").append("exclude-path-set>");
                        for (int i = 0; i < excludePathSet.size(); i++) {
                            body.append("<").append("XCM:").append("path>");
                            body.append(Encoder.encodeXml((String)excludePathSet.get(i)));
                            body.append("</").append("XCM:").append("path>");
                        }
                        body.append("</").append("XCM:").append("exclude-path-set>");
                    }
                    switch (sourceSelection) {
                    case BY_DATE:
                        body.append("<").append("XCM:").append("integration-date>");
                        writeRange(body);
                        body.append("</").append("XCM:").append("integration-date>");
                        break;
                    case BY_ISN:
                        body.append("<").append("XCM:").append("integration-sequence-range>");
                        writeRange(body);
                        body.append("</").append("XCM:").append("integration-sequence-range>");
                        break;
                    // The version and activity sets carry no XCM prefix, so they fall in the DAV:
                    // default namespace declared on the root element.
                    case BY_VERSION_SET:
                        body.append("<version-set>");
                        writeSet(body);
                        body.append("</version-set>");
                        break;
                    case BY_VCR_SET:
                        body.append("<").append("XCM:").append("vcr-set>");
                        writeSet(body);
                        body.append("</").append("XCM:").append("vcr-set>");
                        break;
                    case BY_ACTIVITY_SET:
                        body.append("<activity-set>");
                        writeSet(body);
                        body.append("</activity-set>");
                        break;
                    case BY_PROP_SET:
                        body.append("<").append("XCM:").append("propagation-set>");
                        writeSet(body);
                        body.append("</").append("XCM:").append("propagation-set>");
                        break;
                    case BY_SNAPSHOT:
                        body.append("<").append("XCM:").append("snapshot");
                        if (snapshot == null) {
                            body.append("/>");
                        }
                        else {
                            body.append(">").append(Encoder.encodeXml(snapshot));
                            body.append("</").append("XCM:").append("snapshot>");
                        }
                        break;
                    default:
                        body = null;
                        break;
                    }
                    body.append("</").append("XCM:").append(action.toString()).append(">");
                }
            }
            else if (action == Action.REMOVE) {
                body.append("<").append("XCM:").append("remove>");
                if (pathSet != null) {
                    body.append("<").append("XCM:").append("path-set>");
                    for (int i = 0; i < pathSet.size(); i++) {
                        body.append("<").append("XCM:").append("path>");
                        body.append(Encoder.encodeXml((String)pathSet.get(i)));
                        body.append("</").append("XCM:").append("path>");
                    }
                    body.append("</").append("XCM:").append("path-set>");
                }
                else {
                    body.append("<version-set>");
                    writeSet(body);
                    body.append("</version-set>");
                }
                body.append("</").append("XCM:").append("remove>");
            }
            else if (action == Action.REMOVE_ALL) {
                body.append("<").append("XCM:").append("remove>");
                body.append("<").append("XCM:").append("all/>");
                body.append("</").append("XCM:").append("remove>");
            }
        }

        private void writeRange(StringEntity body) {
            if (rangeFrom != null) {
                body.append("<").append("XCM:").append("from>");
                body.append(Encoder.encodeXml(rangeFrom));
                body.append("</").append("XCM:").append("from>");
            }
            if (rangeTo != null) {
                body.append("<").append("XCM:").append("to>");
                body.append(Encoder.encodeXml(rangeTo));
                body.append("</").append("XCM:").append("to>");
            }
        }

        private void writeSet(StringEntity body) {
            if (set != null) {
                for (int i = 0; i < set.size(); i++) {
                    body.append("<href>").append(Encoder.encodeXml((String)set.get(i))).append("</href>");
                }
            }
        }
    }

    /**
     * Constructs a <code>PopulatePropListRequest</code>.
     * @param path path of the resource or collection from which all versions
     * contained within the given range of versions are used to populate a
     * property list.
     */
    public PopulatePropListRequest(String path) {
        // The path is the resource or collection whose history the entries act on.
        super("POPULATEPROPLIST",path);
    }
    /**
     * Adds an entry which applies a `populateproplist' action
     * to a range (History) of versions.
     * More than one entry can be added to the request.
     */
    public void addEntry(ActionEntry entry) {
        if (entries == null) {
            entries = new ArrayList();
        }
        entries.add(entry);
    }
    /**
     * Returns the number of responses contained in this <code>MultiStatusRequest</code>.
     * The multistatus response is assumable only after a successful execution of
     * the request.
     */
    public int countResources() {
        MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
        return entity != null ? entity.countResources() : 0;
    }
    /**
     * Gets the resource referenced by the supplied index.
     * If the index is out of the range [0 .. countResources() - 1] 
     * the return value is undefined.
     */
    public ResourceElement getResource(int i) {
        MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
        return entity != null ? entity.getResource(i) : null;
    }
    /**
     * Retrieves all resources.
     */
    public Iterator getResources() {
        MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
        return entity != null ? entity.getResources() : null;
    }
    /**
     * Internal use only.
     * Make request-specific modifications of the request entity
     */
    @Override
	@SuppressWarnings("deprecation")
    public IRequestEntity prepareRequestEntity()
    {
        StringEntity body = null;

        body = new StringEntity("text/xml", "UTF-8");
        body.append(
                "<?xml version=\"1.0\" encoding=\"")
                .append("utf-8")
                .append("\"?>");

        body
                .append("<")
                .append("XCM:")
                .append("populateproplist");
        body.append(" xmlns=\"DAV:\"");
        body
                .append(XCM.PREFIXED_XMLNS)
                .append(">");

        // Each entry appends its own element directly to the shared body.
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                ((ActionEntry)entries.get(i)).writeEntry(body);
            }
        }

        body
                .append("</")
                .append("XCM:")
                .append("populateproplist>");

        setRequestEntity(body);
        return (body);
    }
}
