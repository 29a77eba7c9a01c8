/*
 * Holds per-pattern file counts for one directory plus links to its child directories, forming the
 * tree Counter builds. Direct counts are raised while resources are processed; subtree totals are
 * computed lazily from the children and then cached.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.console.basis.Path;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DirectoryCounter 
{
	private Path path;
    private int[] directChildrenCount;
    /**
     * A -1 entry means the subtree total for that counter has not been computed yet.
     */
    private int[] allChildrenCount;
    private Set children = new HashSet ();
    private int nrOfCounts;

    public DirectoryCounter (Path path, int nrOfCounts) 
    {
        this.path = path;
        directChildrenCount = new int [nrOfCounts];
        allChildrenCount = new int [nrOfCounts];
        Arrays.fill (allChildrenCount, -1);
        this.nrOfCounts = nrOfCounts;
    }
    
    public Set getChildren ()
    {
    	return children;
    }

    public void addChild (DirectoryCounter child)
    {
        children.add (child);
    }

    public int getDirectChildrenCount (int counterID)
    {
    	return directChildrenCount [counterID];
    }
    
    /**
     * Sums over all counters, so a file matched by two patterns counts twice.
     */
    public int getDirectChildrenCount ()
    {
    	int ret = 0;
    	for (int i=0;i<directChildrenCount.length;i++) 
    	{
    		ret += directChildrenCount [i];
    	}
    	return ret;
    }

    public void incDirectChildrenCount (int counterID) 
    {
        directChildrenCount [counterID] ++;
    }

    public Path getPath()
    {
        return path;
    }

    public int getAllChildrenCount (int counterID)
    {
        // The total is cached after the first call, so later increments are not reflected.
        // Example: a direct count of 2 with two child directories totalling 1 and 3 gives 6.
        if (allChildrenCount [counterID] == -1) 
        {
        	allChildrenCount [counterID] = directChildrenCount [counterID];
            for (Iterator i=children.iterator();i.hasNext ();) 
            {
            	allChildrenCount [counterID] += ((DirectoryCounter) i.next ()).getAllChildrenCount (counterID);
            }
        }
        return allChildrenCount [counterID];
    }
    
    public int getNrOfCounts () 
    {
    	return nrOfCounts;
    }
}
