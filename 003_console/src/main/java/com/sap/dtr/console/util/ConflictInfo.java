package com.sap.dtr.console.util;

import com.sap.dtr.console.basis.Path;

/**
 * Bundles the information needed for a conflict occurred during a repository operation, e.g. checkin.
 *
 */
public class ConflictInfo
{
    /**
     * The version controlled resource belonging to the conflict.
     */
    private Path vcrPath;

    /**
     * The type of collision.
     */
    private String collisionType;

    /**
     * Package-private, so instances are created only within com.sap.dtr.console.util. There are no
     * setters, so both values are fixed after construction.
     */
    ConflictInfo(Path vcrPath, String collisionType)
    {
        this.vcrPath = vcrPath;
        this.collisionType = collisionType;
    }

    /**
     * @return the type of collision
     */
    public String getCollisionType()
    {
        return this.collisionType;
    }

    /**
     * @return the version controlled resource belonging to the conflict
     */
    public Path getVcrPath()
    {
        return this.vcrPath;
    }

}
