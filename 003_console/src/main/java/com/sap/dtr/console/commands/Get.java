/*
 * Downloads one repository resource through the current session, either into a local file or onto
 * the command's output writer. The command-line framework fills resource, filename and deleted
 * through the setters. runCommand then issues a GET request whose 200 handler copies the body, and
 * createOutputStream prepares the target file. The static getCommandLineSpec describes the option,
 * arguments and examples, which share their names with those setters.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.GetRequest;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.io.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

public class Get extends JDavCommand {

    /**
     * Localized texts used both by the command spec and by runtime messages; being static, it is
     * available to getCommandLineSpec without an instance.
     */
    private static Messages getMessages = new Messages("com.sap.dtr.console.commands.getmessages");
    private Path resource = null;
    private String filename = null;
    
    /**
     * Set by the -d flag; when true, the request path gets a query asking for deleted resources
     * too.
     */
    private boolean deleted = false;
    
    public void setResource(String resource) {
        this.resource = new Path(resource);
    }
        
    public void setFilename(String filename) {
        this.filename = filename;
    }
    
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
    
    // with the deleted option, deleted resources can be downloaded as well
    public void runCommand() throws IOException, ResponseParsingException {
        if (deleted) {
            // The query is appended to the session's absolute form of the path, so a resource
            // resolving to /ws/a.txt is requested as /ws/a.txt?showDeleted=true.
            resource = new Path(getSession().createAbsolutePath(resource).toString() + "?showDeleted=true");
        }

        GetRequest get = new GetRequest(getSession(), resource);
        // Only the 200 handler is overridden here; any other status is left to the adapter's own
        // handling.
        get.execute(new FailOnAllResponsesAdapter() {
            public void process_200_Ok(OkResponse response) {
                try {
                    OutputStream out = null;
                    
                    InputStream responseBody = response.getBody();
                    // With a filename, the body is streamed to disk and the absolute local path is
                    // reported; without one, it goes to the writer.
                    if (filename != null) {
                        out = createOutputStream();
                        StreamUtil.copy(responseBody,out);
                        out.close();
                        writer.println(MessageFormat.format(getMessages.getString("Get.ContentWrittenToFile"), resource.toString(), new File(filename).getAbsolutePath()));
                    }
                    else {
                        writer.print(responseBody);
                        writer.println();
                    }
                } catch (IOException e) {
                    // process_200_Ok declares no checked exceptions, so copy and close failures
                    // leave it wrapped in a RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        });
    }
    
    /**
     * Opens the local file for writing and creates missing parent folders first; FileOutputStream
     * replaces any existing content. A bare name such as a.txt has no parent, so no folder is
     * created and the file is resolved against the working directory.
     */
    private OutputStream createOutputStream () throws IOException {
        File localFile = new File(filename);
        if (!localFile.exists()) {
            File directory = localFile.getParentFile();
            if ((directory != null) && ! directory.exists()) {
                // mkdirs returns false when the folders could not be made, and that case is
                // reported as a localized IOException naming the folder.
                if (!directory.mkdirs()) {
                    throw new IOException(MessageFormat.format(getMessages.getString("Get.FailedToCreateFolder_Exception"), directory.getAbsolutePath()));
                }    
            }
        }
        return new FileOutputStream(localFile);
    }
    
    /**
     * Returns the command line spec of the <code>get</code> command.
     * 
     * @return the command line spec
     */
    public static ICommandLineSpec getCommandLineSpec() { 
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("get",Get.class);
        
        commandSpec.setShortDescription(getMessages.getString("Get.CommandShortDescription"));
        commandSpec.setDescription(getMessages.getString("Get.CommandDescription"));
        
        // The flag, the required resource and the optional filename have the same names as the
        // setDeleted, setResource and setFilename setters.
        commandSpec.addOption(new BooleanOptionSpec("deleted","d",false, 
                getMessages.getString("Get.Deleted_OptionDescription")));
        commandSpec.addArgument(new ArgumentSpec("resource",true, 
                getMessages.getString("Get.Resource_ArgumentDescription")));
        commandSpec.addArgument(new ArgumentSpec("filename",false, 
                getMessages.getString("Get.Filename_ArgumentDescription")));
        
        commandSpec.addExample(new ExampleSpec(getMessages.getString("Get.GetFile_ExampleTitle"),
                "get /ws/dir/wsp/dir/a.txt c:/temp/a.txt", 
                MessageFormat.format(getMessages.getString("Get.GetFile_ExampleDescription"), 
                        "/ws/dir/wsp/dir/a.txt", "c:/temp/a.txt")));
        commandSpec.addExample(new ExampleSpec(getMessages.getString("Get.DisplayFile_ExampleTitle"),
                "get /ws/dir/wsp/dir/a.txt", 
                MessageFormat.format(getMessages.getString("Get.DisplayFile_ExampleDescription"), 
                        "/ws/dir/wsp/dir/a.txt")));
        return commandSpec;
    }


}
