package com.sap.dtr.cmdlinefwk.support.io;

/**
 * This ICommandLineResponseWriter prints its response to the Java Console.
 * Behind the scenes this is using a PrintWriter on an IndentStreamWriter impl.
 */
public class ConsoleCommandLineResponseWriter extends BaseCommandLineResponseWriter {

    public ConsoleCommandLineResponseWriter() {
        super(System.out);
    }
    
    /**
     * The ConsoleCommandLineResponseWriter will not echo the commandText in interactive mode.
     */
    public void printCommand(String commandText, boolean interactiveMode) {
        // In interactive mode the command is not echoed, and no newline is printed either.
        if (!interactiveMode) {
            super.printCommand(commandText, interactiveMode);
        }
    }
}
