package com.sap.dtr.console;

import com.sap.dtr.cmdlinefwk.ArrayVariable;
import com.sap.dtr.cmdlinefwk.CommandLineApplication;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ICommandLine;
import com.sap.dtr.cmdlinefwk.ICommandLineParser;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.IVariablesStorage;
import com.sap.dtr.cmdlinefwk.variables.CounterVariable;
import com.sap.dtr.cmdlinefwk.variables.DateVariable;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.propertyeditors.PathPropertyEditor;
import com.sap.dtr.console.commands.Acl;
import com.sap.dtr.console.commands.AnalyzeExportFile;
import com.sap.dtr.console.commands.Cd;
import com.sap.dtr.console.commands.Cdd;
import com.sap.dtr.console.commands.ChangeWsp;
import com.sap.dtr.console.commands.CheckDB;
import com.sap.dtr.console.commands.Checkin;
import com.sap.dtr.console.commands.Checkout;
import com.sap.dtr.console.commands.Close;
import com.sap.dtr.console.commands.Compare;
import com.sap.dtr.console.commands.Compress;
import com.sap.dtr.console.commands.Connect;
import com.sap.dtr.console.commands.CopyAsFusion;
import com.sap.dtr.console.commands.CopyWorkspaceState;
import com.sap.dtr.console.commands.Count;
import com.sap.dtr.console.commands.DebugHttp;
import com.sap.dtr.console.commands.Delete;
import com.sap.dtr.console.commands.Dematerialize;
import com.sap.dtr.console.commands.Discard;
import com.sap.dtr.console.commands.DiscardVersion;
import com.sap.dtr.console.commands.Download;
import com.sap.dtr.console.commands.DumpWorkspaceState;
import com.sap.dtr.console.commands.Edit;
import com.sap.dtr.console.commands.Export;
import com.sap.dtr.console.commands.Format;
import com.sap.dtr.console.commands.Gc;
import com.sap.dtr.console.commands.Get;
import com.sap.dtr.console.commands.Import;
import com.sap.dtr.console.commands.Input;
import com.sap.dtr.console.commands.Integrate;
import com.sap.dtr.console.commands.Integrations;
import com.sap.dtr.console.commands.JDavCommand;
import com.sap.dtr.console.commands.ListActivities;
import com.sap.dtr.console.commands.ListActivityIntersection;
import com.sap.dtr.console.commands.ListBaselines;
import com.sap.dtr.console.commands.ListConflicts;
import com.sap.dtr.console.commands.ListMountPoints;
import com.sap.dtr.console.commands.ListVsGroups;
import com.sap.dtr.console.commands.ListWorkspaces;
import com.sap.dtr.console.commands.Logon;
import com.sap.dtr.console.commands.Ls;
import com.sap.dtr.console.commands.MassResolve;
import com.sap.dtr.console.commands.Materialize;
import com.sap.dtr.console.commands.Mcd;
import com.sap.dtr.console.commands.Mcw;
import com.sap.dtr.console.commands.MkPropList;
import com.sap.dtr.console.commands.MkVsGroup;
import com.sap.dtr.console.commands.Mkactivity;
import com.sap.dtr.console.commands.Mkbaseline;
import com.sap.dtr.console.commands.Mkdir;
import com.sap.dtr.console.commands.Mkfusion;
import com.sap.dtr.console.commands.Mkworkspace;
import com.sap.dtr.console.commands.Mount;
import com.sap.dtr.console.commands.Options;
import com.sap.dtr.console.commands.PopulatePropList;
import com.sap.dtr.console.commands.PopulateVsGroup;
import com.sap.dtr.console.commands.PropagateBaseline;
import com.sap.dtr.console.commands.Propfind;
import com.sap.dtr.console.commands.Proppatch;
import com.sap.dtr.console.commands.Purge;
import com.sap.dtr.console.commands.Put;
import com.sap.dtr.console.commands.Pwd;
import com.sap.dtr.console.commands.ReplaceByFusion;
import com.sap.dtr.console.commands.Replicate;
import com.sap.dtr.console.commands.Revert;
import com.sap.dtr.console.commands.Search;
import com.sap.dtr.console.commands.Sessions;
import com.sap.dtr.console.commands.Show;
import com.sap.dtr.console.commands.SingleActivityTrace;
import com.sap.dtr.console.commands.SqlSearch;
import com.sap.dtr.console.commands.Sync;
import com.sap.dtr.console.commands.Undelete;
import com.sap.dtr.console.commands.Unmount;
import com.sap.dtr.console.commands.Upload;
import com.sap.dtr.console.commands.VGraph;
import com.sap.dtr.console.commands.WebDetails;
import com.sap.dtr.console.commands.Where;
import com.sap.dtr.console.deltav.Connection;
import com.sap.dtr.console.deltav.CurrentSessionNotSetException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.console.variables.WorkspaceVariable;

import java.beans.PropertyEditorManager;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;

/**
 * Console application business logic.
 * 
 */
public class DTRConsoleApplication extends CommandLineApplication {

  static {
    // Runs once when the class loads, before any instance exists, so Path-typed properties can be
    // converted from text through PropertyEditorManager.
    PropertyEditorManager.registerEditor(Path.class, PathPropertyEditor.class);
  }

  /** Listing of available console commands */
  private static Class[] COMMANDS = {
			AnalyzeExportFile.class, 
			Cd.class,
			Cdd.class,
			ChangeWsp.class,
			CheckDB.class,
			Checkin.class, 
			Checkout.class, 
			Close.class,
			Connect.class,
			ReplaceByFusion.class,
			CopyAsFusion.class,
			Count.class,
			DebugHttp.class,
			ListWorkspaces.class,
			Delete.class,
			Discard.class,
			DiscardVersion.class,
			Edit.class,
			Export.class,
			Format.class,
			Gc.class,
			Get.class,
			Import.class,
			Input.class,
			Integrate.class,
			Integrations.class,
			ListActivities.class,
			ListBaselines.class,
			ListConflicts.class,
			ListVsGroups.class,
			Ls.class,
			MassResolve.class,
			Dematerialize.class,
			Materialize.class,
			Mkactivity.class,
			Mkbaseline.class,
			Mkdir.class,
			Mcd.class,
			Mkfusion.class,
			MkPropList.class,
			MkVsGroup.class,
			Mkworkspace.class,
			Mcw.class,
			Options.class,
			PopulatePropList.class,
			PopulateVsGroup.class,
			PropagateBaseline.class,
			Propfind.class,
			Proppatch.class,
			Put.class,
			Upload.class,
			Pwd.class,
			Replicate.class,
			Revert.class,
			Sessions.class,
			SingleActivityTrace.class,
			SqlSearch.class,
			Sync.class,
			VGraph.class,
			WebDetails.class,
			Where.class,
			Purge.class,
			Mount.class,
			ListMountPoints.class,
			CopyWorkspaceState.class,
			Unmount.class,
			ListActivityIntersection.class,
			DumpWorkspaceState.class,
			Download.class,
			Show.class,
			Acl.class,
			Search.class, 
			Undelete.class,
			Compare.class,
			Logon.class,
			Compress.class
			};

  /** Single activity trace status holder */
  private SATStatus satStatus;

  /** Formatting options that affect formatting of responses */
  private FormattingOptions formattingOptions	= new FormattingOptions(false, false, "pretty");

  /** Repository connections manager */
  private SessionManager sessionManager;


  /**
   * Application constructor.
   * 
   * @param writer the command line response writer
   */
  public DTRConsoleApplication(ICommandLineResponseWriter writer) {
	  super(writer);
	  // Runs after field initializers, so formattingOptions already holds its default here. Any
	  // override called from inside super(...) would still see satStatus, formattingOptions and
	  // sessionManager as null.
	  initialize();
  }

  /**
   * Application constructor.
   * 
   * @param args the command line arguments
   */
  public DTRConsoleApplication(String[] args) {
	  super(args);
	  initialize();
  }

  /**
   * Application constructor.
   * 
   * @param script the commands script
   * @param commandSeparatorCharacter the commands separator character
   * @param writer the command line response writer
   */
  public DTRConsoleApplication(String script, String commandSeparatorCharacter, ICommandLineResponseWriter writer) {
	  super(script, commandSeparatorCharacter, writer);
	  initialize();
  }


  /**
   * Application initialization
   */
  private void initialize() {
	  setTitle(Messages.getString("DTRConsoleApplication.DTRConsole_ApplicationTitle")); //$NON-NLS-1$
	  setDescription(Messages.getString("DTRConsoleApplication.DTRConsole_ApplicationDescription")); //$NON-NLS-1$
	  // Connection.satStatus is static and shared. Each new application replaces it, so the most
	  // recently built instance decides what Connection sees.
	  Connection.satStatus = satStatus = new SATStatus();
	  // Shared singleton. runCommand(Session, String) fetches the same instance again.
	  sessionManager = SessionManager.getInstance();

	  registerVariables();
	  registerCommandSpecs(COMMANDS);
  }

  /**
   * Returns the single activity trace status holder.
   */
  public SATStatus getSATStatus() {
	  return satStatus;
  }

  /**
   * Logic that should run after the command has been executed.
   */
  public void afterCommandRun() {
	  // Repeated after every command while tracing stays on, so the user cannot overlook it.
	  if (satStatus.isOn()) {
		  multiWriter.println();
		  multiWriter.println("[" + Messages.getString("DTRConsoleApplication.SingleActivityTraceIsOn") + "]"); //$NON-NLS-1$ //$NON-NLS-2$
	  }

	  // update the prompt
	  try {
		  // currentSession() throws rather than returning null when no session is set, which is
		  // why the catch below clears the prompt.
		  Session session = sessionManager.currentSession();
		  setPrompt(session.getDisplayName());
	  } catch (CurrentSessionNotSetException e) {
		  // this is OK, it just means that we are not connected
		  setPrompt(null);
	  }
  }

  /**
   * Sets the formatting options that affect printing of response information.
   * 
   * @param options the formatting options
   */
  public void setFormattingOptions(FormattingOptions options) {
	  formattingOptions = options;
  }

  /**
   * Returns the formatting options that affect printing of response information.
   */
  public FormattingOptions getFormattingOptions() {
	  return formattingOptions;
  }

  /**
   * Returns connections manager.
   */
  public SessionManager getSessionManager() {
	  return sessionManager;
  }

  /**
   * Registers the specified commands with the application.
   */
  public void registerCommandSpecs(final Class[] applicationCommands) {

	  // Any reflection failure is rethrown as a RuntimeException: a missing or non-public method,
	  // an instance method, or an exception thrown by the spec factory. Registration stops at that
	  // class, and specs added before it stay registered.
	  try {
		  for (int i = 0; i < applicationCommands.length; i++) {
			  Class c = applicationCommands[i];
			  // Every listed command class must expose a public, parameterless
			  // getCommandLineSpec(); getMethod also finds one inherited from a superclass.
			  Method m = c.getMethod("getCommandLineSpec", (Class[]) null); //$NON-NLS-1$

			  // The receiver is ignored for a static method. If getCommandLineSpec were an
			  // instance method, passing the Class object would throw IllegalArgumentException.
			  ICommandLineSpec spec = (ICommandLineSpec) m.invoke(c, (Object[]) null);
			  addCommandLineSpec(spec);
		  }

	  } catch (Exception e) {
		  throw new RuntimeException(e);
	  }
  }


  /**
   * Registers the application specific variables.
   */
  private void registerVariables() {
	  IVariablesStorage variablesStorage = getVariablesStorage();
	  variablesStorage.declareArrayVariable("wr", Messages.getString("DTRConsoleApplication.WorkingResource_VariableDescription"), true); //$NON-NLS-1$ //$NON-NLS-2$
	  variablesStorage.declareArrayVariable("act", Messages.getString("DTRConsoleApplication.Activities_VariableDescription"), true); //$NON-NLS-1$ //$NON-NLS-2$
	  variablesStorage.declareArrayVariable("int", Messages.getString("DTRConsoleApplication.Integrations_VariableDescription"), true);	//$NON-NLS-1$ //$NON-NLS-2$
	  variablesStorage.declareArrayVariable("conflicts", Messages.getString("DTRConsoleApplication.Conflicts_VariableDescription"), true);	//$NON-NLS-1$ //$NON-NLS-2$
	  variablesStorage.declareArrayVariable("dir", Messages.getString("DTRConsoleApplication.Directories_VariableDescription"), true);	//$NON-NLS-1$ //$NON-NLS-2$
	  variablesStorage.declareScalarVariable("editor", Messages.getString("DTRConsoleApplication.Editor_VariableDescription"), true);	//$NON-NLS-1$ //$NON-NLS-2$
	  variablesStorage.declareArrayVariable("wsp", Messages.getString("DTRConsoleApplication.Workspaces_VariableDescription"), true);	//$NON-NLS-1$ //$NON-NLS-2$
	  variablesStorage.declareScalarVariable("syncedToIsn", Messages.getString("DTRConsoleApplication.SyncedToIsn_VariableDescription"), true);	//$NON-NLS-1$ //$NON-NLS-2$
	  variablesStorage.declareScalarVariable("syncedToTime", Messages.getString("DTRConsoleApplication.SyncedToTime_VariableDescription"), true);	//$NON-NLS-1$ //$NON-NLS-2$
	  // Two-digit year, month and day: always six digits.
	  variablesStorage.registerVariable(new DateVariable("date", Messages.getString("DTRConsoleApplication.Date_VariableDescription"), new SimpleDateFormat("yyMMdd"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	  variablesStorage.registerVariable(new DateVariable("dateTime", Messages.getString("DTRConsoleApplication.DateTime_VariableDescription"), new SimpleDateFormat("yyMMddHHmmss"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	  // A single S prints milliseconds unpadded, so the last field is 1 to 3 digits (5 ms gives
	  // "5", 123 ms gives "123") and the total length varies.
	  variablesStorage.registerVariable(new DateVariable("dateTimeMillis", Messages.getString("DTRConsoleApplication.DateTimeMillis_VariableDescription"), new SimpleDateFormat("yyMMddHHmmssS"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	  // counter
	  variablesStorage.registerVariable(new CounterVariable("counter", Messages.getString("DTRConsoleApplication.Counter_VariableDescription"))); //$NON-NLS-1$ //$NON-NLS-2$

	// wsp variable
	variablesStorage.registerVariable(new WorkspaceVariable());

  }

  /**
   * Returns the command line parser to be used by the application.
   * The command line parser can modify command lines before they are
   * interpreted: "cd -" changes to the first entry of the "dir" variable, and
   * a command line ending with a colon is turned into a "sessions use"
   * command for the session identifier before the colon.
   */
  public ICommandLineParser getParser() {
	  // The framework parser is captured once; the wrapper below only rewrites the text and then
	  // delegates to it.
	  final ICommandLineParser parser = super.getParser();

	  return new ICommandLineParser() {
		  public ICommandLine parse(String commandLine) throws CommandLineException {
			  
			  // Only the exact text "cd -" matches; "cd  -" with extra spaces passes through
			  // unchanged. The cast relies on "dir" being declared as an array variable in
			  // registerVariables().
			  if (commandLine.equals("cd -")) //$NON-NLS-1$
				  commandLine = "cd " + ((ArrayVariable)getVariablesStorage().getDeclaredVariable("dir")).getValue(0); //$NON-NLS-1$ //$NON-NLS-2$
			  
			  // Guards charAt(length - 1), which would throw StringIndexOutOfBoundsException on an
			  // empty line.
			  if (commandLine.length() > 0) {
				  char lastChar = commandLine.charAt(commandLine.length() - 1);
				  if ( lastChar == ':') {
					  // A session identifier followed by a colon, like
					  //		S1:
					  // switches to that session; echo the resulting command so
					  // the user can see which session has just been used.
					   
					  String sessionID = commandLine.substring(0, commandLine.length() - 1);
					  // "S1:" becomes "sessions use S1"; a lone ":" becomes "sessions use " with
					  // an empty identifier.
					  commandLine = "sessions use " + sessionID; //$NON-NLS-1$
					  getResponseWriter().println(commandLine);
				  }
			  }
			  return parser.parse(commandLine);
		  }

		  // The grammar text is unaffected by the rewrites above.
		  public String createGrammarDescription(ICommandLineSpec commandLineSpec) {
			  return parser.createGrammarDescription(commandLineSpec);
		  }
	  };
  }

  /**
   * Returns the command with the specified name or <code>null</code> if a
   * command with the specified name isn't found.
   * 
   * @param commandName the name of the required command
   */
  public JDavCommand getCommand(String commandName) {
	  // Builds a fresh command with no parsed arguments. The application and writer must be set
	  // before the command runs, so they are wired here.
	  ICommandLineSpec commandLineSpec = getCommandLineSpec(commandName );
	  if (commandLineSpec != null) {
		  JDavCommand command = (JDavCommand) commandLineSpec.createCommandInstance();
		  command.setCommandLineApplication(this);
		  command.setWriter(getResponseWriter());
		  return command;

	  } else {

		  return null;
	  }
  }

  /**
   * Parses the specified command line text and returns a command corresponding
   * to it. If one isn't found, it returns <code>null</code>.
   * 
   * @param commandLineText the command line text
   * @return command that corresponds to the command line text or
   *			  <code>null</code>
   */
  public JDavCommand parseCommand(String commandLineText) {
	  // Unlike an unknown command name, null or blank input throws instead of returning null.
	  if (commandLineText == null)
		  throw new NullPointerException (Messages.getString("DTRConsoleApplication.Exception_CommandlineIsNull")); //$NON-NLS-1$

	  // Trimming first means surrounding whitespace does not defeat the exact "cd -" match or the
	  // trailing-colon check in getParser().
	  commandLineText = commandLineText.trim();
	  if (commandLineText.length() == 0)
		  throw new IllegalArgumentException (Messages.getString("DTRConsoleApplication.Exception_InvalidCommandline")); //$NON-NLS-1$

	  commandLineText = preprocess(commandLineText);
	  // getParser() creates a new wrapper on every call, so the rewrites above also apply to text
	  // parsed here.
	  ICommandLine commandLine = getParser().parse(commandLineText);

	  ICommandLineSpec commandLineSpec = getCommandLineSpec(commandLine.getCommandName());
	  if (commandLineSpec != null) {
		  // createCommand(commandLine) carries the parsed arguments, unlike
		  // createCommandInstance() in getCommand.
		  JDavCommand command = (JDavCommand) commandLineSpec.createCommand(commandLine);
		  command.setCommandLineApplication(this);
		  command.setWriter(getResponseWriter());
		  return command;

	  } else {
		  return null;
	  }
  }

  /**
   * Executes the command for a specific session and then restores the current
   * session to the previous. Useful from within commands that iterate through
   * multiple sessions.
   */
  public void runCommand(Session session, String commandStr) {
	  SessionManager sessionManager = SessionManager.getInstance();
	  // The previous session is captured before switching so it can be restored after the command.
	  Session currentSession = sessionManager.currentSession();
	  // session must not be null; its ID becomes the current session for the nested command.
	  sessionManager.setCurrentSession(session.getID());

	  runCommand(commandStr);

	  // Restores the session captured above, or clears it when none was captured.
	  sessionManager.setCurrentSession(currentSession != null ? currentSession.getID() : null);
  }

  /** Application entry point. */
  public static void main(String[] args) {
	  DTRConsoleApplication application = new DTRConsoleApplication(args);
	  application.run();
  }

}
