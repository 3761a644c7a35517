/*
 * Splits a string on one marker character into a token list up front, then hands tokens out in
 * order through next, with remaining counting those not yet taken.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

public final class StringSplitter
{

    public Vector                       tokens;
    public Enumeration                  enumerator;
    public int                          remaining               = 0;

    // <editor-fold defaultstate="collapsed" desc="Splitter Constructor">

    public StringSplitter(final String str, final char marker)
    {
        split( str, marker );
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="String Splitter">

    private void split(final String str, final char marker)
    {
        tokens = new Vector();

        int endIndex = 0;

        // Empty tokens between adjacent markers or before a leading marker are kept, but an empty
        // tail is dropped: "a,,b," split on ',' gives "a", "", "b".
        int nextIndex = str.indexOf(marker);

        while( nextIndex >= 0)
        {
            tokens.addElement( str.substring(endIndex, nextIndex) );

            endIndex = nextIndex + 1;

            nextIndex = str.indexOf(marker, endIndex);
        }

        final String rem = str.substring(endIndex);

        if( !rem.equals( "" ) )
        {
            tokens.addElement( rem );
        }

        remaining = tokens.size();

        enumerator = tokens.elements();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Next Element on Enumeration">

    public final String next()
    {
        // remaining drops before the fetch, so calling next with none left makes it negative and
        // the enumeration throws NoSuchElementException.
        remaining--;

        return (String)enumerator.nextElement();
    }
    // </editor-fold>
    
}
