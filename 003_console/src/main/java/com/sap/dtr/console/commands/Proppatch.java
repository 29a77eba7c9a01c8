/*
 * Implements the proppatch console command, which sets and removes properties on one resource in a
 * single request. runCommand turns each "qname=value" setting into a map entry, resolving
 * namespace aliases, and turns values containing "+" into arrays of Href. Names given with the
 * remove option become an array in the same order. Both go into one ProppatchRequest: a 207 reply
 * is printed as a property table and a 200 reply as a confirmation. getCommandLineSpec declares
 * the option, argument and example layout whose names match the setters.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringArrayOptionSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.options.AliasOptionSpec;
import com.sap.dtr.console.commands.values.AliasSetValue;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ProppatchRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;
import com.sap.dtr.console.namespace.PropertyName;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Proppatch
	extends JDavCommand {
    
	/**
	 * Static because both runCommand and the static getCommandLineSpec read texts from this
	 * bundle.
	 */
	private static Messages proppatchMessages = new Messages("com.sap.dtr.console.commands.proppatchmessages");

	private String                 resourcePath;
	private String[]               settings;
	private String[]               remove;
    private String[]               aliases;

	
	public Proppatch() {
	}


	public void setResource(String resourcePath) {
		this.resourcePath = resourcePath;
	}


	/**
	 * Matches the "propertySettings" argument; each entry should have the form qname=value.
	 */
	public void setPropertySettings(String[] settings) {
		this.settings = settings;
	}


	/**
	 * Matches the "remove" option (short form "r"); each entry is a qualified property name.
	 */
	public void setRemove(String[] remove) {
		this.remove = remove;
	}
    
    
    public void setAlias(String[] aliases) {
        this.aliases = aliases;
    }
    

	protected void runCommand()
		throws IOException, ResponseParsingException {

        // Built first so that both the settings and the removals can resolve alias prefixes such
        // as alias:myProperty.
        Map aliasMap = new AliasSetValue(aliases).getAliasMap();
        
		// As a HashMap, a property named twice keeps only its last value. With no settings the map
		// stays empty and is still sent.
		Map<PropertyName,Object> propertySettings = new HashMap<PropertyName,Object>();

		if(this.settings != null)
		{
			for(int i = 0; i < this.settings.length; ++i)
			{
				String property = this.settings[i];
				
				// The split is at the first '=', so "DAV:comment=a=b" sets DAV:comment to "a=b"; a
				// setting with no '=' at all is rejected.
				int pos = property.indexOf("=");
				
                if(pos == -1 || property.length() <= pos) {
                    throw new CommandLineException(
                            MessageFormat.format(
                                proppatchMessages.getString("Proppatch.InvalidPropertyFormat_Exception"),
                                    new String [] { property }));
                }
                
				String qName = property.substring(0, pos);
				PropertyName propertyName = PropertyName.getByQName(qName, aliasMap);
				// An empty value is allowed: "DAV:comment=" sets the property to "".
				String propertyValue = property.substring(pos+1, property.length());
				// a value containing '+' is a list of hrefs
				if(propertyValue.indexOf('+') != -1)
				{
					List<Href> propertyValueList = new LinkedList<Href>();
					// StringTokenizer skips empty pieces, so "/a++/b" gives two hrefs and a value
					// of just "+" gives an empty array.
					StringTokenizer tok = new StringTokenizer(propertyValue, "+");
					while(tok.hasMoreTokens())
					{
						String href = tok.nextToken();
						// Each href gets a "/dtr" prefix unless it already starts with one. For
						// example, "/vh/x+/vh/y" becomes the hrefs "/dtr/vh/x" and "/dtr/vh/y".
						// Plain values without '+' are stored as strings and are never prefixed.
						if(!href.startsWith("/dtr"))
						{
							href = "/dtr" + href;
						}
						propertyValueList.add(new Href(href));
					}
					
					Href[] propertyValues = propertyValueList.toArray(new Href[propertyValueList.size()]);
					
					propertySettings.put(propertyName, propertyValues);
				}
				else
				{
					propertySettings.put(propertyName, propertyValue);
				}
			}
		}
		
		// Stays null when the remove option was not given, so the request then carries only
		// settings.
		PropertyName[] propertyRemovals = null;
		
		if(this.remove != null)
		{
			// The array has one slot per removal name, filled in the same order.
			propertyRemovals = new PropertyName[this.remove.length];
		
			for(int i = 0; i < this.remove.length; ++i)
			{
				String qName = this.remove[i];
				PropertyName propertyName = PropertyName.getByQName(qName, aliasMap);
				propertyRemovals[i] = propertyName;
			}
		}

		// Settings and removals go to the server together in this one request.
		ProppatchRequest request = new ProppatchRequest(
			getSession(),
			new com.sap.dtr.console.basis.Path(this.resourcePath),
			propertySettings,
			propertyRemovals
		);

        // Only the 207 and 200 replies are overridden here; every other status is left to the
        // adapter's own handling.
        request.execute(
            new FailOnAllResponsesAdapter()
            {
                
                @Override
                public void process_207_MultiStatus(MultiStatusResponse response) {
                    // A 207 reply carries per-resource results, which are printed as a table of
                    // their properties.
                    writer.print(new ResourcePropertiesTableModel(response.getResources()));
                }
                
                @Override
                public void process_200_Ok(OkResponse response) {
                    // A plain 200 has no per-property detail, so only a fixed confirmation is
                    // printed.
                    writer.println(proppatchMessages.getString("Proppatch.PropertiesPatched"));
                }
            });
	}
	
	
	/**
	 * Registers the command under "proppatch" with the short form "pp" and binds it to this class.
	 */
	public static ICommandLineSpec getCommandLineSpec() {
	    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("proppatch", "pp", Proppatch.class);

	    commandSpec.setShortDescription(
	            proppatchMessages.getString("Proppatch.CommandShortDescription"));
	    
        commandSpec.addOption(new AliasOptionSpec(false));
        
        commandSpec.addOption(
                new StringArrayOptionSpec("remove", "r", false,
                        proppatchMessages.getString("Proppatch.Remove_OptionDescription"))
        );
        
        commandSpec.addArgument(new ArgumentSpec(
                "resource",
                true,
                proppatchMessages.getString("Proppatch.Resource_ArgumentDescription")
        ));
		
		// The description is filled with two sample formats: a list of name=value pairs, and a
		// single name whose value is several parts joined with '+', which runCommand turns into
		// hrefs.
		commandSpec.addArgument(new ArgumentSpec(
                "propertySettings",
                false,
                MessageFormat.format(
                    proppatchMessages.getString("Proppatch.PropertySettings_ArgumentDescription"),
                    new String [] {
                            proppatchMessages.getString("Proppatch.Alias") + "1:" + proppatchMessages.getString("Proppatch.Name") + "1=" + proppatchMessages.getString("Proppatch.Value") + "1," +
                            proppatchMessages.getString("Proppatch.Alias") + "2:" + proppatchMessages.getString("Proppatch.Name") + "2=" + proppatchMessages.getString("Proppatch.Value") + "2,...",
                            proppatchMessages.getString("Proppatch.Alias") + "1:" + proppatchMessages.getString("Proppatch.Name") + "1=" +
                            proppatchMessages.getString("Proppatch.Value") + "1+" + proppatchMessages.getString("Proppatch.Value") +
                            "2+" + proppatchMessages.getString("Proppatch.Value") + "3,..."
                    }
                )
        ));
		
		commandSpec.addExample(
				new ExampleSpec(
					    proppatchMessages.getString("Proppatch.SetProperties_ExampleTitle"),
					    "pp /wr/1dd6dfb6555311dc983800199905d653 \"DAV:displayname=test,DAV:comment=test description\"",
					    MessageFormat.format(
					        proppatchMessages.getString("Proppatch.SetProperties_ExampleDescription"),
						        new String [] {
                                        "/wr/1dd6dfb6555311dc983800199905d653",
                                        "DAV:displayname",
                                        "test",
                                        "DAV:comment",
                                        "test description"
                                }
					    )
				)
		);
		
		// The two paths joined by '+' are split by runCommand into two hrefs, each given the
		// "/dtr" prefix.
		commandSpec.addExample(
				new ExampleSpec(
                        proppatchMessages.getString("Proppatch.SetPropertiesMultipleHrefs_ExampleTitle"),
                        "pp /wr/1dd6dfb6555311dc983800199905d653 "
                        + "DAV:predecessor-set="
						+ "/vh/36c52e5d4f1211dccf5800199905d653/00427845514d11dc8ec700199905d653+"
						+ "/vh/36c52e5d4f1211dccf5800199905d653/00427845514d11dc8ec700199905d653",
												
                        MessageFormat.format(
                            proppatchMessages.getString("Proppatch.SetPropertiesMultipleHrefs_ExampleDescription"),
                                new String [] {
                                        "/wr/1dd6dfb6555311dc983800199905d653",
                                        "DAV:predecessor-set",
                                        "/vh/36c52e5d4f1211dccf5800199905d653/00427845514d11dc8ec700199905d653",
                                        "/vh/36c52e5d4f1211dccf5800199905d653/00427845514d11dc8ec700199905d653"
                                }
                        )
                )
        );
	   
        commandSpec.addExample(
                new ExampleSpec(
                        proppatchMessages.getString("Proppatch.SetPropertiesWithNamespace_ExampleTitle"),
                        "pp -a alias=myNamespace /act/myActivity alias:myProperty=myValue",
                        MessageFormat.format(
                                proppatchMessages.getString("Proppatch.SetPropertiesWithNamespace_ExampleDescription"),
                                new String[] {
                                        "/act/myActivity",
                                        "myProperty",
                                        "myNamespace",
                                        "myValue"
                                }
                        )
                )
        );

        // The remove option is given before the resource argument here, and the alias declared
        // with -a resolves the removal name.
        commandSpec.addExample(
                new ExampleSpec(
                        proppatchMessages.getString("Proppatch.RemovePropertiesWithNamespace_ExampleTitle"),
                        "pp -a alias=myNamespace -r alias:myProperty /act/myActivity",
                        MessageFormat.format(
                                proppatchMessages.getString("Proppatch.RemovePropertiesWithNamespace_ExampleDescription"),
                                new String[] {
                                        "/act/myActivity",
                                        "myProperty",
                                        "myNamespace"
                                }
                        )
                )
        );
        
		return commandSpec;
	}
}
