/*
 * Builds a list of CheckinConflict objects from parser callbacks. startVcr and
 * startWorkspace_version set flags that decide which slot the next href text fills: vcr, workspace
 * version or conflicting version. The collision type text is parsed into an ECollisionType.
 * endCollision stores one conflict from the collected slots and resets everything for the next
 * collision.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.xml.ReflectiveSAXParser;
import com.sap.dtr.console.model.CheckinConflict;
import com.sap.dtr.console.model.ECollisionType;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * This class parses checkin conflicts.
 */
public class CheckinCollisionResponseParser
             extends ReflectiveSAXParser
{
    /**
     * Conflicts in the order their collisions ended.
     */
    private List conflicts = new LinkedList();
    private boolean inWSVersion;
    private boolean inVCR;
    private Href conflictingVersion;
    private Href workspaceVersion;
    private Href vcr;
    private ECollisionType collisionType;

    public CheckinCollisionResponseParser () {
        super(true);
    }

    public void startWorkspace_version(Attributes attr) {
        inWSVersion = true;
    }

    public void startVcr(Attributes attr) {
        inVCR = true;
    }

    /**
     * The vcr flag takes precedence when both flags are set, and an href seen before either flag
     * goes to the conflicting version; a later href for the same slot overwrites the earlier one.
     */
    public void endHref(String href) {
        if (inVCR) {
            vcr = new Href(href);
        } else {
            if (inWSVersion) {
                workspaceVersion = new Href(href);
            } else {
                conflictingVersion = new Href(href);
            }
        }
    }

    public CheckinConflict[] getConflicts() {
        return (CheckinConflict[])conflicts.toArray(new CheckinConflict[conflicts.size()]);
    }

    public void endCollision_type(String strCollisionType) {
        collisionType = ECollisionType.parse(strCollisionType);
    }

    public void endCollision(String value) {
        // A part that never appeared in this collision is stored as null.
        conflicts.add(new CheckinConflict(conflictingVersion, workspaceVersion, vcr, collisionType));
        // Flags and slots are cleared so values from one collision do not carry into the next.
        inWSVersion = false;
        inVCR = false;
        conflictingVersion = null;
        workspaceVersion = null;
        vcr = null;
        collisionType = null;
    }
}
