/*
 * Reports per-request execution times by request name, plus the overall macro error and execution
 * time.
 */
package com.sap.dtr.client.lib.protocol.requests;

public interface IMacroStatus
{
    public boolean executionTimeAvailableFor( String requestName );
    
    public long getExecutionTime( String requestName );
    
    public String getMacroError();
    
    public long getMacroExecutionTime();
}
