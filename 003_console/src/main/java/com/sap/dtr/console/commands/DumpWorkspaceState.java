/*
 * Dumps one semicolon-separated line per version-set element of a workspace, fetched by sending an
 * SQL-style search query through the session. The console fills the workspace and an optional
 * output file through the setters, then calls runCommand. runCommand puts the workspace's absolute
 * path into the query's two placeholders, runs it through search, and writes a header of property
 * names taken from the first result, followed by one line of values per result. Output goes to the
 * opened file stream when setOutFileName managed to open it, and to the command's writer
 * otherwise.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.SearchRequest;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.namespace.PropertyName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;

public class DumpWorkspaceState extends JDavCommand {


    	/**
    	 * Message bundle that supplies the help texts built in getCommandLineSpec.
    	 */
    	private static Messages dumpWorkspaceStateMessages =
    			new Messages ("com.sap.dtr.console.commands.dumpworkspacestatemessages");

        private Path workspacePath;
    	private String  outFileName;
    	/**
    	 * Stays null unless setOutFileName opened the file; runCommand checks for null on every
    	 * write to choose between this stream and the writer.
    	 */
    	private FileOutputStream out;
    	private File outfile;




       /**
        * For each element in the workspace's version set, selects its full path, object and
        * version ids, creator, the branch path where the version was created, content length, MD5
        * and deleted flag. Objects of type 2 are excluded, and rows are sorted by path and then
        * ids. The two x__…__x markers are placeholders that runCommand replaces: the workspace's
        * parent path with a trailing slash goes to PATHURI, and its last segment goes to OBJNAME.
        */
       private String query =
        "SELECT DEV_R.PATHURI || DEV_R.OBJNAME || VSE_R.PATHURI || VSE_R.OBJNAME AS \"FullPath\", " +
        		"VSE.OBJECTID, " +
        		"VSE.VERSIONID, " +
        		"V.CREATORNAME, " +
        		"BRANCH_R.PATHURI || BRANCH_R.OBJNAME AS \"ACTIVEVERSIONCREATEDIN\", " +
        		"V_R.CONTENTLENGTH, " +
        		"V_R.CONTENTMD5, " +
        		"V_R.ISDELETED " +
        		"FROM " +
        		"PVC_DEVLINE DEV " +
        		"JOIN DAV_RESOURCE DEV_R " +
        		"    ON(DEV_R.RESOURCEID   =DEV.VERSIONSETID) " +
        		"JOIN PVC_VSETELEMENT VSE " +
        		"   ON(VSE.VERSIONSETID   =DEV.VERSIONSETID) " +
        		"JOIN DAV_RESOURCE VSE_R " +
        		"    ON(VSE_R.RESOURCEID   =VSE.VERSIONID) " +
        		"JOIN PVC_VERSION V " +
        		"         ON(V.VERSIONID        =VSE.VERSIONID) " +
        		"JOIN PVC_VERSIONEDOBJ VO " +
        		"   ON(VO.OBJECTID        =VSE.OBJECTID) " +
        		"JOIN PVC_VERRELATION BRANCH " +
        		"ON(BRANCH.RELATIONID  =V.BRANCHID) " +
        		"JOIN DAV_RESOURCE BRANCH_R " +
        		" ON(BRANCH_R.RESOURCEID=BRANCH.OWNERVSID) " +
        		"JOIN DAV_RESOURCE V_R " +
        		"      ON(V_R.RESOURCEID     =V.VERSIONID)  " +
        		"WHERE " +
        		"DEV_R.PATHURI = 'x__workspace__x' AND DEV_R.OBJNAME ='x__workspaceObject__x' AND VO.OBJECTTYPE<>2 " +
        		"ORDER BY " +
        		"DEV_R.PATHURI, DEV_R.OBJNAME, VSE_R.PATHURI, VSE_R.OBJNAME, VSE.OBJECTID, VSE.VERSIONID";

       /**
        * Opening a FileOutputStream truncates any content already in the file. If creating or
        * opening the file throws, only the stack trace is printed and out stays null, so the dump
        * is written to the console writer instead.
        */
       public void setOutFileName(String filename) {
    		        try {
						outFileName = filename;
						outfile = new File(this.outFileName);
						if(!outfile.exists()) {
							outfile.createNewFile();
						}
						out =
							new   FileOutputStream(outfile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
      }

        public void setWorkspace(String workspace) {
		        workspacePath = new Path(workspace);
     }


      /**
       * Executes the query with an adapter that collects the response, then returns that adapter's
       * iterator; runCommand casts each element to Resource.
       */
      public static Iterator search(Session s,String q) throws com.sap.dtr.console.deltav.ResponseParsingException, IOException {

 		 SearchRequest search = new SearchRequest(s, q);
		 IteratingSearchRequestAdapater adapt = new IteratingSearchRequestAdapater();
		 search.execute(adapt, false);
		 Iterator iter = adapt.getResourceIterator();
	    		return iter;
	    }


    @Override
    protected void runCommand() throws IOException, ResponseParsingException {
             PropertyName[] propertyNames = null;
            // Example: for /ws/wspDir/wsp1 the parent becomes "/ws/wspDir/" (note the appended
            // slash) for PATHURI and the name becomes "wsp1" for OBJNAME, matching how the query
            // concatenates PATHURI and OBJNAME into a full path.
            Path absoluteWorkspacePath = getSession().createAbsolutePath(this.workspacePath);
            // path values go into SQL string literals, so single quotes are doubled
            query = query.replace("x__workspace__x",  (absoluteWorkspacePath.getParent().toString() + "/").replace("'", "''"));
            query = query.replace("x__workspaceObject__x", absoluteWorkspacePath.getName().replace("'", "''"));


    		Iterator iter = search(getSession(), query);
    		// The header is written once, from the first resource, and every later row is written
    		// using those same property names in the same order.
    		boolean firstTime =true;

    		while(iter.hasNext()) {
    				Resource res = (Resource)iter.next();
                    if(firstTime) {
                        propertyNames = res.getAvailablePropertyNames();
                        // Each name is followed by ';', so three names give "a;b;c;" with a
                        // trailing separator and then a newline.
                        for(int i =0 ; i< propertyNames.length; i++){
                        	if(this.out == null) {
                        		writer.print(propertyNames[i] + ";");
                        	} else {
                        		// getBytes uses the platform default charset, so non-ASCII paths
                        		// in the file depend on the JVM's encoding.
                        		out.write((propertyNames[i] + ";").getBytes());
                        	}
                        }
                        if(this.out == null) {
                    		writer.print("\n");
                    	} else {
                    		out.write(("\n").getBytes());
                    	}

                        firstTime = false;

                    }

                    // Values are written in header order through getValueAsString. If the search
                    // returns no rows, nothing at all is written, not even the header.
                    for(int i =0 ; i< propertyNames.length; i++){
                    	if(this.out == null) {
                    		writer.print(res.getProperty(propertyNames[i]).getValueAsString() + ";");
                    	} else {
                    		out.write((res.getProperty(propertyNames[i]).getValueAsString() + ";").getBytes());
                    	}
                    }
                    if(this.out == null) {
                		writer.print("\n");
                	} else {
                		out.write(("\n").getBytes());
                	}
           }

            // Only the file stream is closed, and only after the last row; the console writer is
            // left open.
            if(out != null) {
                out.close();
            }
    }

    /**
     * Registers the command as "dumpWorkspaceState" with the short name "dws". The workspace
     * argument is required and outFileName is optional; these argument names match the setters
     * setWorkspace and setOutFileName.
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec =
            new SimpleCommandLineSpec("dumpWorkspaceState", "dws", DumpWorkspaceState.class);
        commandSpec.setShortDescription(
        		dumpWorkspaceStateMessages.getString("DumpWorkspaceState.CommandShortDescription"));
        commandSpec.setDescription(
        		dumpWorkspaceStateMessages.getString("DumpWorkspaceState.CommandDescription"));

        commandSpec.addArgument(new ArgumentSpec(
                                	"workspace",
                                	true,
                                	dumpWorkspaceStateMessages.getString("DumpWorkspaceState.Workspace_ArgumentDescription")));
        commandSpec.addArgument(new ArgumentSpec(
                "outFileName",
                false,
                dumpWorkspaceStateMessages.getString("DumpWorkspaceState.OutFileName_ArgumentDescription")));
        commandSpec.addExample(new ExampleSpec(dumpWorkspaceStateMessages.getString("DumpWorkspaceState.DumpWorkspace_ExampleTitle"),
				"dws /ws/wspDir/wsp1 c:/tmp/dumpfile.csv", java.text.MessageFormat.format(dumpWorkspaceStateMessages.getString("DumpWorkspaceState.DumpWorkspace_ExampleDescription"),
				"/ws/wspDir/wsp1", "c:/tmp/dumpfile.csv")));
        return commandSpec;
    }

}
