/*
 * Copies the resources of an activity into a local directory. runCommand sends one expand-property
 * report at depth "0" for the activity's content set and version set, each member expanded with
 * its resource type, path, fusion flag, expanded member set and deleted flag. It merges both
 * lists, fetches each file through the console "get" command or deletes its local copy when the
 * resource is flagged deleted, and creates directories for collections. For fusion collections,
 * the expanded members are handled the same way. Every local file name and created directory goes
 * through insideLocalFileDir, which rejects names that normalize outside the target directory.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.ExpandedProperty;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Property;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.ExpandPropertyReportRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class Download extends JDavCommand {

    private static Messages downloadMessages = new Messages("com.sap.dtr.console.commands.downloadmessages");
    
	/**
	 * Set from the activity argument; it is the path the report is sent to and is named in the
	 * messages.
	 */
	private Path activityPath;
	private String localFileDirName;
	/**
	 * Filled by the 207 callback in runCommand; the code after execute reads its expanded
	 * properties.
	 */
	private IResource activity;
	
	public void setActivity (String activityStr) {
		this.activityPath = new Path (activityStr);
	}
	public void setLocalFileDir (String localFileDirName) {
		this.localFileDirName = localFileDirName;
	}
	
	/**
	 * Creates a directory given relative to localFileDirName and reports success or failure; an
	 * existing directory produces no output.
	 */
	private void mkdirs (String relativePath) {
		String absoluteDir = insideLocalFileDir(new Path (this.localFileDirName).appendAsRelative (relativePath).toString());
		File f = new File (absoluteDir);
		if (!f.exists()) {
			boolean created = new File (absoluteDir).mkdirs();
			if (created) {
				writer.println(MessageFormat.format(downloadMessages.getString("Download.CreatedDirectory"), 
				        absoluteDir));
			} else {
				writer.println(MessageFormat.format(downloadMessages.getString("Download.DirectoryCouldNotBeCreated"), 
				        absoluteDir));
			}
		}
	}
	/**
	 * Makes both names absolute and normalized, so ".." segments are resolved before comparing.
	 * Path.startsWith compares whole name elements, so with base "/tmp/out" the name
	 * "/tmp/out/../etc/x" becomes "/tmp/etc/x" and is rejected, and "/tmp/outx" is rejected too.
	 * The original string is returned, not the normalized one.
	 */
	private String insideLocalFileDir (String localName) {
		java.nio.file.Path base = new File (this.localFileDirName).getAbsoluteFile().toPath().normalize();
		java.nio.file.Path target = new File (localName).getAbsoluteFile().toPath().normalize();
		if (!target.startsWith(base)) {
			throw new IllegalArgumentException(MessageFormat.format("{0} is not inside {1}", 
			        localName, this.localFileDirName));
		}
		return localName;
	}
	/**
	 * Removes a local file only if it exists and reports the result; a missing file produces no
	 * output.
	 */
	private void deleteFile (String localFileName) {
	    File f = new File (localFileName);
	    if (f.exists()) {
	        if (f.delete()) {
	            writer.println(MessageFormat.format(downloadMessages.getString("Download.DeletedSuccesful"), 
	                    localFileName));
	        } else {
			    writer.println(MessageFormat.format(downloadMessages.getString("Download.CouldNotDelete"), 
			            localFileName));
	        }
	    }
	}

	protected void runCommand () throws Exception {
		// let us get the resources in the activity
		// retrieve all properties without the sub-fusion content
		PropertyNamesList activityContentPnl = new PropertyNamesList ();
		activityContentPnl.add (PropertyName.DAV_resourcetype);
		activityContentPnl.add (PropertyName.XCM_path);
		activityContentPnl.add (PropertyName.XCM_is_fusion);
		// and retrieve all properties from the sub-fusion content
		PropertyNamesList fusionContentPnl = new PropertyNamesList ();
		fusionContentPnl.add (PropertyName.DAV_resourcetype);
		fusionContentPnl.add (PropertyName.XCM_path);	
		// Members and the deleted flag are expanded with the smaller list, so fusion members carry
		// only resource type and path.
		activityContentPnl.addExpanded(PropertyName.XCM_depth_infinity_member_set, fusionContentPnl);
		activityContentPnl.addExpanded(PropertyName.XCM_deleted, fusionContentPnl);
		
		// build the properties list including the activity content
		PropertyName[] propertiesArray = 
			new PropertyName[] {
				PropertyName.XCM_activity_content_set,
				PropertyName.DAV_activity_version_set
				};			
		PropertyNamesList pnl = new PropertyNamesList (); 		
		// Both activity properties are expanded with the same nested list, so their members look
		// alike and can be merged.
		for (int i = 0; i < propertiesArray.length; i++) {
			pnl.addExpanded(propertiesArray[i], activityContentPnl);
		}
		
		// Depth "0" asks for the activity resource alone; its members arrive only through the
		// expanded properties.
		ExpandPropertyReportRequest expandProperty = new ExpandPropertyReportRequest(getSession(), activityPath, "0", pnl);
		expandProperty.execute(new FailOnAllResponsesAdapter() {
			public void process_207_MultiStatus(MultiStatusResponse response) {
				// Only the first resource of the multistatus is kept, which is the activity itself
				// at depth "0".
				activity = response.getResources()[0];
			}
		});
		
		// add the content of both properties to one list
		ArrayList activityContentList = new ArrayList ();
		for (int i = 0; i < propertiesArray.length; i++) {
			Property activityContentSetProperty = activity.getProperty(propertiesArray[i]);
			// A property that did not come back expanded contributes nothing to the list.
			if (activityContentSetProperty instanceof ExpandedProperty) {
				activityContentList.addAll (Arrays.asList(
						((ExpandedProperty)activityContentSetProperty).getValueAsResources()));
			}
		}
		
		// An activity with no content prints a message and returns before any local directory is
		// created.
		if (0 == activityContentList.size()) {
			writer.println(MessageFormat.format(downloadMessages.getString("Download.NoResourcesContained"), 
			        this.activityPath));
			return;
		}
		
		// now walk through the content
		if (0 < activityContentList.size()) {
			// The root directory is created before any file is fetched into it.
			File activityRootDir = new File (this.localFileDirName);
			activityRootDir.mkdirs();	
		}
		
		for (Iterator iterator = activityContentList.iterator(); iterator.hasNext();) {
			IResource resource = (IResource) iterator.next();
			Property resourceType = resource.getProperty(PropertyName.DAV_resourcetype);
			// Resource types are told apart by their serialized form, compared as strings below.
			String resourceValueStr = resourceType.getValue().toString();
			Path resourcePath = new Path(resource.getProperty(PropertyName.XCM_path).getValueAsString());
			writer.println(MessageFormat.format(downloadMessages.getString("Download.FoundResource"), 
			        resourcePath.getName()));
			
			// is the resource flagged as deleted?
			boolean isDeleted = resource.getProperty(PropertyName.XCM_deleted).getValueAsBoolean();
			// A deleted resource is still processed below, but its local copy is removed instead
			// of fetched.
			if (isDeleted) {
				writer.println(MessageFormat.format(downloadMessages.getString("Download.ResourceHasDeletedFlag"), 
				        resourcePath));				
			}
			
			// Working resources and resources with an empty resource type are treated as files.
			if ("<DAV:working-resource></DAV:working-resource>".equals(resourceValueStr)
					|| "".equals(resourceValueStr)) {
		
				// The server-side path is appended as relative to the local root and must stay
				// inside it.
				String localFileName = insideLocalFileDir(new Path (this.localFileDirName).appendAsRelative(resourcePath).toString());
				if (!isDeleted) {
					// Fetching is delegated to the console "get" command with the server path and
					// local file name joined by spaces.
					application.runCommand("get " + resource.getPath().toString() + " " + localFileName);
				} else {
					deleteFile (localFileName);
				}
			} else if ("<DAV:working-collection></DAV:working-collection>".equals(resourceValueStr)
					|| "<DAV:collection></DAV:collection>".equals(resourceValueStr)) {
				// get all resources from the fusion
				if (!isDeleted) {
					mkdirs(resourcePath.toString());
				}
				boolean isFusion = false;
				// An empty fusion flag counts as false and is not parsed as a boolean.
				if (!"".equals(resource.getProperty(PropertyName.XCM_is_fusion).getValueAsString())) {
					isFusion = resource.getProperty(PropertyName.XCM_is_fusion).getValueAsBoolean();
				}
				if (isFusion) {
					Property fustionContentSetProperty = resource.getProperty(PropertyName.XCM_depth_infinity_member_set);
					if (fustionContentSetProperty instanceof ExpandedProperty) {
						IResource [] fusionContend = ((ExpandedProperty)fustionContentSetProperty).getValueAsResources();
						for (int i = 0; i < fusionContend.length; i++) {
							// Members are split by resource type: collections become directories,
							// empty-type members are files, and any other type is skipped.
							if ("<DAV:collection></DAV:collection>".equals(fusionContend[i].getProperty(PropertyName.DAV_resourcetype).getValueAsString())) {
								if (!isDeleted) {
									mkdirs (fusionContend[i].getProperty(PropertyName.XCM_path).getValueAsString());
								}
							} else if ("".equals(fusionContend[i].getProperty(PropertyName.DAV_resourcetype).getValueAsString())) {
								String localFileName = insideLocalFileDir(new Path (this.localFileDirName).appendAsRelative(fusionContend[i].getProperty(PropertyName.XCM_path).getValueAsString()).toString());
								if (!isDeleted) {
									application.runCommand("get " + fusionContend[i].getPath().toString() + " " + localFileName);
								} else {
									deleteFile (localFileName);
								}
							}
						}
					}
				}
			}
		}
		
        // Final summary naming the activity and the local directory, printed after all resources
        // are processed.
        writer.println(MessageFormat.format(downloadMessages.getString("Download.Download"), 
                activityPath, this.localFileDirName));
    }
    
	/**
	 * Declares the "download" command with two required arguments, the activity path and the local
	 * directory, and one example.
	 */
	public static ICommandLineSpec getCommandLineSpec() {
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("download", Download.class);
		commandSpec.setShortDescription(downloadMessages.getString("Download.CommandShortDescription"));
		commandSpec.setDescription(downloadMessages.getString("Download.CommandDescription"));
		commandSpec.addArgument(new ArgumentSpec("activity", true, 
		        downloadMessages.getString("Download.Activity_ArgumentDescription")));
		commandSpec.addArgument(new ArgumentSpec("localFileDir", true, 
		        downloadMessages.getString("Download.LocalFileDir_ArgumentDescription")));
		commandSpec.addExample(
			new ExampleSpec (
					downloadMessages.getString("Download.DownloadActivity_ExampleTitle"),
					"download /act/test c:/temp/",
					MessageFormat.format(downloadMessages.getString("Download.DownloadActivity_ExampleDescription"), 
					        "/act/test", "c:/temp/")));
		return commandSpec;
	}
}
