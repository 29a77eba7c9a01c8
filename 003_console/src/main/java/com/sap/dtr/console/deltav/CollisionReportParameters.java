/*
 * Holds mutable filter settings for the collision report. State and type are null when unset, and
 * the ISN bounds are -1 when unset. CollisionReportRequest writes only the settings that are set.
 */
package com.sap.dtr.console.deltav;

/**
 * Report parameters specific for the Collision report.
 */
public class CollisionReportParameters extends ReportParameters {
    private String collisionState;
    private String collisionType;
    /**
     * -1 means no bound on that side, so -1 itself cannot be asked for as a real bound.
     */
    private int fromIsn = -1;
    private int toIsn = -1;

    public String getCollisionState() {
        return collisionState;
    }

    public void setCollisionState(String collisionState) {
        this.collisionState = collisionState;
    }

    public String getCollisionType() {
        return collisionType;
    }

    public void setCollisionType(String collisionType) {
        this.collisionType = collisionType;
    }

    public int getFromIsn() {
        return fromIsn;
    }

    public void setFromIsn(int fromIsn) {
        this.fromIsn = fromIsn;
    }

    public int getToIsn() {
        return toIsn;
    }

    public void setToIsn(int toIsn) {
        this.toIsn = toIsn;
    }
}
