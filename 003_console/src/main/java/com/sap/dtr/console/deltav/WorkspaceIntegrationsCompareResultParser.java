/*
 * Collects the result of comparing integrations between two workspaces from a SAX response. The
 * end methods receive the text of each element as it closes. Per-integration values (href, source
 * version set with its display name and owner, isn, last modified) build up in the current fields
 * until a left or right integration element closes. At that point they are turned into a Diff and
 * partly cleared. getDiffs sorts the collected list in place and returns an iterator over it, and
 * getErrorMessage returns the error text or null. The state is held per instance, so each instance
 * serves one response.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.xml.ReflectiveSAXParser;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class WorkspaceIntegrationsCompareResultParser extends ReflectiveSAXParser
{
// --- constructors --------------------------------------------------------------------------

    public WorkspaceIntegrationsCompareResultParser()
    {
        super(true);

        // -1 marks that no isn has been read yet for the current integration.
        currentIsn = -1;
        errorMessage = null;
        diffs = new LinkedList();
    }

// --- callback method -----------------------------------------------------------------------

    public void endError_message(String error)
    {
        errorMessage = error;
    }

    /**
     * The workspace paths in the response are received but not kept.
     */
    public void endWsp1(String path)
    {

    }
    
    public void endWsp2(String path)
    {

    }

    public void endHref(String value)
    {
        currentHref = value;
    }

    public void endSource_vset(String value)
    {
        currentSourceVset = value;
    }

    public void endSource_vset_displayname(String value)
    {
        currentSourceVsetDisplayname = value;
    }

    public void endSource_vset_owner(String value)
    {
        currentSourceVsetOwner = value;
    }

    public void endIsn(String value)
    {
        // Non-numeric text, including surrounding whitespace such as " 5", throws
        // NumberFormatException.
        currentIsn = Integer.valueOf(value).intValue();
    }

    public void endGetlastmodified(String value)
    {
        currentLastModfidied = value;
    }

    public void endLeft_integration(String value)
    {
        // The Diff takes whatever current values exist. The source vset must already have been
        // read, because the Diff constructor calls startsWith on it.
        diffs.add(new Diff(Diff.LEFT, currentHref, currentSourceVset,
            currentSourceVsetDisplayname, currentSourceVsetOwner, currentIsn,
            currentLastModfidied));
        
        // Clearing after each Diff stops one integration's values from carrying over to the next.
        resetValues();
    }

    public void endRight_integration(String value)
    {
        diffs.add(new Diff(Diff.RIGHT, currentHref, currentSourceVset,
            currentSourceVsetDisplayname, currentSourceVsetOwner, currentIsn,
            currentLastModfidied));

        resetValues();
    }

    /**
     * Only href, source vset, isn and last modified are cleared. Display name and owner keep their
     * last values until a later element replaces them.
     */
    private void resetValues()
    {
        // reset the values
        currentHref = null;
        currentSourceVset = null;
        currentIsn = -1;
        currentLastModfidied = null;
    }
    
    /**
     * Sorting happens on every call and reorders the stored list itself; the iterator runs over
     * that live list.
     */
    public Iterator getDiffs()
    {
        sortDiffs(this.diffs);
        return diffs.iterator();
    }
    
    public String getErrorMessage()
    {
        return errorMessage;
    }

// --- other methods -------------------------------------------------------------------------

    private void sortDiffs(final List diffs)
    {
        // The comparator puts every left Diff before every right one and orders each side by
        // display name. The US collator ranks "alpha" before "Beta", whereas String.compareTo
        // would put "Beta" first because 'B' sorts below 'a'.
        final Collator usCollator = Collator.getInstance(Locale.US);
        
        Comparator c = new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                Diff d1 = (Diff)o1;
                Diff d2 = (Diff)o2;
                if (d1.isLeft() && d2.isRight())
                {
                    return -1;
                }
                else if (d1.isRight() && d2.isLeft())
                {
                    return 1;
                }
                else
                {
                    String path1 = d1.getSourceVsetDisplayname();
                    String path2 = d2.getSourceVsetDisplayname();
                    return usCollator.compare(path1, path2);
                }
            }
        };
        // Collections.sort is stable, so Diffs on the same side with equal display names keep
        // their parse order.
        Collections.sort(diffs, c);
    }

// --- classes --------------------------------------------------------------------------------
    
    public class Diff
    {
        /**
         * Side codes; the constructor rejects any other value.
         */
        public static final int LEFT = 0;
        public static final int RIGHT = 1;

        public Diff (
            int    side,
            String integrationHref,
            String sourceVset,
            String sourceVsetDisplayname,
            String sourceVsetOwner,
            int    isn,
            String lastModfidied)
        {
            if (side == LEFT || side == RIGHT)
            {
                this.side = side;
            }
            else
            {
                // The message receives the two valid codes and the rejected one as its format
                // arguments.
                throw new IllegalStateException(MessageFormat.format(
                    Messages.getString("WorkspaceIntegrationsCompareResultParser.InvalidSide_Exception") , //$NON-NLS-1$
                    new Object[] {new Integer(LEFT), new Integer(RIGHT), new Integer(side)}));
            }
            
            this.integrationHref = integrationHref;
            // A leading "/dtr" is cut off, so "/dtr/ws/a" is stored as "/ws/a". A null sourceVset
            // throws NullPointerException here.
            if(sourceVset.startsWith("/dtr"))
            {
                this.sourceVset = sourceVset.substring(4);
            }
            else
            {
                this.sourceVset = sourceVset;
            }
            
            this.sourceVsetDisplayname = sourceVsetDisplayname;
            this.sourceVsetOwner = sourceVsetOwner;
            this.isn = isn;
            this.lastModfidied = lastModfidied;
        }

        public boolean isLeft()
        {
            return this.side == LEFT;
        }
        
        public boolean isRight()
        {
            return this.side == RIGHT;
        }

        public String getIntegrationHref()
        {
            return integrationHref;
        }

        public String getSourceVset()
        {
            return sourceVset;
        }

        public String getSourceVsetDisplayname()
        {
            return sourceVsetDisplayname;
        }

        public String getSourceVsetOwner()
        {
            return sourceVsetOwner;
        }

        public int getIsn()
        {
            return isn;
        }

        public String getLastModfidied()
        {
            return lastModfidied;
        }

        /**
         * All fields are final, so a Diff does not change after construction.
         */
        private final int side;
        private final String integrationHref;
        private final String sourceVset;
        private final String sourceVsetDisplayname;
        private final String sourceVsetOwner;
        private final int    isn;
        private final String lastModfidied;
    }

// --- attributes ----------------------------------------------------------------------------

    private String       currentHref;
    private String       currentSourceVset;
    private String       currentSourceVsetDisplayname;
    private String       currentSourceVsetOwner;
    /**
     * Holds -1 when no isn has been read since the last reset.
     */
    private int    currentIsn;
    private String       currentLastModfidied;
    
    /**
     * Stays null unless an error message element was parsed; a later one overwrites an earlier
     * one.
     */
    private String errorMessage;
    /**
     * Holds Diff objects in parse order until getDiffs sorts them.
     */
    private List diffs;
}
