/*
 * Holds the criteria of one version-set group filter and writes them as an XCM:group-spec element.
 * Its static helpers wrap lists of specs into a single XCM:group-specs element. The report classes
 * in this package call these helpers while writing their where part. The one-list form writes
 * specs flat, as VersionSetGroupReport uses it. The two-list form sorts specs into
 * not-member-of-group and member-of-group sections, as WorkspaceReport uses it.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.util.Iterator;
import java.util.List;

public class VersionSetGroupSpec {

    private String groupType;
    private String groupState;
    /**
     * Package-private, unlike the other fields, so code in this package can read or change it
     * after construction.
     */
    Integer groupExternalState;
    private String groupCreator;
    private String [] memberCreator;
    
    /**
     * Any argument may be null, and a null field only leaves its element out of the output.
     */
    public VersionSetGroupSpec(String groupType, String groupState, Integer groupExternalState, 
                               String groupCreator, String [] memberCreator) {
        this.groupType = groupType;
        this.groupState = groupState;
        this.groupExternalState = groupExternalState;
        this.groupCreator = groupCreator;
        this.memberCreator = memberCreator;
    }
    
    /**
     * Child elements come in a fixed order: type, state, external state, creator, then member
     * creators.
     */
    void prepareRequestEntity(StringEntity request) {
        request.append("<").append("XCM:").append("group-spec").append(">");
        
        if (groupType != null) {
            request.append("<").append("XCM:").append("group-type").append(">");
            // Only groupType is passed through Encoder.encodeXml here; the state, creator and
            // member-creator strings are appended as they are.
            request.append(Encoder.encodeXml(groupType));
            request.append("</").append("XCM:").append("group-type").append(">");
        }
        
        if (groupState != null) {
            request.append("<").append("XCM:").append("group-state").append(">");
            request.append(groupState);
            request.append("</").append("XCM:").append("group-state").append(">");
        }
        
        if (groupExternalState != null) {
            request.append("<").append("XCM:").append("group-external-state").append(">");
            // Written in decimal, so 3 yields
            // <XCM:group-external-state>3</XCM:group-external-state>.
            request.append(groupExternalState.toString());
            request.append("</").append("XCM:").append("group-external-state").append(">");
        }
        
        if (groupCreator != null) {
            request.append("<").append("XCM:").append("group-creator").append(">");
            request.append(groupCreator);
            request.append("</").append("XCM:").append("group-creator").append(">");
        }
        
        if (memberCreator != null) {
            // One element is written per array entry, so {"a","b"} gives two group-member-creator
            // elements and an empty array gives none.
            for (int i = 0; i < memberCreator.length; i++) {
                request.append("<").append("XCM:").append("group-member-creator").append(">");
                request.append(memberCreator[i]);
                request.append("</").append("XCM:").append("group-member-creator").append(">");
            }
        }
        
        request.append("</").append("XCM:").append("group-spec").append(">");
    }
    
    /**
     * When both lists are null or empty, nothing is written. Otherwise one group-specs element
     * holds the not-member section first, then the member section. For example, one excluded spec
     * and two required specs give group-specs containing not-member-of-group with one spec,
     * followed by member-of-group with two.
     */
    public static void prepareRequestEntities(StringEntity request, List memberGroups, List notMemberGroups) {
        // Records whether the wrapper is already open, so it is opened at most once and closed
        // only if it was opened.
        boolean written = false;

        if (notMemberGroups != null && !notMemberGroups.isEmpty()) {
            request.append("<").append("XCM:").append("group-specs").append(">");

            written = true;

            request.append("<").append("XCM:").append("not-member-of-group").append(">");

            for (Iterator i = notMemberGroups.iterator(); i.hasNext();) {
                VersionSetGroupSpec spec = (VersionSetGroupSpec)i.next();
                spec.prepareRequestEntity(request);
            }

            request.append("</").append("XCM:").append("not-member-of-group").append(">");
        }

        if (memberGroups != null && !memberGroups.isEmpty()) {
            // open the surrounding element only once
            if (!written) {
                request.append("<").append("XCM:").append("group-specs").append(">");
            }

            written = true;

            request.append("<").append("XCM:").append("member-of-group").append(">");

            for (Iterator i = memberGroups.iterator(); i.hasNext();) {
                VersionSetGroupSpec spec = (VersionSetGroupSpec)i.next();
                spec.prepareRequestEntity(request);
            }

            request.append("</").append("XCM:").append("member-of-group").append(">");
        }

        if (written) {
            request.append("</").append("XCM:").append("group-specs").append(">");
        }
    }

    /**
     * A null or empty list writes nothing; otherwise every spec sits directly under group-specs
     * without a section element.
     */
    public static void prepareRequestEntities(StringEntity request, List memberGroups) {
        if (memberGroups == null || memberGroups.isEmpty()) {
            return;
        }

        request.append("<").append("XCM:").append("group-specs").append(">");

        for (Iterator i = memberGroups.iterator(); i.hasNext();) {
            VersionSetGroupSpec spec = (VersionSetGroupSpec)i.next();
            spec.prepareRequestEntity(request);
        }

        request.append("</").append("XCM:").append("group-specs").append(">");
    }
    
}
