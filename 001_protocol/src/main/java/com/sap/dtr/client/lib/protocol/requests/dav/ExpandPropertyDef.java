/*
 * Describes a tree of properties to expand, built from first-child and next-sibling links.
 * addChild merges entries whose name and namespace match, ignoring case. toString renders the
 * subtree as nested property elements, and clone deep-copies a node with its children and
 * following siblings. Equality and hashing use only name and namespace.
 */
package com.sap.dtr.client.lib.protocol.requests.dav;

public class ExpandPropertyDef
{
    public String name;
    public String namespaceURI;
    /**
     * firstChild starts this node's child list; next links to the following sibling in its
     * parent's list.
     */
    public ExpandPropertyDef firstChild;
    public ExpandPropertyDef next;

    
    public ExpandPropertyDef( String name )
    {
        this( name, null );
    }
    
    public ExpandPropertyDef( String name, String namespaceURI )
    {
        // Only a prefix before the first colon is removed, so "D:displayname" becomes
        // "displayname". A leading colon (n == 0) is kept, and the namespace is never taken from
        // the prefix.
        int n = name.indexOf( ':' );
        this.name = ( n > 0 ) ? name.substring(n + 1) : name;
        this.namespaceURI = namespaceURI;
    }
    
    /**
     * Returns the node now holding the property: either the existing matching child or the
     * appended one. It returns null when property is null and children already exist. With no
     * children, the argument becomes firstChild, even if it is null.
     */
    public ExpandPropertyDef addChild(ExpandPropertyDef property)
    {
        ExpandPropertyDef result = null;
        
        if ( firstChild == null )
        {
            firstChild = property;
            result = firstChild;
        }
        else if ( property != null )
        {
            ExpandPropertyDef child = firstChild;
            while ( true ) 
            {
                if ( child.name.equalsIgnoreCase( property.name ) &&
                     ( child.namespaceURI == null ? property.namespaceURI == null
                       : child.namespaceURI.equalsIgnoreCase( property.namespaceURI ) ) )
                {
                    // Merge them
                    ExpandPropertyDef propertyChild = property.firstChild;
                    while ( propertyChild != null )
                    {
                        // A fresh node drops the incoming child's next link, so only that one node
                        // is merged recursively. Its firstChild subtree is shared, not copied.
                        ExpandPropertyDef newChild = new ExpandPropertyDef( propertyChild.name, propertyChild.namespaceURI );
                        newChild.firstChild = propertyChild.firstChild;
                        child.addChild( newChild );
                        propertyChild = propertyChild.next;
                    }
                    result = child;
                    break;
                }

                if ( child.next == null )
                {
                    // Appending links in the property together with any siblings already chained
                    // after it. Those siblings are not checked for duplicates.
                    child.next = property;
                    result = child.next;
                    break;
                }
                
                child = child.next;
            }
        }
        
        return result;
    }
    
    /**
     * Determines if this <code>ExpandPropertyDef</code> is
     * equal to another.
     * @param obj <code>ExpandPropertyDef</code> to test for equality with this one
     * @return boolean true if the 2 objects are equal
     */    
    public boolean equals ( Object obj )
    {
        boolean result = false;
        if ( obj == null || ! (obj instanceof ExpandPropertyDef) )
            return false;
        
        ExpandPropertyDef property = (ExpandPropertyDef)obj;

        // Children and siblings are ignored, so two nodes with different subtrees still compare
        // equal.
        if ( name.equalsIgnoreCase( property.name ) &&
             ( namespaceURI == null ? property.namespaceURI == null
               : namespaceURI.equalsIgnoreCase( property.namespaceURI ) ) )
        {
            result = true;
        }
        return result;
    }
    
    /**
     * Returns a hash code for this <code>ExpandPropertyDef</code>
     * @return int hash code
     */    
    public int hashCode()
    {
        // Upper-casing keeps hashCode consistent with the case-insensitive equals. A null
        // namespace adds nothing to the XOR.
        int result = name.toUpperCase().hashCode();
        result ^= ( namespaceURI == null ) ? 0 : namespaceURI.toUpperCase().hashCode(); 
        return result;
    }

    /**
     * Returns a string representation of this <code>ExpandPropertyDef</code>
     * @return String representation
     */    
    public String toString()
    {
        // A node "a" with child "b" renders as <property name="a"><property name="b"/></property>.
        // This node's own siblings are not rendered.
        StringBuffer buf = new StringBuffer();
        
        buf.append( "<property name=\"" ).append( this.name ).append( "\"" );
        if( this.namespaceURI != null )
        {
            buf.append( " namespace=\"" ).append( this.namespaceURI ).append( "\"" );
        }
        
        ExpandPropertyDef child = this.firstChild;
        
        if( child != null )
        {
            // A node with children
            buf.append( ">" );
            while( child != null )
            {
                buf.append( child.toString() );
                child = child.next;
            }
            buf.append( "</property>" );
        }
        else
        {
            // A leaf node
            buf.append( "/>" );
        }
        return buf.toString();
    } 

    /**
     * Clones this <code>ExpandPropertyDef</code>
     * @return <code>Object</code> the clone
     */    
    public Object clone()
    {
        // Recursing on both next and firstChild copies the whole sibling chain after this node,
        // not just its subtree.
        ExpandPropertyDef expandPropertyDef = new ExpandPropertyDef( this.name, this.namespaceURI );

        if ( this.firstChild != null )
        {
            expandPropertyDef.firstChild = (ExpandPropertyDef)this.firstChild.clone();
        }
        
        if ( this.next != null )
        {
            expandPropertyDef.next = (ExpandPropertyDef)this.next.clone();
        }
        
        return expandPropertyDef;
    }}
