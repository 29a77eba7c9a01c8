package com.sap.dtr.client.lib.protocol.pool;

import com.sap.dtr.client.lib.protocol.IConnection;
import com.sap.dtr.client.lib.protocol.templates.TemplateException;

/**
 * A connection pool acquire connections based on templates.
 *
 */
public interface IConnectionPool {

    /**
     * Acquire a connection.
     * @param templateID the template ID
     * @return a connection matching the template, which is currently not in use
     * @throws TemplateException if the template is not recognized
     * @throws OutOfConnectionsException if all connections of this template are
     * currently in use
     */
    IConnection acquireConnection(int templateID) throws OutOfConnectionsException, TemplateException;

    /**
     * Release a connection back to the pool.
     * @param connectionIn The connection, must have been acquired from this pool before.
     * @param closeConnection Is the connection to be closed, not put back in the pool.
     */
    void releaseConnection(IConnection connectionIn, boolean closeConnection);
}
