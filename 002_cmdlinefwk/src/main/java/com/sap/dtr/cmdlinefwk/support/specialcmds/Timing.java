package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.CommandLineApplication;
import com.sap.dtr.cmdlinefwk.IApplicationAwareCommand;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.IWritingCommand;

/**
 * Implements the logic of the &quot; timing&quot; special command.
 */
public class Timing implements Runnable, IApplicationAwareCommand, IWritingCommand 
{
	/**
	 * The {@link ICommandLineResponseWriter } used to write the output of the command.
	 */
	private ICommandLineResponseWriter writer;           
	
	/**
	 * The {@link CommandLineApplication} for which the command is executed.
	 */
        private CommandLineApplication application;   
        
        /**
         * The parameter of the &quot; status&quot; command argument that specifies whether the execution
         * timing reporting should be turned on or off. Valid values are &quot;on&quot; and &quot;off&quot;.
         */
        private String status;         

	public void setWriter(ICommandLineResponseWriter writer) {
		this.writer = writer;
	}
        
        /**
         * Sets the &quot; status&quot; command argument that specifies whether the execution
         * timing reporting should be turned on or off. Valid values are &quot;on&quot; and &quot;off&quot;.
         * @param status the status.
         */
        public void setStatus(String status){
            this.status = status;
        }

	public void run() 
	{
            // Any status other than "on" switches reporting off. The spec limits the values to
            // "on" and "off", so only those two reach here. The status must have been set before
            // run, or equals fails on null.
            if ( this.status.equals("on")){
                this.application.getCommandRunner().timingOn();
                this.writer.println("Execution time reporting switched on.");
            } else {
                this.application.getCommandRunner().timingOff();
                this.writer.println("Execution time reporting switched off.");
            }
	}

	/**
	 * Must be called before run, which reads the command runner from this application.
	 */
	public void setCommandLineApplication(CommandLineApplication application) 
	{
            this.application = application;
	}

}
