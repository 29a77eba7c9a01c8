/*
 * Implements a "sqlsearch" console command that sends a query string to the server as a
 * SearchRequest and prints the returned resources as a table. The static search method does the
 * work so it can be used with any Session; runCommand just applies it to the current session and
 * prints the result. The command is marked hidden in its command-line spec.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.io.ITableModel;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.SearchRequest;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;

import java.io.IOException;

public class SqlSearch extends JDavCommand {
  private static Messages sqlSearchMessages = new Messages("com.sap.dtr.console.commands.sqlsearchmessages");

  private String query;
  
  public void setQuery(String query) {
    this.query = query;    
  }
  
  /**
   * Executes the search synchronously: the adapter collects the resources from the responses
   * during execute, so getResources is read only after execute returns.
   */
  public static ITableModel search(Session s, String q) throws ResponseParsingException, IOException {
    SearchRequest search = new SearchRequest(s, q);
    SearchRequestAdapater adapt = new SearchRequestAdapater();
    search.execute(adapt);
    
    // The collected resources are first turned into a ResourcePropertiesTableModel, and that table
    // is then wrapped in RemoveFirstColumnTableModel before being returned.
    return new RemoveFirstColumnTableModel(new ResourcePropertiesTableModel(adapt.getResources()));
  }
  
  protected void runCommand() throws IOException, ResponseParsingException {
    writer.print(search(getSession(), query));
  }

  public static ICommandLineSpec getCommandLineSpec() {
    // Registers "sqlsearch" with "sql" as a second name; the examples below all use the short
    // form.
    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("sqlsearch", "sql", SqlSearch.class);
    commandSpec.setShortDescription(sqlSearchMessages.getString("SqlSearch.CommandShortDescription"));
    commandSpec.addArgument(new ArgumentSpec("query", true, sqlSearchMessages.getString("SqlSearch.Query_ArgumentDescription")));
    commandSpec.hide();
    
    commandSpec.addExample(new ExampleSpec(sqlSearchMessages.getString("SqlSearch.FireSqlSelect_ExampleTitle"), "sql \"SELECT * FROM PVC_DEVLINE\"", sqlSearchMessages.getString("SqlSearch.FireSqlSelect_ExampleDescription")));
    // The query is sent verbatim, so literals must use the syntax of the server's database; this
    // and the next example show two different hex-literal forms for the same RESOURCEID lookup.
    commandSpec.addExample(new ExampleSpec(sqlSearchMessages.getString("SqlSearch.FireSqlSelectMaxDb_ExampleTitle"), "sql \"SELECT * FROM DAV_RESOURCE WHERE RESOURCEID = x'36c52ec84f1211dcb70500199905d653'\"", sqlSearchMessages.getString("SqlSearch.FireSqlSelectMaxDb_ExampleDescription"))); 
    commandSpec.addExample(new ExampleSpec(sqlSearchMessages.getString("SqlSearch.FireSqlSelectOracle_ExampleTitle"), "sql \"SELECT * FROM DAV_RESOURCE WHERE RESOURCEID = hextoraw('36c52ec84f1211dcb70500199905d653')\"", sqlSearchMessages.getString("SqlSearch.FireSqlSelectOracle_ExampleDescription"))); 
    
    return commandSpec;
  }
}
