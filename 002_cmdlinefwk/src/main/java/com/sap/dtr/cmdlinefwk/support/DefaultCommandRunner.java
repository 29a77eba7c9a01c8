/*
 * Runs a command object that implements Runnable, then publishes its results as variables. After
 * run() returns, each variable name the matching spec declares is read from the command as a
 * String bean property. A non-null value is stored in the application's declared variable,
 * together with the command line text, and echoed as $name=value, with [0] appended for array
 * variables. A command that is not Runnable is rejected with IllegalArgumentException before
 * anything runs.
 */
package com.sap.dtr.cmdlinefwk.support;

import com.sap.dtr.cmdlinefwk.ArrayVariable;
import com.sap.dtr.cmdlinefwk.CommandLineApplication;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.ICommandRunner;
import com.sap.dtr.cmdlinefwk.Variable;
import com.sap.dtr.cmdlinefwk.VariablesStorage;
import com.sap.dtr.cmdlinefwk.beanutil.BeanAccessor;

/**
 * Takes a command object and tries to execute it.
 * The command has to implement the <code>Runnable</code> interface. After it has been
 * executed, the variables of the matching spec are updated and printed out.
 */
public class DefaultCommandRunner implements ICommandRunner {

    /**
     * Off unless timingOn() was called; it only decides whether the execution time line is
     * printed.
     */
    private boolean timing;
    private final ICommandLineResponseWriter writer;

    public DefaultCommandRunner(ICommandLineResponseWriter writer) {
        this.writer = writer;
    }

    public void runCommand(Object command, ICommandLineSpec matchingSpec, String commandLineText,
            CommandLineApplication application) {

        if (command instanceof Runnable) {
            long startTime = System.currentTimeMillis();

            ((Runnable)command).run();

            VariablesStorage variablesStorage = (VariablesStorage)application.getVariablesStorage();

            // updating variables
            String[] variableNames = matchingSpec.getAllVariableNames();
            for (int i = 0; i < variableNames.length; i++) {
                String variableName = variableNames[i];
                // The variable must be declared whenever the command yields a non-null value,
                // since it is dereferenced below without a check.
                Variable variable = variablesStorage.getDeclaredVariable(variableName);

                BeanAccessor accessor = new BeanAccessor(command);
                Object variableValue = accessor.getProperty(variableName, String.class);
                // Null properties are skipped: the variable keeps its old value and nothing is
                // printed for it.
                if (variableValue != null) {
                    variable.updateValue((String)variableValue, commandLineText);
                    writer.print("$"+variableName);
                    
                    // if is array - fixed to first element
                    if (variable instanceof ArrayVariable) {
                        writer.print("[0]");
                    }
                    writer.print("=");
                    writer.println(variableValue.toString());
                }
            }

            // Taken after the variables are updated and echoed, so the reported time covers that
            // output as well as run().
            long endTime = System.currentTimeMillis();

            if (timing) {
                writer.println("Execution time: " + (endTime - startTime) + " [ms]");
            }

        } else {
            throw new IllegalArgumentException("The command '" + command.toString() + "' of the class '" + command.getClass().getName() +
                    "' does not implement the Runnable interface");
        }
    }

    public void timingOn() {
        this.timing = true;
    }

    public void timingOff() {
        this.timing = false;
    }

}
