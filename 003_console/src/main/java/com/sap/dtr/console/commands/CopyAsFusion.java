/*
 * Recreates a folder tree from a source session under a checked-out target path in another or the
 * same session, then uploads the files. runCommand resolves both paths, counts the source tree
 * filtered by the path regexps, syncs the source into a local folder, checks out the target in the
 * given activity, builds the collections through createCollections and uploads the synced
 * hierarchy. On each branch the topmost directory with direct children becomes a fusion, and the
 * directories below it become plain collections. The helpers created in runCommand are kept in
 * fields so that createCollections can reach them. Once the sync has returned, the local folder is
 * deleted however the command ends.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringArrayOptionSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.ActivityArgumentSpec;
import com.sap.dtr.console.commands.service.Checkouter;
import com.sap.dtr.console.commands.service.Counter;
import com.sap.dtr.console.commands.service.DirectoryCounter;
import com.sap.dtr.console.commands.service.Mkfusioner;
import com.sap.dtr.console.commands.service.Syncer;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.console.util.MkDirTemplate;
import com.sap.dtr.console.util.PutTemplate;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class CopyAsFusion extends JDavCommand {
    
    private static Messages copyAsFusionMessages = new Messages("com.sap.dtr.console.commands.copyasfusionmessages");
    
    private Path target;
    private Path source;
    private String targetSessionID = null;
    private String activity;
    
    private PutTemplate putTemplate;
    private MkDirTemplate mkdirTemplate;
    private Syncer syncer;
    private Mkfusioner mkfusioner;
    private Checkouter checkouter;
    private Counter counter;
    
    /**
     * Compiled patterns handed to the counter. Each setPathRegexp call appends to the list, and an
     * invalid expression fails in Pattern.compile with a PatternSyntaxException.
     */
    private List pathRegexps = new ArrayList();
    /**
     * Number of collections handled so far; only tick reads it, to print progress dots.
     */
    private int aktTick = 0;
    
    public void setTargetPath(String targetPathRoot) {
        this.target = new Path(targetPathRoot);
    }
    
    public void setSourcePath(String sourcePath) {
        this.source = new Path(sourcePath);
    }
    
    public void setTargetSession(String targetSessionID) {
        this.targetSessionID = targetSessionID;
    }
    
    public void setPathRegexp(String[] pathRegexpStr) {
        for (int i = 0; i < pathRegexpStr.length; i++) {
            pathRegexps.add(Pattern.compile(pathRegexpStr[i]));
        }
    }
    
    public void setActivity(String activity) {
        this.activity = activity;
    }
    
    
    public void runCommand() throws IOException, ResponseParsingException {
        
        // Falls back to the source path, so with -targetSession the tree lands at the same
        // location in the other session.
        if (target == null)
            target = source;
        
        Session sourceSession = getSession();
        // The target session is looked up by id only when -targetSession was given; otherwise
        // source and target share one session.
        Session targetSession = targetSessionID == null ? sourceSession : SessionManager.getInstance().getSession(targetSessionID);
        
        // Each relative path is resolved against its own session.
        if(target.isRelative())
            target = targetSession.createAbsolutePath(target);
        
        if(source.isRelative())
            source = sourceSession.createAbsolutePath(source);
        
        writer.println(MessageFormat.format(copyAsFusionMessages.getString("CopyAsFusion.Copying"), sourceSession.getID()+":"+source, targetSession.getID()+":"+target));
        
        
        // Each helper is bound to one session here: uploads, directories, fusions and checkouts go
        // to the target, while counting and syncing read from the source.
        putTemplate = PutTemplate.create(targetSession, writer);
        mkdirTemplate = MkDirTemplate.create(targetSession);
        syncer = new Syncer(sourceSession, writer, false, true);
        mkfusioner = new Mkfusioner(targetSession);
        counter = new Counter(sourceSession);
        checkouter = new Checkouter(targetSession);
        
        // Counting applies the regexps first. The sync root is taken before the try so that the
        // finally block can delete it.
        DirectoryCounter counts = counter.count(source, pathRegexps);
        File syncFolderRoot = syncer.sync(source);
        try {
            
            
            
            // A workspace start of zero or less means no workspace was found in the source path.
            // The command then prints the error and returns, and the finally block still removes
            // the synced folder.
            int wsSt = syncer.getWorkspaceStart(source);
            if(wsSt<=0) {
                // no workspace found in the source path
                writer.print(MessageFormat.format(copyAsFusionMessages.getString("CopyAsFusion.SyncingSource"), sourceSession.getID()+":"+source	));
                writer.println();
                writer.println(MessageFormat.format(copyAsFusionMessages.getString("CopyAsFusion.CouldNotDetectWorkspaceInPath_Exception"), sourceSession.getID()+":"+source	));
                return;
            }  else {
                writer.print(MessageFormat.format(copyAsFusionMessages.getString("CopyAsFusion.SyncingSourceToFolder"), sourceSession.getID()+":"+source, syncFolderRoot.getAbsolutePath()));
            }
            
            
            
            
            
            
            
            // The path returned by the checkout, not the original target, is the root for every
            // created collection and upload.
            Path checkedOutTarget = checkouter.checkout(target, new Path(activity), false).getPath();
            
            writer.print(MessageFormat.format(copyAsFusionMessages.getString("CopyAsFusion.CheckingOutFolder"), targetSession.getID()+":"+target, checkedOutTarget.toString()));
            // The root of the count tree is not created itself; each of its children starts a
            // recursion with fusionOnTop false.
            Iterator i = counts.getChildren().iterator();
            while (i.hasNext()) {
                createCollections(source, checkedOutTarget, (DirectoryCounter) i.next(), false);
            }
            
            writer.println(copyAsFusionMessages.getString("CopyAsFusion.HandledCollections_UploadFiles"));
            
            // Files are uploaded only after all collections exist, and the local sync folder is
            // mapped onto the checked-out target.
            putTemplate.uploadHierarchy(syncFolderRoot, checkedOutTarget, false);
            
            
            
            
        } finally {
            // Runs on normal completion, on the early return and on exceptions.
            writer.println(copyAsFusionMessages.getString("CopyAsFusion.DeleteTemporaryFolder"));
            syncer.deleteFolder(syncFolderRoot);
        }
        
        
    }
    
    
    
    
    /**
     * Maps the counted directory's path, taken relative to sourceRoot, onto targetRoot and creates
     * either a plain collection or a fusion there. Once a fusion is made, fusionOnTop stays true
     * for its whole subtree. For example, with children b (which has direct children) and b/c, b
     * becomes a fusion and b/c a plain collection; a directory with no direct children and no
     * fusion above also gets a plain collection.
     */
    private void createCollections(Path sourceRoot, Path targetRoot, DirectoryCounter count, boolean fusionOnTop) throws IOException {
        Path relPath = makeRelative(count.getPath(), sourceRoot);
        
        
        Path aktTargetPath = targetRoot.append(relPath);
        
        tick();
        
        if(fusionOnTop || count.getDirectChildrenCount()<=0) {
            mkdirTemplate.mkdir(aktTargetPath, true);
        }  else {
            // fusion on top
            mkfusioner.createFusion(aktTargetPath);
            writer.println(MessageFormat.format(copyAsFusionMessages.getString("CopyAsFusion.CreatedFusion"), aktTargetPath.toString() ));
            fusionOnTop = true;
            
        }
        
        
        Iterator i = count.getChildren().iterator();
        while (i.hasNext()) {
            DirectoryCounter dc = (DirectoryCounter) i.next();
            createCollections(sourceRoot, targetRoot, dc, fusionOnTop);
        }
    }
    
    
    /**
     * Prints one dot per 100 calls, so 250 collections give dots at calls 100 and 200.
     */
    public void tick() {
        aktTick++;
        if(aktTick%100==0)
            writer.print(".");
    }
    
    /**
     * Strips rootPath as a plain string prefix, then one leading slash. For example,
     * "/com/sap/util" with root "/com/sap" yields "util", and equal paths yield an empty path. A
     * path that does not start with the root raises an IllegalArgumentException.
     */
    public Path makeRelative(Path aktPath, Path rootPath) {
        String pStr = aktPath.toString();
        String rootPathStr = rootPath.toString();
        
        if(!pStr.startsWith(rootPathStr)) {
            throw new IllegalArgumentException(MessageFormat.format(copyAsFusionMessages.getString("CopyAsFusion.PathDoesNotStartWithRootPath_Exception"), pStr, rootPathStr));
        }
        
        pStr = pStr.substring(rootPathStr.length());
        return new Path(pStr.startsWith("/")? pStr.substring(1) : pStr);
    }
    
    
    
    
    /**
     * Declares the syntax: -targetSession and the string-array -pathRegexp/-r options are
     * optional, while sourcePath, activity and targetPath are all required arguments. The
     * description placeholders are filled with a worked example of regexp filtering over sample
     * paths.
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("copyAsFusion", CopyAsFusion.class);
        
        commandSpec.setShortDescription(copyAsFusionMessages.getString("CopyAsFusion.CommandShortDescription"));
        commandSpec.setDescription(MessageFormat.format(copyAsFusionMessages.getString("CopyAsFusion.CommandDescription"), "/com/sap/y.java, /com/sap/util/a.java, /com/test/readme.txt", ".*\\.java", "/com/sap", "/com/test", "readme.txt", "/y.java", "/util", "/util/a.java"));
        commandSpec.addOption(new StringOptionSpec("targetSession", false, copyAsFusionMessages.getString("CopyAsFusion.TargetSession_OptionDescription")));
        commandSpec.addOption(new StringArrayOptionSpec("pathRegexp", "r", false, copyAsFusionMessages.getString("CopyAsFusion.PathRegexp_OptionDescription")));
        commandSpec.addArgument(new ArgumentSpec("sourcePath", true, copyAsFusionMessages.getString("CopyAsFusion.SourcePath_ArgumentDescription")));
        commandSpec.addArgument(new ActivityArgumentSpec(true, copyAsFusionMessages.getString("CopyAsFusion.Activity_ArgumentDescription")));
        commandSpec.addArgument(new ArgumentSpec("targetPath", true, copyAsFusionMessages.getString("CopyAsFusion.TargetPath_ArgumentDescription")));
        
        return commandSpec;
    }
    
    
    
    
    
    
    
}
