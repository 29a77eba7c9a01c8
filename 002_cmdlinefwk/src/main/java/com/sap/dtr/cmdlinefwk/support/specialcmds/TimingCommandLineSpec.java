/*
 * Describes the "timing" command: it binds the name to Timing, adds one "status" argument offered
 * as "on" or "off", and supplies help text with two examples.
 */
package com.sap.dtr.cmdlinefwk.support.specialcmds;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.support.CommandLineSpecSupport;
import com.sap.dtr.cmdlinefwk.support.ListOfValues;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesArgumentSpec;

public class TimingCommandLineSpec extends CommandLineSpecSupport {

	public TimingCommandLineSpec() {
		super("timing",Timing.class);
                this.setShortDescription("Activates/Deactivates commands execution time reporting.");
                // The argument name matches Timing.setStatus, and Timing.run compares the value
                // with "on" exactly, so any other value turns reporting off.
                ArgumentSpec statusSpec = new ListOfValuesArgumentSpec("status", true, 
                    "execution time reporting status",
                    new ListOfValues(
                            "on", "activates the execution time reporting",
                            "off","deactivates the execution time reporting"));
                this.addArgument(statusSpec);
                // Both examples pass the status value by position, with no option flag.
                this.addExample(new ExampleSpec("Switch execution time reporting on", "timing on", "Switches the execution time reporting on."));
                this.addExample(new ExampleSpec("Switch execution time reporting off", "timing off", "Switches the execution time reporting off."));
	}
}
