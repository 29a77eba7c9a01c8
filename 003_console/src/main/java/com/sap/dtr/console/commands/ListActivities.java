/*
 * Reports activities and propagation lists from the repository, either once per requested
 * workspace or once with no workspace filter. Setters whose names match the options declared in
 * getCommandLineSpec store the option values in fields. runCommand then rejects mixed ISN,
 * ISN-range, date-range and month filters, turns a month count into a date range, and sends one
 * activity report request per workspace. Each 207 multistatus response is printed as a table.
 * Every returned resource path is added to one shared set, which getAct and getAllAct return
 * sorted.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.ListOfValues;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringArrayOptionSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.TimeRange;
import com.sap.dtr.console.deltav.ActivityReportParameters;
import com.sap.dtr.console.deltav.ActivityReportRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ListActivities extends JDavCommand {

  /**
   * Resource bundle shared by all instances; it supplies option descriptions, example texts and
   * the result headings.
   */
  private static Messages listActivitiesMessages = new Messages(
      "com.sap.dtr.console.commands.listactivitiesmessages");

  /**
   * Passed unchanged to the report parameters; the state option restricts it to "open" or
   * "closed". It stays null when the option is absent.
   */
  private String versionSetState;

  private String creator;

  /**
   * Stays null when no workspace option was given, and runCommand then sends a single report
   * without a workspace filter.
   */
  private Path[] workspaces;
	
  /**
   * Property names requested for each returned resource; the same list is passed to every
   * per-workspace request.
   */
  private PropertyNamesList props = new PropertyNamesList();

  private Date fromDate;
  private Date toDate;
  /**
   * The value -1 marks an unset ISN, ISN bound or month; validateInputParams and runCommand both
   * depend on this marker.
   */
  private int isn = -1;
  private int fromIsn = -1;
  private int toIsn = -1;
  private int month = -1;

  /**
   * The four flags default to false and are passed to the request as given.
   */
  private boolean createdInWorkspaceOnly = false;
  private boolean includePropagationLists = false;
  private boolean propagationListsOnly = false;
  private boolean nonEmptyOnly = false;
  private String folderPath = null;

  private static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
  /**
   * Primary date pattern, with a numeric zone offset: "2007-08-01T08:49:37+0200" parses to that
   * instant. The instance belongs to this command object and is tried first by setFromDate and
   * setToDate.
   */
  DateFormat df = new SimpleDateFormat(ISO_8601_DATE_FORMAT);
	
	/**
	 * Collects paths across all workspace reports of one run, so a path returned for two
	 * workspaces is kept only once.
	 */
	private Set activities = new HashSet();

	/**
	 * Wraps each string in a Path and keeps the given order; one report is sent per entry.
	 */
	public void setWorkspace( String[] workspaces) {
		List workspaceList = new LinkedList();
		for (int i = 0; i < workspaces.length; i++) workspaceList.add(new Path(workspaces[i]));
			this.workspaces = (Path[]) workspaceList.toArray(new Path[0]);
	}

  /**
   * @param path The folder path to set.
   */
  public void setFolderPath(String path) {

    folderPath = path;
  }

  /**
   * @param versionSetStateString The versionSetState to set.
   */
  public void setState(String versionSetStateString) {

    versionSetState = versionSetStateString;

  }

  /**
   * Setter for property properties.
   *
   * @param s qualified property names.
   */
  public void setProperty(String[] s) {

    // Walks the names from last to first, so they are added in the reverse of the given order.
    for (int i = s.length - 1; i >= 0; i--) {
      props.add(PropertyName.getByQName(s[i]));
    }
  }

  /**
   * @param usr name of the user
   */
  public void setUser(String usr) {

    creator = usr;

  }
  
  /**
   * @param createdInWorkspaceOnly The createdInWorkspaceOnly flag to set.
   */
  public void setCreatedInWorkspaceOnly(boolean createdInWorkspaceOnly) {
    this.createdInWorkspaceOnly = createdInWorkspaceOnly;
  }
  
  /**
   * @param includePropagationLists The includePropagationLists flag to set.
   */
  public void setIncludePropagationLists(boolean includePropagationLists) {
    this.includePropagationLists = includePropagationLists;
  }
  
  /**
   * @param propagationListsOnly The propagationListsOnly flag to set.
   */
  public void setPropagationListsOnly(boolean propagationListsOnly) {
    this.propagationListsOnly = propagationListsOnly;
  }
  
  /**
   * @param nonEmptyOnly The nonEmptyOnly flag to set.
   */
  public void setNonEmptyOnly(boolean nonEmptyOnly) {
    this.nonEmptyOnly = nonEmptyOnly;
  }
  
  /**
   * @param isn The isn to set.
   */
  public void setIsn(String isn) {
    // Integer.parseInt throws NumberFormatException for non-numeric text. The same holds for the
    // other ISN and month setters.
    this.isn = Integer.parseInt(isn);
  }
  
  /**
   * @param fromIsn The fromIsn to set.
   */
  public void setFromIsn(String fromIsn) {
    this.fromIsn = Integer.parseInt(fromIsn);
  }
  
  /**
	   * @param toIsn The toIsn to set.
	   */
	  public void setToIsn(String toIsn) {
	    this.toIsn = Integer.parseInt(toIsn);
	  }
  
  /**
   * Number of months that runCommand turns into a date range through TimeRange.
   */
  public void setMonth(String month) {
    this.month = Integer.parseInt(month);
  }

  /**
   * @param fromDate The start date, ISO 8601 or the default date-time format.
   */
  public void setFromDate(String fromDate)  {
    // Tries the ISO pattern first. If that fails, it falls back to the default locale's date-time
    // format. Only when both fail is a CommandLineException thrown, carrying the second parser's
    // message.
    try {
      this.fromDate = df.parse(fromDate);
    } catch (ParseException pe) {
          DateFormat ndf = DateFormat.getDateTimeInstance();
          try {
            this.fromDate = ndf.parse(fromDate);
          } catch (ParseException e) {
            throw new CommandLineException(e.getMessage());
          }
    }
  }
  
  /**
   * @param toDate The end date, ISO 8601 or the default date-time format.
   */
  public void setToDate(String toDate) {
    // Same two-step parsing as setFromDate, applied to the end of the range.
    try {
      this.toDate = df.parse(toDate);
    } catch (ParseException pe) {
      DateFormat ndf = DateFormat.getDateTimeInstance();
      try {
        this.toDate = ndf.parse(toDate);
      } catch (ParseException e) {
        throw new CommandLineException(e.getMessage());
      }

    }
  }
  
  /**
   * Validates set of http api parameters. 
   * <table border='1'>
   *  <tr><th/>    <th>ISN</th><th>ISN Range</th> <th>Date Range</th></tr>
   *  <tr><th>ISN</th>         <td>no</td> <td>no</td> <td>no</td></tr>
   *  <tr><th>ISN Range</th> <td></td>    <td>yes</td> <td>no</td></tr>
   *  <tr><th>Date Range</th><td></td>    <td></td> <td>yes</td></tr>
   * </table>
   */
  private void validateInputParams()  {
	  // Treats single ISN, ISN range, date range and month as mutually exclusive filter kinds, and
	  // throws on the first conflict found. Either bound of a range alone counts as that range:
	  // isn 10 with toIsn 20 fails here, while fromIsn 5 with toIsn 20 passes every check.
	  if ((isn != -1) && (fromIsn != -1 || toIsn != -1))
		  throw new CommandLineException(MessageFormat.format(listActivitiesMessages.
					  getString( "ListActivities.CannotSpecifyIsnAndIsnRange"), "isn", "fromIsn", "toIsn")); 
	  if ((isn !=-1) && (fromDate != null || toDate != null))
		  throw new CommandLineException(MessageFormat.format(listActivitiesMessages.
					  getString( "ListActivities.CannotSpecifyIsnAndDateRange"), "isn", "fromDate", "toDate"));
	  if ((fromIsn != -1 || toIsn != -1) && (fromDate != null || toDate != null))
		  throw new CommandLineException(MessageFormat.format(listActivitiesMessages.
					  getString( "ListActivities.CannotSpecifyIsnRangeAndDateRange"), "fromIsn", "toIsn", "fromDate", "toDate")); 
	  if (month != -1 && (fromIsn != -1 || toIsn != -1))
		  throw new CommandLineException(MessageFormat.format(listActivitiesMessages.
					  getString( "ListActivities.CannotSpecifyMonthAndIsnRange"), "month", "fromIsn", "toIsn")); 
	  if (month != -1 && (fromDate != null || toDate != null))
		  throw new CommandLineException(MessageFormat.format(listActivitiesMessages.
					  getString( "ListActivities.CannotSpecifyMonthAndDateRange"), "month", "fromDate", "toDate")); 
	  if (month != -1 && isn != -1)
		  throw new CommandLineException(MessageFormat.format(listActivitiesMessages.
					  getString( "ListActivities.CannotSpecifyMonthAndIsn"), "month", "isn")); 
  }

  /**
   * @see com.sap.dtr.console.commands.JDavCommand#runCommand()
   */
  protected void runCommand() throws IOException, ResponseParsingException {

	  // Validation must run before the month conversion below. Otherwise the dates derived from
	  // month would trip the month-versus-date-range check on every run that uses month.
	  validateInputParams();

	  // Overwrites fromDate and toDate with the range TimeRange derives from the month count, so
	  // the request only ever sees dates.
	  if (month > -1){
	    TimeRange timeRange = TimeRange.createOlderThanNMonths(month);
	    fromDate = timeRange.getFrom();
	    toDate = timeRange.getTo();
	  }
	  
	  // Each workspace gets its own request and its own printed block; all blocks feed the same
	  // activities set.
	  if (workspaces != null)
		  for(int i=0; i<workspaces.length; i++) listActivities(workspaces[i]);
	  else
		  listActivities();
  }

  private void listActivities() throws ResponseParsingException, IOException {
	  listActivities(null);
  }
  
  /**
   * Builds fresh parameters for each call, so workspaces never accumulate across iterations. A
   * null path adds no workspace, and the report is then not limited to one.
   */
  private void listActivities(final Path workspacePath) throws ResponseParsingException, IOException {
    ActivityReportParameters params = new ActivityReportParameters(); 
    params.setVersionSetState(versionSetState);
    params.setCreator(creator);  
	if (workspacePath != null) params.addWorkspace(workspacePath);
    // List all Activities
    ActivityReportRequest groupRep = new ActivityReportRequest(
        getSession(), params, props, fromDate, toDate, isn, fromIsn, toIsn, 
        createdInWorkspaceOnly, propagationListsOnly, includePropagationLists,
        nonEmptyOnly, folderPath);

    // Only the 207 multistatus handler is overridden here; every other status is left to the
    // adapter.
    groupRep.execute(new FailOnAllResponsesAdapter() {

          public void process_207_MultiStatus(MultiStatusResponse response) {

            // fill the result structure
            IResource[] activities = response.getResources();

            // Output formatting
            if (activities.length != 0) {
              // The heading names the workspace when one was given, and uses a generic text
              // otherwise.
              if (workspacePath != null)
            	  writer.println(MessageFormat.format(listActivitiesMessages.
            			  getString( "ListActivities.ActivitiesAndPropagationListsFound"), workspacePath.toString()));
              else
            	  writer.println(listActivitiesMessages.
            			  getString( "ListActivities.ActivitiesAndPropagationListsFoundWithoutWsp"));
              writer.print(new ResourcePropertiesTableModel(activities));
              // Creating list containing activity paths for variable
              for (int i = 0; i < activities.length; i++) {
				// The qualified name is required because the local array activities hides the
				// field of the same name.
				ListActivities.this.activities.add(activities[i].getPath().toString());
              }
            } else {
            	// With no results, only a "none found" message is printed and the activities set
            	// is left unchanged.
            	if (workspacePath != null)
            		writer.println(MessageFormat.format(listActivitiesMessages.
                			  getString( "ListActivities.NoActivitiesAndPropagationListsFound"), workspacePath.toString()));
            	else
            		writer.println(listActivitiesMessages.
                			  getString( "ListActivities.NoActivitiesAndPropagationListsFoundWithoutWsp"));
            }
            // A blank line separates the output blocks of consecutive workspaces.
            writer.println();
          }
        });
  }
  
  /**
   * Joins the sorted paths with commas and no spaces, returning an empty string when nothing was
   * found. For example, {"/act/b", "/act/a"} gives "/act/a,/act/b".
   */
  public String getAct() {
	  String act = "";
	  String[] allAct = getAllAct();
	  if (allAct.length > 0) {
		  act = allAct[0];
		  for(int i=1; i<allAct.length; i++)
			  act += "," + allAct[i];
	  }
	  return act;
  }
	  
  /**
   * Sorts with a US-locale Collator, which gives a locale-aware order rather than raw
   * character-code order.
   */
  public String[] getAllAct() {
	  String[] arr = (String[]) activities.toArray(new String[0]);
	  Arrays.sort(arr, Collator.getInstance(Locale.US));
	  return arr;
  }

  /**
   * Returns the command line specification.
   *
   * @return command line specification.
   */
  public static ICommandLineSpec getCommandLineSpec() {

      // Registers the command under "listActivities" with the short name "la". Each option name
      // matches one of the setters above.
      SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("listActivities", "la",
          ListActivities.class);
      commandSpec.setShortDescription(listActivitiesMessages.getString("ListActivities.CommandShortDescription"));
      
      // Options:
      commandSpec.addOption(new StringArrayOptionSpec("workspace", "w", false,
        listActivitiesMessages.getString("ListActivities.Workspace_OptionDescription")));
      
      commandSpec.addOption(new StringOptionSpec("user", "u", false,
          listActivitiesMessages.getString("ListActivities.User_OptionDescription")));

      ListOfValues lov = new ListOfValues("open", listActivitiesMessages.getString("ListActivities.Open_Description"),
          "closed", listActivitiesMessages.getString("ListActivities.Closed_Description"));

      ListOfValuesOptionSpec state = new ListOfValuesOptionSpec("state", "s", false,
              listActivitiesMessages.getString("ListActivities.State_OptionDescription"), lov);
      commandSpec.addOption(state);

      commandSpec.addOption(new StringOptionSpec("property", "p", false,
          listActivitiesMessages.getString("ListActivities.Property_OptionDescription")));

      commandSpec.addOption(new StringOptionSpec("fromDate", false,
    		  listActivitiesMessages.getString("ListActivities.FromDate_OptionDescription")));
      
      commandSpec.addOption(new StringOptionSpec("toDate", false,
    		  listActivitiesMessages.getString("ListActivities.ToDate_OptionDescription")));
      
      commandSpec.addOption(new StringOptionSpec("fromIsn", false,
    		  listActivitiesMessages.getString("ListActivities.FromIsn_OptionDescription")));
      
      commandSpec.addOption(new StringOptionSpec("toIsn", false,
    		  listActivitiesMessages.getString("ListActivities.ToIsn_OptionDescription")));
      
      commandSpec.addOption(new StringOptionSpec("isn", false,
    		  listActivitiesMessages.getString("ListActivities.Isn_OptionDescription")));

	  commandSpec.addOption(new StringOptionSpec("folderPath", "path", false,
        listActivitiesMessages.getString("ListActivities.FolderPath_OptionDescription")));

	  commandSpec.addOption(new BooleanOptionSpec("createdInWorkspaceOnly", "ciwo", false,
        listActivitiesMessages.getString("ListActivities.CreatedInWorkspaceOnly_OptionDescription")));

	  commandSpec.addOption(new BooleanOptionSpec("includePropagationLists", "ipl", false,
        listActivitiesMessages.getString("ListActivities.IncludePropagationLists_OptionDescription")));
      
	  commandSpec.addOption(new BooleanOptionSpec("propagationListsOnly", "plo", false,
		  listActivitiesMessages.getString("ListActivities.PropagationListsOnly_OptionDescription")));
      
      commandSpec.addOption(new BooleanOptionSpec("nonEmptyOnly", "neo", false,
        listActivitiesMessages.getString("ListActivities.NonEmptyOnly_OptionDescription")));
      
      // The month value arrives as a string and is parsed by setMonth; it cannot be combined with
      // any ISN or date filter.
      commandSpec.addOption(new StringOptionSpec("month", false, 
    		  listActivitiesMessages.getString("ListActivities.Month_OptionDescription")));
      //      Variables
      commandSpec.updatesVariable("act");
      
      // Examples
      commandSpec.addExample(new ExampleSpec(listActivitiesMessages.
    		  getString( "ListActivities.ListActivitiesOfAnUserForAWorkspace_ExampleTitle"), "la -w /ws/dir/wsp -u Administrator -s open -p XCM:activity-content-set",
          MessageFormat.format(listActivitiesMessages.
        		  getString( "ListActivities.ListActivitiesOfAnUserForAWorkspace_ExampleDescription"), "Administrator", "/ws/dir/wsp", "XCM:activity-content-set")));
          
      commandSpec.addExample(new ExampleSpec(listActivitiesMessages.
    		  getString( "ListActivities.ListAllPropagationListsOfAWorkspace_ExampleTitle"), "la -w /ws/dir/wsp -plo",
          MessageFormat.format(listActivitiesMessages.
        		  getString( "ListActivities.ListAllPropagationListsOfAWorkspace_ExampleDescription"), "/ws/dir/wsp")));

      commandSpec.addExample(new ExampleSpec(listActivitiesMessages.
    		  getString( "ListActivities.ListAllActivitiesAndPropagationListsIntegratedDuringDateRange_ExampleTitle"), "la -w /ws/dir/wsp -fromDate 2007-08-01T08:49:37+0200 -toDate 2007-08-30T08:49:37+0200 -ipl",
          MessageFormat.format(listActivitiesMessages.
        		  getString( "ListActivities.ListAllActivitiesAndPropagationListsIntegratedDuringDateRange_ExampleDescription"), "/ws/dir/wsp", "2007-08-01T08:49:37+0200", "2007-08-30T08:49:37+0200")));

      commandSpec.addExample(new ExampleSpec(listActivitiesMessages.
    		  getString( "ListActivities.ListAllActivitiesAndPropagationListsIntegratedDuringIsnRange_ExampleTitle"), "la -w /ws/dir/wsp -isn 10",
          MessageFormat.format(listActivitiesMessages.
        		  getString( "ListActivities.ListAllActivitiesAndPropagationListsIntegratedDuringIsnRange_ExampleDescription"), "/ws/dir/wsp", "10")));

      commandSpec.addExample(new ExampleSpec(listActivitiesMessages.
    		  getString( "ListActivities.ListAllActivitiesCreatedInAWorkspace_ExampleTitle"), "la -w /ws/dir/wsp -ciwo",
          MessageFormat.format(listActivitiesMessages.
        		  getString( "ListActivities.ListAllActivitiesCreatedInAWorkspace_ExampleDescription"), "/ws/dir/wsp", "/ws/dir/wsp")));

      commandSpec.addExample(new ExampleSpec(MessageFormat.format(listActivitiesMessages.
    		  getString( "ListActivities.ListAllPropagationListsOlderThanMonths_ExampleTitle"), "3"), 
    		  "la -plo -month 3",
          MessageFormat.format(listActivitiesMessages.
        		  getString( "ListActivities.ListAllPropagationListsOlderThanMonths_ExampleDescription"), "3")));

      // This example chains two commands: it lists workspaces matching a pattern, then passes the
      // $wsp variable to la.
      commandSpec.addExample(new ExampleSpec(MessageFormat.format(listActivitiesMessages.
    		  getString( "ListActivities.ListAllActivitiesForAllDevInactiveWorkspacesOfATrack_ExampleTitle"), "/dev/inactive/"), 
      		  "lw -re /ws/myTrack/.*/dev/inactive\nla -w $wsp",
            MessageFormat.format(listActivitiesMessages.
            		  getString( "ListActivities.ListAllActivitiesForAllDevInactiveWorkspacesOfATrack_ExampleDescription"), "/dev/inactive/", "myTrack")));
      
      // Options are only declared here; their exclusivity is checked at run time by
      // validateInputParams.
      return commandSpec;
  }

}
