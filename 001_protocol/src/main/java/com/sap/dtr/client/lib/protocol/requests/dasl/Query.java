package com.sap.dtr.client.lib.protocol.requests.dasl;

import com.sap.dtr.client.lib.protocol.util.Encoder;

/**
 * A condition of a DASL <code>where</code> clause, written as XML by <code>toString()</code>.
 */
public class Query
{
    private String condition;

    private Query ( String condition )
    {
        this.condition = condition;
    }

    /**
     * Creates the condition that a property equals a literal:
     * <code>&lt;eq&gt;&lt;prop&gt;&lt;property/&gt;&lt;/prop&gt;&lt;literal&gt;literal&lt;/literal&gt;&lt;/eq&gt;</code>.
     * @param property  The qualified name of the property
     * @param literal   The value
     */
    public static Query equal ( String property, String literal )
    {
        return new Query( new StringBuffer().append( "<eq><prop><" ).append( property )
            .append( "/></prop><literal>" ).append( Encoder.encodeXml( literal ) )
            .append( "</literal></eq>" ).toString() );
    }

    /**
     * Returns the XML of the condition.
     */
    public String toString ()
    {
        return condition;
    }
}
