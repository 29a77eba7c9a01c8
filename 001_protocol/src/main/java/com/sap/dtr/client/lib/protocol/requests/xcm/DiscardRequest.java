/*
 * Builds the XML body of a DISCARD request from the discard target, activity and target workspace
 * given to the constructor, plus the flag set by undoDiscard(). prepareRequestEntity reads these
 * fields when called, so undoDiscard() must be called before it to change the body. The body
 * either starts with an undo-discard marker or ends with a target workspace, never both.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.XMLRequest;
import com.sap.dtr.client.lib.protocol.util.Encoder;

/**
 * DISCARD request.
 * 
 */
public class DiscardRequest extends XMLRequest {

    private String discardTarget;
    private String activity;
    private String targetWorkspace;
    /**
     * Starts false, and no method resets it, so once undoDiscard() is called the request stays an
     * undo.
     */
    private boolean undoDiscard = false;

    /**
     * Construct <code>DiscardRequest</code>.
     * 
     * @param requestPath the resource path.
     * @param discardTarget <code>href</code> of the <code>discard-target</code> element.
     * @param activity activity <code>href</code> of the <code>activity-set</code> element.
     * @param targetWorkspace <code>href</code> of the <code>target-workspace</code> element.
     */
    public DiscardRequest(String requestPath, String discardTarget, String activity,
            String targetWorkspace) {
        super("DISCARD", requestPath);
        this.discardTarget = discardTarget;
        this.activity = activity;
        this.targetWorkspace = targetWorkspace;
    }

    /**
     * Marks the request as undo discard.
     * 
     */
    public void undoDiscard() {
        undoDiscard = true;
    }

    /**
     * @see com.sap.dtr.client.lib.protocol.requests.XMLRequest#prepareRequestEntity()
     */
    public IRequestEntity prepareRequestEntity() {
        StringEntity entity = null;
        entity = new StringEntity("text/xml", "UTF-8");
        entity.append("<?xml version=\"1.0\" encoding=\"").append("utf-8").append("\"?>");
        entity.append("<").append("XCM:").append("discard");
        entity.append(" xmlns=\"").append("DAV:").append("\"");
        entity.append(XCM.PREFIXED_XMLNS).append(">");
        // The undo marker is written first inside the discard element, ahead of the discard
        // target.
        if (undoDiscard) {
            entity.append("<").append("XCM:").append("undo-discard/>");
        }
        entity.append("<").append("XCM:");
        // Each href value goes through Encoder.encodeXml so that markup characters in paths do not
        // break the XML.
        entity.append("discard-target><href>").append(Encoder.encodeXml(discardTarget));
        entity.append("</href></").append("XCM:").append("discard-target>");
        entity.append("<activity-set><href>").append(Encoder.encodeXml(activity)).append(
                "</href></activity-set>");
        // With the undo flag set, the target workspace from the constructor is left out of the
        // body.
        if (!undoDiscard) {
            entity.append("<").append("XCM:");
            entity.append("target-workspace><href>").append(Encoder.encodeXml(targetWorkspace));
            entity.append("</href></").append("XCM:").append("target-workspace>");
        }
        entity.append("</").append("XCM:").append("discard>");
        // The same entity is stored on the request and returned to the caller.
        setRequestEntity(entity);
        return entity;
    }
}
