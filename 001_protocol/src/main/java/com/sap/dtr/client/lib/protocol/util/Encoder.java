package com.sap.dtr.client.lib.protocol.util;

/**
 * Encodes text for use in XML request bodies.
 */
public final class Encoder
{
    private Encoder ()
    {
    }

    /**
     * Escapes the characters <code>&amp; &lt; &gt; ' "</code> as XML entities.
     * @param text  The text, or <code>null</code>
     * @return the escaped text, or <code>null</code> for <code>null</code>
     */
    public static String encodeXml ( String text )
    {
        if ( text == null )
            return null;
        StringBuffer result = new StringBuffer( text.length() + 16 );
        for ( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            switch ( c )
            {
                case '&':  result.append( "&amp;" );  break;
                case '<':  result.append( "&lt;" );   break;
                case '>':  result.append( "&gt;" );   break;
                case '\'': result.append( "&apos;" ); break;
                case '"':  result.append( "&quot;" ); break;
                default:   result.append( c );
            }
        }
        return result.toString();
    }
}
