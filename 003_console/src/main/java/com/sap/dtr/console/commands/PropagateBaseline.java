/*
 * Copies a baseline from the current session's repository into the repository of another session.
 * The setters receive the baseline path, the target session ID and optional settings: segment
 * size, temporary directory and whether exports are kept. runCommand first resolves the target
 * session through the session manager, then hands both sessions and all settings to a
 * BaselinePropagator that does the copy and writes its progress to the command's writer.
 * getCommandLineSpec declares these options, the two positional arguments and two help examples.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.BaselineArgumentSpec;
import com.sap.dtr.console.commands.service.BaselinePropagator;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;

import java.io.File;
import java.text.MessageFormat;

/**
*   Command <code>PropagateBaseline</code> propagates a baseline
 *  from the current session into another session.
*/
public class PropagateBaseline extends JDavCommand {

  /**
   * Localized texts for the help spec and for error messages.
   */
  private static Messages propagateBaselineMessages = new Messages("com.sap.dtr.console.commands.propagatebaselinemessages");

  private Path baselinePath;
  private String targetSessionID;
  /**
   * Stays 0 when -s is not given; that value goes straight to the propagator.
   */
  private int maxSegmentSize;
  /**
   * Stays null when -d is not given; otherwise it names an existing directory, because setTempDir
   * checks it or creates it.
   */
  private File tempDir;

    /**
     * False unless the -k flag is given.
     */
    private boolean keepExports;

    /**
     * Validates the path at the time the option is set, so a bad directory stops the command
     * before any session is used.
     */
    public void setTempDir(String tempDirPath) {
      tempDir = new File(tempDirPath);
      // A path that exists as a regular file is rejected; the message gets the absolute path and
      // the option name "tempDir".
      if (tempDir.exists() && !tempDir.isDirectory()) {
        throw new RuntimeException(MessageFormat.format(propagateBaselineMessages.getString("PropagateBaseline.TempDirectoryIsNotADirectory_Exception"), new Object[]{tempDir.getAbsolutePath(), "tempDir"}));
      }
      // mkdirs also creates missing parent directories, for example both levels of c:/temp/export.
      if (!tempDir.exists()) {
          tempDir.mkdirs();
      }
  }

  public void setKeepExports(boolean keepExports) {
      this.keepExports = keepExports;
  }

    public void setBaselinePath(String baselinePath) {
        this.baselinePath = new Path(baselinePath);
    }

    public void setTargetSessionID(String targetSessionID) {
        this.targetSessionID = targetSessionID;
    }

  public void setMaxSegmentSize(int maxSegmentSize) {
      this.maxSegmentSize = maxSegmentSize;
    }

  /**
   * The target session is looked up before any propagation starts, so an unknown ID ends the
   * command without transfer work.
   */
  protected void runCommand() throws Exception {

    // The singleton session manager resolves the ID given as the second argument and is handed the
    // localized text for a repository that cannot be reached.
    Session targetSession = SessionManager.getInstance().getCheckedSession( targetSessionID,
                                                                            propagateBaselineMessages.getString("PropagateBaseline.TargetRepositoryCannotBeAccessed")
                                                                          );

    // do the propagation
    BaselinePropagator baselinePropagator = new BaselinePropagator(   baselinePath,
                                                                     getSession(),
                                                                     targetSession,
                                                                     maxSegmentSize,
                                                                     keepExports,
                                                                     tempDir,
                                                                     writer
                                                                 );
    // All transfer work happens in this call; the current session is the source and the resolved
    // one is the target.
    baselinePropagator.propagate();
  }


    /**
     * Long name "propagatebaseline", short alias "pbl"; the three options are optional and both
     * arguments are registered as required.
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec =
            new SimpleCommandLineSpec("propagatebaseline", "pbl", PropagateBaseline.class);
        commandSpec.setShortDescription(propagateBaselineMessages.getString("PropagateBaseline.CommandShortDescription"));
        commandSpec.setDescription(propagateBaselineMessages.getString("PropagateBaseline.CommandDescription"));

        // maxSegmentSize and tempDir are declared as string options, while keepExports is a flag
        // with no value.
        commandSpec.addOption(new StringOptionSpec("maxSegmentSize", "s", false, propagateBaselineMessages.getString("PropagateBaseline.MaxSegmentSize_OptionDescription")));
        commandSpec.addOption(new StringOptionSpec("tempDir", "d", false, propagateBaselineMessages.getString("PropagateBaseline.TempDir_OptionDescription")));
        commandSpec.addOption(new BooleanOptionSpec("keepExports", "k", false, propagateBaselineMessages.getString("PropagateBaseline.KeepExports_OptionDescription")));


        // Positional order is baseline path first, then the target session ID.
        commandSpec.addArgument(new BaselineArgumentSpec("baselinePath", true, propagateBaselineMessages.getString("PropagateBaseline.BaselinePath_ArgumentDescription")));
        commandSpec.addArgument(new ArgumentSpec("targetSessionID", true, propagateBaselineMessages.getString("PropagateBaseline.TargetSession_ArgumentDescription")));

        // The plain sample names only the baseline and the target session; the description gets
        // the full baseline path and "dtr2".
        commandSpec.addExample( new ExampleSpec(propagateBaselineMessages.getString("PropagateBaseline.PropagateBaseline_ExampleTitle"),
                                                "pbl myBaseline dtr2/",
                                                MessageFormat.format
                                                  (propagateBaselineMessages.getString("PropagateBaseline.PropagateBaseline_ExampleDescription"),
                                                    new Object[]{ "/baseline/myBaseline", "dtr2" }
                                                  )
                                               ));

        // The segmented sample uses all three options; its description is formatted with the
        // baseline path, the session, the size 4096 and the directory.
        commandSpec.addExample( new ExampleSpec(propagateBaselineMessages.getString("PropagateBaseline.PropagateBaselineWithSegmentedImport_ExampleTitle"),
                                                "pbl -s 4096 -d c:/temp/export -k myBaseline dtr2/",
                                                MessageFormat.format
                                                  (propagateBaselineMessages.getString("PropagateBaseline.PropagateBaselineWithSegmentedImport_ExampleDescription"),
                                                    new Object[]{ "/baseline/myBaseline", "dtr2", "4096", "c:/temp/export" }
                                                  )
                                               ));


        return commandSpec;
    }

}
