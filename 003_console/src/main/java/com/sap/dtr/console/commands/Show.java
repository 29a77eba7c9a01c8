/*
 * Implements the console's "show" command, which reads one server resource under /sysconfig and
 * prints it as a table, or hands the threads case to another console command. runCommand
 * dispatches on the subcommand string to one private method per subcommand. Each of those builds a
 * Path, issues a GetRequest on the inherited session, and handles the 200 OK response in an
 * anonymous FailOnAllResponsesAdapter. That handler parses the body into a ModifiableTableModel
 * and prints it to the inherited writer. The shared fields arg1 and arg2 are read inside those
 * handlers, so their meaning depends on which subcommand is running.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.ListOfValues;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesArgumentSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.io.ModifiableTableModel;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.AdminLog;
import com.sap.dtr.console.deltav.AdminLogParser;
import com.sap.dtr.console.deltav.GetRequest;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ScheduledTask;
import com.sap.dtr.console.deltav.ScheduledTasksParser;
import com.sap.dtr.console.deltav.ServerStatistics;
import com.sap.dtr.console.deltav.ServerStatisticsParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.regex.PatternSyntaxException;

public class Show extends JDavCommand {
  private static Messages showMessages = new Messages("com.sap.dtr.console.commands.showmessages");
  private static Messages messages = new Messages("com.sap.dtr.console.commands.messages");
  
  /**
   * Selects the branch in runCommand; it must be one of "repProp", "tasks", "adminLogs",
   * "statistics" or "threads", or runCommand throws.
   */
  private String subcommand;
  /**
   * Holds the optional first argument: a regular expression filter for repProp and tasks, the year
   * for adminLogs (where it is mandatory), an extra argument appended for threads, and ignored by
   * statistics.
   */
  private String arg1;
  /**
   * Holds the optional second argument, read only by showAdminLogs as the month.
   */
  private String arg2;
  
  /**
   * These setters share their names with the arguments declared in getCommandLineSpec:
   * "subcommand", "arg1" and "arg2".
   */
  public void setSubcommand(String subcommand) {
    this.subcommand = subcommand;
  }
  
  public void setArg1(String value) {
    this.arg1 = value;
  }
  
  public void setArg2(String value) {
    this.arg2 = value;
  }
  
  /**
   * Compares with equals, so matching is case-sensitive: "repprop" falls through to the
   * unknown-subcommand CommandLineException.
   */
  protected void runCommand() throws Exception {
    if (subcommand.equals("repProp"))
      showRepositoryProperties();
    else if (subcommand.equals("tasks"))
      showScheduledTasks();
    else if (subcommand.equals("adminLogs"))
      showAdminLogs();
    else if (subcommand.equals("statistics"))
      showServerStatistics();
    else if (subcommand.equals("threads"))
      showThreads();
    else
      throw new CommandLineException(MessageFormat.format(showMessages.getString("Show.UnknownSubcommand"), new Object[] { subcommand }));
  }

  /**
   * Lists name/value pairs from /sysconfig/registered.properties. When arg1 is set, only
   * properties whose whole name matches it are kept.
   */
  private void showRepositoryProperties() throws IOException {
    Path path = new Path("/sysconfig/registered.properties");
    GetRequest request = new GetRequest(getSession(), path);
    // Only the 200 OK case is overridden here; every other response is left to the adapter base
    // class.
    request.execute(new FailOnAllResponsesAdapter() {

      public void process_200_Ok(OkResponse response) {
        ModifiableTableModel t = new ModifiableTableModel();
        t.setHeading(0, showMessages.getString("Show.RepositoryProperty"))
         .setHeading(1, showMessages.getString("Show.Value"));
        
        try {
          // InputStreamReader without a charset decodes the body with the platform default
          // encoding.
          BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody()));
           
          String line = reader.readLine();
          // Counts only the rows actually written, so filtered-out lines leave no gaps in the
          // table.
          int i = 0;
          
          while (line != null) {
            // Splits at the last '=', so a name may itself contain '='; for "a=b=c" the name is
            // "a=b" and the value is "c".
            int pos = line.lastIndexOf('=');
            
            // Lines with no '=' at all, such as blank lines, are skipped silently.
            if (pos != -1) {
              String propertyName = line.substring(0, pos);
              String propertyValue = "";
              
              if (line.length() > pos)
                propertyValue = line.substring(pos + 1);

              try {
                // String.matches needs the whole name to match, so arg1 "Name" does not select
                // "NameCollisionCheck"; ".*Name.*" does.
                if ((arg1 == null) || (propertyName.matches(arg1))) {
                  t.setValue(i, 0, propertyName)
                   .setValue(i, 1, propertyValue);
                  i++;
                }
              }
              catch (PatternSyntaxException e) {
                // A malformed arg1 is only detected on the first line containing '=', and aborts
                // the whole listing with the localized invalid-expression message.
                throw new CommandLineException(MessageFormat.format(messages.getString("InvalidRegularExpressionException.InvalidRegularExpression_Exception"), 
                    new Object[] { e.toString() }), e);
              }
            }

            line = reader.readLine();
          }
        }
        catch (IOException e) {
          // process_200_Ok declares no checked exceptions here, so a read failure is wrapped in a
          // RuntimeException carrying the original cause.
          throw new RuntimeException(showMessages.getString("Show.ReadingRepositoryPropertiesFailed_Exception"), e);
        }
        
        // Output is written only after the whole body has been read, so a read or regex failure
        // prints no partial table.
        writer.println(showMessages.getString("Show.DtrRepositoryProperties"));
        writer.print(t);
      }      
      
    });
  }

  /**
   * Parses /sysconfig/scheduled_tasks.xml into ScheduledTask objects and prints one eight-column
   * row per task whose id fully matches arg1, or every task when arg1 is null.
   */
  private void showScheduledTasks() throws IOException {
    Path path = new Path("/sysconfig/scheduled_tasks.xml");
    GetRequest request = new GetRequest(getSession(), path);
    request.execute(new FailOnAllResponsesAdapter() {

      public void process_200_Ok(OkResponse response) {
        ScheduledTasksParser parser = new ScheduledTasksParser();
        parser.parse(response.getBody());
        ScheduledTask[] scheduledTasks = parser.getScheduledTasks();
        
        ModifiableTableModel t = new ModifiableTableModel();
        t.setHeading(0, showMessages.getString("Show.TaskId"));
        t.setHeading(1, showMessages.getString("Show.StartDate"));
        t.setHeading(2, showMessages.getString("Show.NumberOfThreads"));
        t.setHeading(3, showMessages.getString("Show.MaxRuntime"));
        t.setHeading(4, showMessages.getString("Show.Periodicity"));
        t.setHeading(5, showMessages.getString("Show.OneVmTask"));
        t.setHeading(6, showMessages.getString("Show.PreviousInvocationDate"));
        t.setHeading(7, showMessages.getString("Show.NextInvocationDate"));
        
        // j is the output row and i the input position; they differ once a task is filtered out,
        // e.g. tasks A, B, C with only A and C matching fill rows 0 and 1.
        int j = 0;
        for (int i = 0; i < scheduledTasks.length; i++) {
          ScheduledTask s = scheduledTasks[i];
          
          try {
            if ((arg1 == null) || (s.getId().matches(arg1))) {
              
              t.setValue(j, 0, s.getId());
              t.setValue(j, 1, s.getStartDate());
              // The int thread count and boolean one-VM flag are converted to strings because the
              // table stores text values.
              t.setValue(j, 2, Integer.toString(s.getNoOfThreads()));
              t.setValue(j, 3, s.getMaxRuntime());
              t.setValue(j, 4, s.getPeriodicity());
              t.setValue(j, 5, Boolean.toString(s.getOneVmTask()));
              t.setValue(j, 6, s.getPreviousInvocationDate());
              t.setValue(j, 7, s.getNextInvocationDate());
              j++;
            }
          }
          catch (PatternSyntaxException e) {
            throw new CommandLineException(MessageFormat.format(messages.getString("InvalidRegularExpressionException.InvalidRegularExpression_Exception"), 
                new Object[] { e.toString() }), e);
          }
        }

        writer.println(showMessages.getString("Show.ScheduledTasks"));
        writer.print(t);
      }

    });
  }
  
  /**
   * Reads the admin log of one year, or of one month of that year when arg2 is given, and prints
   * every entry without filtering.
   */
  private void showAdminLogs() throws IOException {
    if (arg1 == null)
      throw new CommandLineException(showMessages.getString("Show.ForAdminLogsYearIsMandatory_Exception"));
    
    // Declared final because the anonymous adapter below reads it for the heading, and Java
    // requires captured locals to be final before lambdas' effectively-final rule.
    final Path path;
    
    // For "show adminLogs 2006 01" the path is /sysconfig/adminlogs/2006/2006-01.xml; for "show
    // adminLogs 2006" it is /sysconfig/adminlogs/2006/all.xml. Both values are inserted as typed,
    // so "1" instead of "01" yields 2006-1.xml.
    if (arg2 == null)    
      path = new Path("/sysconfig/adminlogs/" + arg1 + "/all.xml");
    else
      path = new Path("/sysconfig/adminlogs/" + arg1 + "/" + arg1 + "-" + arg2 + ".xml");
    
    GetRequest request = new GetRequest(getSession(), path);
    request.execute(new FailOnAllResponsesAdapter() {

      public void process_200_Ok(OkResponse response) {
        AdminLogParser parser = new AdminLogParser();
        parser.parse(response.getBody());
        AdminLog[] adminLogs = parser.getAdminLogs();
        
        ModifiableTableModel t = new ModifiableTableModel();
        t.setHeading(0, showMessages.getString("Show.ObjectId"));
        t.setHeading(1, showMessages.getString("Show.ObjectType"));
        t.setHeading(2, showMessages.getString("Show.OperationType"));
        t.setHeading(3, showMessages.getString("Show.Flags"));
        t.setHeading(4, showMessages.getString("Show.User"));
        t.setHeading(5, showMessages.getString("Show.LogTime"));
        t.setHeading(6, showMessages.getString("Show.ObjectName"));
        t.setHeading(7, showMessages.getString("Show.ObjectDisplayName"));
        t.setHeading(8, showMessages.getString("Show.Comment"));
        
        // With no filter, table row i is exactly adminLogs[i].
        for (int i = 0; i < adminLogs.length; i++) {
          AdminLog al = adminLogs[i];
          t.setValue(i, 0, al.getObjectId());
          // The Name_Ordinal pattern gets two arguments, the readable type name and its numeric
          // code, so both appear in one cell; the same form is used for operation type and flags.
          t.setValue(i, 1, MessageFormat.format(showMessages.getString("Show.Name_Ordinal"), new Object[] { al.getObjectTypeName(), Integer.toString(al.getObjectType()) }));
          t.setValue(i, 2, MessageFormat.format(showMessages.getString("Show.Name_Ordinal"), new Object[] { al.getOperationTypeName(), Integer.toString(al.getOperationType()) }));
          t.setValue(i, 3, MessageFormat.format(showMessages.getString("Show.Name_Ordinal"), new Object[] { al.getFlagsName(), Integer.toString(al.getFlags()) }));
          t.setValue(i, 4, al.getUser());
          t.setValue(i, 5, al.getLogTime());
          t.setValue(i, 6, al.getObjectName());
          t.setValue(i, 7, al.getObjectDisplayName());
          t.setValue(i, 8, al.getComment());
        }
        
        // The heading includes the requested path, so the output shows which year or month file
        // was read.
        writer.println(MessageFormat.format(showMessages.getString("Show.AdminLogs"), new Object[] { path.toString() }));
        writer.print(t);
      }
    });
  }

  /**
   * Prints a fixed two-column name/value table from /sysconfig/server_statistics.xml; arg1 and
   * arg2 are not used.
   */
  private void showServerStatistics() throws IOException {
    Path path = new Path("/sysconfig/server_statistics.xml");
    GetRequest request = new GetRequest(getSession(), path);
    request.execute(new FailOnAllResponsesAdapter() {

      public void process_200_Ok(OkResponse response) {
        ServerStatisticsParser parser = new ServerStatisticsParser();
        parser.parse(response.getBody());
        
        ServerStatistics serverStatistics = parser.getServerStatistics();
        
        ModifiableTableModel t = new ModifiableTableModel();
        t.setHeading(0, showMessages.getString("Show.Name"));
        t.setHeading(1, showMessages.getString("Show.Value"));
        
        // Rows 0 to 7 are filled by fixed index, so adding a statistic means adding the next
        // index; all values except the startup time are longs converted with Long.toString.
        t.setValue(0, 0, showMessages.getString("Show.ClosedActivities"))
         .setValue(0, 1, Long.toString(serverStatistics.getClosedActivities()));
        t.setValue(1, 0, showMessages.getString("Show.OpenActivities"))
         .setValue(1, 1, Long.toString(serverStatistics.getOpenActivities()));
        t.setValue(2, 0, showMessages.getString("Show.Versions"))
         .setValue(2, 1, Long.toString(serverStatistics.getVersions()));
        t.setValue(3, 0, showMessages.getString("Show.WorkingResources"))
         .setValue(3, 1, Long.toString(serverStatistics.getWorkingResources()));
        t.setValue(4, 0, showMessages.getString("Show.TotalFileSize"))
         .setValue(4, 1, Long.toString(serverStatistics.getTotalFileSize()));
        t.setValue(5, 0, showMessages.getString("Show.ContentStoreSize"))
         .setValue(5, 1, Long.toString(serverStatistics.getContentStoreSize()));
        t.setValue(6, 0, showMessages.getString("Show.StartupTime"))
         .setValue(6, 1, serverStatistics.getStartupTime());
        t.setValue(7, 0, showMessages.getString("Show.UpTimeMillis"))
         .setValue(7, 1, Long.toString(serverStatistics.getUpTimeMillis()));
        
        writer.println(showMessages.getString("Show.ServerStatistics"));
        writer.print(t);
      }
    });
  }
  
  /**
   * Does not parse the threads resource itself; it builds a console command line and runs it
   * through the application.
   */
  public void showThreads() throws IOException {
    Path path = new Path("/sysconfig/threads.xml");
    StringBuffer command = new StringBuffer();
    command.append("get ");
    command.append(path.toString());

    if (arg1 != null) {
      command.append(" ").append(arg1);
    }

    // With arg1 "c:/temp/threads.xml" the command run is "get /sysconfig/threads.xml
    // c:/temp/threads.xml"; without arg1 it is just "get /sysconfig/threads.xml".
    application.runCommand(command.toString());
  }
  
  /**
   * Declares the command name "show", a required subcommand chosen from five values, two optional
   * positional arguments and usage examples, all with texts from the show message bundle.
   */
  public static ICommandLineSpec getCommandLineSpec() {
    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("show", Show.class);
    commandSpec.setShortDescription(showMessages.getString("Show.CommandShortDescription"));
    
    ListOfValues subcommands = new ListOfValues();
    subcommands.add("repProp", showMessages.getString("Show.RepProp_Description"));
    subcommands.add("tasks", showMessages.getString("Show.Tasks_Description"));
    // The adminLogs description is filled with the literal placeholders "yyyy" and "mm" to show
    // the expected year and month format.
    subcommands.add("adminLogs", MessageFormat.format(showMessages.getString("Show.AdminLogs_Description"), new Object[] { "yyyy", "mm"}));
    subcommands.add("statistics", showMessages.getString("Show.Statistics_Description"));  
    subcommands.add("threads", showMessages.getString("Show.Threads_Description"));
    
    commandSpec.addArgument(new ListOfValuesArgumentSpec("subcommand", true, showMessages.getString("Show.Subcommmand"), subcommands));
    commandSpec.addArgument(new ArgumentSpec("arg1", false, showMessages.getString("Show.Arg1_ArgumentDescription")));
    commandSpec.addArgument(new ArgumentSpec("arg2", false, showMessages.getString("Show.Arg2_ArgumentDescription")));
    
    commandSpec.addExample(new ExampleSpec(showMessages.getString("Show.ShowRepositoryProperties_ExampleTitle"), "show repProp", showMessages.getString("Show.ShowRepositoryProperties_ExampleDescription")));
    // The pattern is wrapped in ".*" on both sides because the filter requires a full match of the
    // property name.
    commandSpec.addExample(new ExampleSpec(showMessages.getString("Show.SearchRepositoryProperties_ExampleTitle"), "show repProp .*NameCollision.*", MessageFormat.format(showMessages.getString("Show.SearchRepositoryProperties_ExampleDescription"), new Object[] { "NameCollision" })));
    commandSpec.addExample(new ExampleSpec(showMessages.getString("Show.ShowScheduledTasks_ExampleTitle"), "show tasks", showMessages.getString("Show.ShowScheduledTasks_ExampleDescription")));
    commandSpec.addExample(new ExampleSpec(MessageFormat.format(showMessages.getString("Show.ShowAdminLogs_ExampleTitle"), new Object[] { showMessages.getString("Show.January") + " 2006" }), "show adminLogs 2006 01", MessageFormat.format(showMessages.getString("Show.ShowAdminLogs_ExampleDescription"), new Object[] { showMessages.getString("Show.January") + " 2006" })));
    commandSpec.addExample(new ExampleSpec(showMessages.getString("Show.ShowServerStatistics_ExampleTitle"), "show statistics", showMessages.getString("Show.ShowServerStatistics_ExampleDescription")));
    commandSpec.addExample(new ExampleSpec(showMessages.getString("Show.ShowThreads_ExampleTitle"), "show threads c:/temp/threads.xml", MessageFormat.format(showMessages.getString("Show.ShowThreads_ExampleDescription"), new Object[] { "c:/temp/threads.xml" })));
    
    return commandSpec;
  }
}
