/*
 * Reads command lines one at a time and runs them until input ends or a command asks to stop. Each
 * non-blank line that does not start with "#" is trimmed, preprocessed by the application, parsed,
 * matched to a spec by command name and turned into a command object. The object receives the
 * writer, application and runner control according to the interfaces it implements and is then
 * passed to the application's command runner. Failures either end the loop by rethrowing, when
 * stopOnFirstException is set, or are printed before the next line is read.
 */
package com.sap.dtr.cmdlinefwk.support;

import com.sap.dtr.cmdlinefwk.CommandLineApplication;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.IApplicationAwareCommand;
import com.sap.dtr.cmdlinefwk.ICommandLine;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineTextReader;
import com.sap.dtr.cmdlinefwk.IRunnerControl;
import com.sap.dtr.cmdlinefwk.IRunnerControllingCommand;
import com.sap.dtr.cmdlinefwk.IWritingCommand;

public class CommandSequenceRunner implements IRunnerControl
{
  private final CommandLineApplication clApp;
  private final ICommandLineTextReader reader;
  private boolean stopOnFirstException;
  private boolean hideCommandText;
  /**
   * Set by exitCommandSequence and checked at the top of each loop pass, so a command calling it
   * during runCommand ends the loop after its own line.
   */
  private boolean exit;

  public CommandSequenceRunner(CommandLineApplication clApp, ICommandLineTextReader reader, boolean stopOnFirstException)
  {
    this.clApp = clApp;
    this.reader = reader;
    this.stopOnFirstException = stopOnFirstException;
  }
  
  /**
   * Suppresses the prompt and the echo of each read line; a line changed by preprocessing is still
   * printed.
   */
  public void hideCommandText()
  {
    this.hideCommandText = true;
  }

  public void run()
  {
    ICommandLineResponseWriter writer = clApp.getResponseWriter();
    while (!exit)
    {
      try
      {
        if (!hideCommandText)
        {
          writer.printPrompt(clApp.getPrompt());
        }
        String commandLineText = reader.readLine();
        if (!hideCommandText)
        {
          writer.printCommand(commandLineText, reader.isInteractive());
        }
        
        // A null line means the reader has no more input.
        if (commandLineText == null)
        {
          // Only sets the flag; the loop ends at its next condition check.
          exitCommandSequence();
        }
        else
        {
          commandLineText = commandLineText.trim();
          // Blank lines and "#" comment lines are skipped without any output.
          if (commandLineText.length() != 0 && !commandLineText.startsWith("#"))
          {
            String beforePreProcessor =commandLineText; 
            commandLineText  = clApp.preprocess(commandLineText);
            // Printing the changed text shows the user what is actually parsed and run.
            if(!commandLineText.equals(beforePreProcessor))
              writer.println(commandLineText);
            if (commandLineText.length() == 0)
            {
              // Preprocessing can empty a line; continue goes back to the loop condition without
              // parsing.
              continue;
            }
            ICommandLine commandLine = clApp.getParser().parse(commandLineText);
            ICommandLineSpec matchingSpec = clApp.getCommandLineSpec(commandLine.getCommandName());
            if (matchingSpec != null)
            {
              Object command = matchingSpec.createCommand(commandLine);
              initializeCommand(command);
              clApp.getCommandRunner().runCommand(command, matchingSpec, clApp.getPrompt() + commandLineText, clApp);
              // Called only after a command ran without throwing.
              clApp.afterCommandRun();
            }
            else
            {
              // An unknown command name is only reported and does not count as a failure, even
              // with stopOnFirstException set.
              writer.println("'" + commandLine.getCommandName() + "' command is not defined");
            }
          }
        }
      }
      catch (Exception e)
      {
        if (stopOnFirstException)
        {
          // CommandLineExceptions are rethrown unchanged and any other exception is wrapped, so
          // the caller only receives CommandLineException.
          if (e instanceof CommandLineException)
          {
            throw (CommandLineException)e;
          }
          throw new CommandLineException("Execution of command sequence failed", e);
        }
        else if (e instanceof CommandLineException)
        {
          // Expected errors show just their message, while any other exception also prints its
          // technical details.
          writer.println("Error: " + e.getMessage());
        }
        else
        {
          writer.println("An unexpected error prevented execution of this command.");
          writer.println("This could be caused by a bug in the application.");
          writer.println("Technical details follow:");
          writer.printExceptionDetails(e);
        }
      }
    }
  }
  
  /*
   * hands the writer, the application and the runner control to commands that need them
   */
  private void initializeCommand(Object command)
  {
    // Each check is independent, so a command implementing several of these interfaces receives
    // each reference.
    if (command instanceof IWritingCommand)
    {
      ((IWritingCommand)command).setWriter(this.clApp.getResponseWriter());
    }
    if (command instanceof IApplicationAwareCommand)
    {
      ((IApplicationAwareCommand)command).setCommandLineApplication(clApp);
    }
    if (command instanceof IRunnerControllingCommand)
    {
      ((IRunnerControllingCommand)command).setRunnerControl(this);
    }
  }

  public void exitCommandSequence()
  {
    this.exit = true;
  }

  public void exitApplication()
  {
    throw new UnsupportedOperationException("not yet supported");
  }

}
