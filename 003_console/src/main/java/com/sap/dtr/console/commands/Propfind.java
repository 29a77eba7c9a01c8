/*
 * Implements the propfind console command: it reads properties of one resource, or of a collection
 * and what lies below it, and prints them as a table; with the propname flag it instead lists the
 * property names that a single resource offers. The setters fill the fields that runCommand reads.
 * runCommand first checks that the flags fit together, then works out the target path (by ID, with
 * deleted resources shown, or as given). It then builds the property list and sends the request
 * through Propfinder. getCommandLineSpec declares the matching options, arguments and usage
 * examples.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.options.AliasOptionSpec;
import com.sap.dtr.console.commands.options.DepthOptionSpec;
import com.sap.dtr.console.commands.service.Propfinder;
import com.sap.dtr.console.commands.values.AliasSetValue;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.formatters.FullXcmPathFormatter;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

public class Propfind extends JDavCommand
{	
	/**
	 * Static because both the static getCommandLineSpec and runCommand read texts from this
	 * bundle.
	 */
	private static Messages propfindMessages = new Messages("com.sap.dtr.console.commands.propfindmessages");
	
	/**
	 * Holds a path, or a bare ID when the id flag is set; in that case runCommand appends it to
	 * /vresbyid or /nonvresbyid.
	 */
	private String resourcePathOrID;
	private String[] properties = null;
	/**
	 * Used as the request depth whenever propname is off; with propname the request always uses
	 * "0" and ignores this value.
	 */
	private String depth = "infinite";
	private boolean propname = false;
	private boolean id = false;
	private String[] aliases;
	private boolean deleted = false;
	
    
    
	/**
	 * The name matches the required "resource" argument declared in getCommandLineSpec, as
	 * setProperties matches the optional "properties" argument.
	 */
	public void setResource(String resourcePath) {
		this.resourcePathOrID = resourcePath;
	}
    
    
    /**
     * @param properties The properties to set.
     */
    public void setProperties(String[] properties) {
        this.properties = properties;
    }
    
    
    /**
     * @param aliases The namespace aliases to set.
     */
    public void setAlias (String[] aliases) {
        this.aliases = aliases;
    }
    
    
	/**
	 * @param depth The depth to set.
	 */
	public void setDepth(String depth) {
		this.depth = depth;
	}
	
	
	public void setPropname(boolean propname) {
		this.propname = propname;
	}
	
	
	public void setId(boolean id) {
		this.id = id;
	}
	
	
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
    
    
	protected void runCommand() throws IOException, ResponseParsingException {

	    // The alias map is what lets a property written as alias:myProperty be resolved by
	    // PropertyName.getByQName later in this method.
	    Map aliasMap = new AliasSetValue(aliases).getAliasMap();
	    
        // The conflict is rejected before any server request is made, because a property list and
        // propname pick different output branches.
        if (properties != null) {
            if (propname) {
                throw new CommandLineException(
                        MessageFormat.format(
                                propfindMessages.getString("Propfind.PropertiesAndPropNameCannotBeSpecifiedTogether_Exception"),
                                new String[] {"propname"}));
            }
        }
        
        Path resourcePath = new Path(resourcePathOrID);
        
        // In ID mode the versioned lookup /vresbyid/<id> is tried first, at the cost of one extra
        // existence request. If that resource does not exist, the non-versioned /nonvresbyid/<id>
        // is used without a further check, so a missing ID only shows up as the 404 caught below.
        if (id) {
            Path p = new Path("/vresbyid").append(resourcePathOrID);
            if (new Resource(p, getSession()).exists())
                resourcePath = p;
            else
                resourcePath = new Path("/nonvresbyid").append(resourcePathOrID);       
        } else if (deleted) {
            // Because this is an else-if, deleted changes the path only when id is off. The path
            // is made absolute and given a query, so "/ws/a" becomes the session's absolute form
            // of "/ws/a" followed by "?showDeleted=true". deleted still adds its extra properties
            // further down even in ID mode.
            resourcePath = new Path(getSession().createAbsolutePath(resourcePath).toString() + "?showDeleted=true");
        }
		
	    try {
	        Propfinder pf = new Propfinder(getSession());
	        
	        // Two lists are kept: pnl is what the server is asked for, and customPnl is what the
	        // table shows as columns.
	        if (properties != null) {
	            PropertyNamesList pnl = new PropertyNamesList();
	            PropertyNamesList customPnl = new PropertyNamesList();
	            
	            // with the -del option and a list of properties, the compulsory properties
	            // xcm:path, dav:workspace and xcm:deleted are requested as well
                if (deleted) {
                    // For example, with -del and the argument DAV:owner, the request asks for
                    // XCM_path, DAV_workspace, XCM_deleted and DAV:owner, but the table gets only
                    // XCM_deleted and DAV:owner as columns.
                    pnl.add(PropertyName.XCM_path).add(PropertyName.DAV_workspace);
                    customPnl.add(PropertyName.XCM_deleted);
                }

                for (int i=0; i<properties.length; i++) {
	            	// Each name is resolved against the alias map, so an alias prefix must have
	            	// been declared with the alias option.
	            	PropertyName pn = PropertyName.getByQName(properties[i], aliasMap);
	            	customPnl.add(pn);
	            }
	            
	            // Appending customPnl keeps the mandatory entries first, and both lists then
	            // contain every property the user asked for.
	            pnl.addAll(customPnl);
	            
	            Resource[] res = pf.propfind(resourcePath, depth, pnl);
	            
		        writer.print(new ResourcePropertiesTableModel(res, new FullXcmPathFormatter(), customPnl));
	        }
	        else
	        {
	            if (!propname)
	            {
	            	// With propname false this overload sends the request without an explicit
	            	// property list, and the table takes its columns from whatever properties the
	            	// resources return.
	            	Resource[] res = pf.propfind(resourcePath, depth, propname);
	            
	            	writer.print(new ResourcePropertiesTableModel(res, new FullXcmPathFormatter())); }
	            else 
	            {
	            	// Depth is fixed at "0" so that the reply describes only the target resource,
	            	// which is why res[0] below is the one whose names are listed.
	            	Resource[] res = pf.propfind(resourcePath, "0", propname);
	            
		            writer.println(
		                    MessageFormat.format(
		                            propfindMessages.getString("Propfind.ResourceSupportsFollowingProperties"),
		                            new String[] {getSession().createAbsolutePath(resourcePath).toString() }));

		            PropertyName[] pns = res[0].getAvailablePropertyNames();
		        	
		        	// A separator is written before every name except the first, so the names a, b
		        	// and c print as "a, b, c" on one line, followed by a line break.
		        	for (int i=0; i<pns.length; i++) {
		        	    if (i>0)
		        	        writer.print(", ");
		        	    
		        	    writer.print(pns[i].toString());
		        	}
		        		            writer.println();
	            }
	        }
	    } catch (UnexpectedResponseStatusException e) {
	        // A 404 becomes a readable message naming the ID only in ID mode; every other status,
	        // and a 404 for a plain path, is rethrown unchanged.
	        if (id && e.getResponseStatus().is_404_NotFound())
	            throw new CommandLineException(
	                    MessageFormat.format(
	                            propfindMessages.getString("Propfind.ResourceWithSpecifiedIdNotFound_Exception"),
	                            new String[] {resourcePathOrID}),
	                    e);
	        else
	            throw e;
	    }
	}

	
	/**
	 * Registers the command under "propfind" with the short form "pf" and binds it to this class,
	 * then adds the options, arguments and examples in the order they are declared here.
	 */
	public static ICommandLineSpec getCommandLineSpec() {
	    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("propfind", "pf", Propfind.class);

		commandSpec.setShortDescription(
		        propfindMessages.getString("Propfind.CommandShortDescription"));	

		commandSpec.addOption(new AliasOptionSpec(false));

		commandSpec.addOption(new DepthOptionSpec(false, "depth"));

		// The "0" placed into the help text is the depth that runCommand always uses for propname
		// requests.
		commandSpec.addOption(new BooleanOptionSpec(
		        "propname", false,
		        MessageFormat.format(
                        propfindMessages.getString("Propfind.Propname_OptionDescription"),
                        new String[] {"0"}
                )
		));
		
        commandSpec.addOption(new BooleanOptionSpec(
                "id", false,
                propfindMessages.getString("Propfind.Id_OptionDescription")
        ));
        
        commandSpec.addOption(new BooleanOptionSpec(
                "deleted", "del", false,
                propfindMessages.getString("Propfind.Deleted_OptionDescription")
        ));
        
		// Only the resource is required; the property list is optional, and leaving it out selects
		// the all-properties or propname branch of runCommand.
		commandSpec.addArgument(new ArgumentSpec(
		        "resource",
		        true,
		        propfindMessages.getString("Propfind.Resource_ArgumentDescription")
        ));
		
		// The help text shows the expected format built from the localized words, e.g.
		// alias1:name1,alias2:name2,....
		commandSpec.addArgument(new ArgumentSpec(
                "properties",
                false,
                MessageFormat.format(
                        propfindMessages.getString("Propfind.Properties_ArgumentDescription"),
                        new String[] {
                                propfindMessages.getString("Propfind.Alias") + "1:" + propfindMessages.getString("Propfind.Name") + "1," +
                                propfindMessages.getString("Propfind.Alias") + "2:" + propfindMessages.getString("Propfind.Name") + "2,..."
                        }
                )
        ));
		
		// Each example pairs a sample command line with a localized description filled with that
		// line's path and property names, so the two must be changed together.
		commandSpec.addExample(
				new ExampleSpec(
				        propfindMessages.getString("Propfind.DisplayPropertiesForFile_ExampleTitle"),
					    "pf /ws/dir/wsp/dir/a.txt XCM:oid,DAV:owner",
					    MessageFormat.format(
					            propfindMessages.getString("Propfind.DisplayPropertiesForFile_ExampleDescription"),
					            new String[] {
					                    "/ws/dir/wsp/dir/a.txt",
					                    "XCM:oid",
					                    "DAV:owner"
					            }
					            
					    )
				)
		);
		
		// "-d 0" limits the request to the collection itself, while the next example leaves the
		// default depth and so covers everything below it.
		commandSpec.addExample(
				new ExampleSpec(
				        propfindMessages.getString("Propfind.DisplayPropertiesForCollection_ExampleTitle"),
				        "pf -d 0 /ws/dir/wsp/dir/subdir XCM:oid,DAV:owner",
					    MessageFormat.format(
					            propfindMessages.getString("Propfind.DisplayPropertiesForCollection_ExampleDescription"),
					            new String[] {
					                    "/ws/dir/wsp/dir/subdir",
					                    "XCM:oid",
					                    "DAV:owner"
					            }
					            
					    )
				)
		);
		
		commandSpec.addExample(
				new ExampleSpec(
				        propfindMessages.getString("Propfind.DisplayPropertiesForAllResourcesInACollection_ExampleTitle"),
				        "pf /ws/dir/wsp/dir/subdir XCM:oid,DAV:owner",
					    MessageFormat.format(
					            propfindMessages.getString("Propfind.DisplayPropertiesForAllResourcesInACollection_ExampleDescription"),
					            new String[] {
					                    "/ws/dir/wsp/dir/subdir",
	                                    "XCM:oid",
	                                    "DAV:owner"
					            }
					            
					    )
				)
		);
		
		commandSpec.addExample(
				new ExampleSpec(
				        propfindMessages.getString("Propfind.DisplaySupportedPropertiesForFile_ExampleTitle"),
				        "pf -propname /ws/dir/wsp/dir/a.txt",
					    MessageFormat.format(
					            propfindMessages.getString("Propfind.DisplaySupportedPropertiesForFile_ExampleDescription"),
					            new String[] {
                                        "/ws/dir/wsp/dir/a.txt"
                                }
					    )
				)
		);
		
		commandSpec.addExample(
				new ExampleSpec(
				        propfindMessages.getString("Propfind.DisplaySupportedPropertiesForCollection_ExampleTitle"),
				        "pf -d 0 -propname /ws/dir/wsp/dir/subdir",
					    MessageFormat.format(
					            propfindMessages.getString("Propfind.DisplaySupportedPropertiesForCollection_ExampleDescription"),
					            new String[] {
                                        "/ws/dir/wsp/dir/subdir"
                                }
					    )
				)
		);

        // The alias option binds the prefix "alias" to a namespace, which the properties argument
        // then uses.
        commandSpec.addExample(
                new ExampleSpec(
                        propfindMessages.getString("Propfind.DisplaySupportedPropertiesForFileWithNamespace_ExampleTitle"),
                        "pf -a alias=myNamespace /ws/dir/wsp/dir/a.txt alias:myProperty",
                        MessageFormat.format(
                                propfindMessages.getString("Propfind.DisplaySupportedPropertiesForFileWithNamespace_ExampleDescription"),
                                new String[] {
                                        "/ws/dir/wsp/dir/a.txt",
                                        "myProperty",
                                        "myNamespace"
                                }
                        )
                )
        );
		
        return commandSpec;
	}
}
