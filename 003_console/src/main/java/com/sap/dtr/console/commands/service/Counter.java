/*
 * Counts the non-deleted files under a repository path, once per regular expression, and arranges
 * the counts in a tree of DirectoryCounter nodes. count sends one infinite-depth PROPFIND for the
 * deleted flag and resource type. On a 207 reply it passes every returned resource to a
 * FileCountingProcessor, which maps paths to nodes and credits each matching file to its parent
 * directory. The node for the requested path is then returned.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.IResourceProcessor;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.PropfindRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Counter 
{
    /**
     * Set inside the multistatus callback, because the anonymous class cannot assign a local
     * variable; count returns it after execute.
     */
    DirectoryCounter count;
    Propfinder pf;
    private Session session;

    public Counter (Session session) 
    {
        this.session = session;
        pf = new Propfinder (session);
    }

    public DirectoryCounter count (Path resourcePath, final List pathRegexps) 
    	throws ResponseParsingException, IOException 
    {
        final Path absolutePath = session.createAbsolutePath (resourcePath);
        PropfindRequest propfind = new PropfindRequest (session, absolutePath, "infinite",
                                                        new PropertyNamesList ().add (PropertyName.XCM_deleted).add (PropertyName.DAV_resourcetype));
        propfind.execute (new FailOnAllResponsesAdapter () 
        {
        	public void process_207_MultiStatus (MultiStatusResponse response) 
        	{
        		// Each pattern's index in pathRegexps becomes a counter ID in every
        		// DirectoryCounter, so the list order fixes what each count means.
        		FileCountingProcessor proc = new FileCountingProcessor (absolutePath, pathRegexps);
        		response.processResources (proc);
        		// Null if no node for absolutePath was created.
        		count = proc.getCounts (absolutePath);
        	}
        });
        return count;
    }

    class FileCountingProcessor implements IResourceProcessor 
    {
        Map pathToDirectoryCounter = new HashMap ();
        List reg = null;
        Path rootPath;

        public FileCountingProcessor (Path rootPath, List reg)
        {
        	this.rootPath = rootPath;
            this.reg = reg;
        }

        public DirectoryCounter getCounts (Path p)
        {
            return (DirectoryCounter) pathToDirectoryCounter.get (p);
        }

        public void processResource (Resource resource)
        {
            Path p = resource.getPath ();
            // Non-collections are counted as files; collections only get a node, so empty
            // directories still appear in the tree.
            if (! resource.getProperty (PropertyName.DAV_resourcetype).getValue ().equals ("<DAV:collection></DAV:collection>")) {
                if (! resource.getProperty (PropertyName.XCM_deleted).getValue ().equals ("T")) {
                	// The file is credited to its parent, found by appending "..". A file matching
                	// two patterns raises two counters, and a file matching none raises nothing.
                	DirectoryCounter c = insertDir (p.append (".."));
                	for (int i=0;i<reg.size ();i++) 
                	{
                		if (((Pattern) reg.get (i)).matcher (resource.getPath ().toString ()).matches ()) 
                		{
                			c.incDirectChildrenCount (i);
                		}
                	}
                }
            } else {
                insertDir (p);
            }
        }

        public DirectoryCounter insertDir (Path p)
        {
            // Creates the node on first sight and links it into its parent, recursing up to the
            // root. Ancestors above the queried path are created too, and each node is added to
            // its parent exactly once.
            DirectoryCounter c = (DirectoryCounter) pathToDirectoryCounter.get (p);
            if (c == null) 
            {
                c = new DirectoryCounter (p, reg.size());
                pathToDirectoryCounter.put (p, c);
                if (! p.isRoot ())
                     insertDir (p.append ("..")).addChild (c);
            }
            return c;
        }
    }
}
