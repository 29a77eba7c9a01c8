package com.sap.dtr.client.lib.protocol;

/**
 * Describes the kind of connection that a connection pool hands out for a template ID (see
 * <code>IConnectionPool</code>). Every <code>IConnection</code> is one.
 */
public interface IConnectionTemplate
{
}
