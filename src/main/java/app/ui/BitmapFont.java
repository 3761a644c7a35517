/*
 * Loads a bitmap font from a byte stream holding metrics, glyph rectangles, a character-to-glyph
 * table and a trailing PNG atlas, then draws text by clipping the graphics context to each glyph
 * and drawing the atlas offset beneath it. Characters are sorted once at load so that lookups can
 * binary-search them, and one character may stack several glyphs at the same origin. wrapText
 * produces per-line {start, end, width} rows that drawLinesAt and drawLineRange consume along with
 * the same char array. Each draw entry point saves the current clip first, because drawGlyph
 * narrows the clip for each glyph and then restores the saved values.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

    // <editor-fold defaultstate="collapsed" desc="Attributes and Constructors">
    public byte             lineHeight          = 0;
    public byte             lineGap             = 0;
    public byte             letterSpacing       = 0;
    public byte             spaceWidth          = 0;
    
    /**
     * One row per glyph: atlas x, atlas y, width, height, then a signed x offset and a signed
     * baseline offset that drawGlyph subtracts from the pen position.
     */
    private short[][]       glyphRects          = null;
    /**
     * Parallel to charGlyphs and kept in ascending order after loading, so quickSort must swap
     * both arrays together and binarySearch can rely on the order.
     */
    private char[]          chars               = null;
    /**
     * Each entry lists indexes into glyphRects for one character; the first index decides the
     * advance width.
     */
    private short[][]       charGlyphs          = null;
    
    public Image            atlas               = null;
    /**
     * One decoded atlas per palette when palettes are given, otherwise empty.
     */
    private Image[]         pages               = null;

    /**
     * Clip recorded by saveClip and put back by drawGlyph after each glyph; a direct drawChar call
     * restores whatever was saved last.
     */
    public int              clipX, clipY,
                            clipWidth, clipHeight;
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Font Loading">
    public static BitmapFont load(final byte[] data)
    {
        return read( new DataInputStream( new ByteArrayInputStream( data ) ), null );
    }

    /**
     * Fields are read in stream order; any IOException, including running out of bytes mid-table,
     * prints the trace and yields null instead of a partly built font.
     */
    private static BitmapFont read(final DataInputStream in, final int[][] palettes)
    {
        final BitmapFont font = new BitmapFont();

        try {

            font.lineHeight = (byte)in.readUnsignedByte();
            font.lineGap = in.readByte();

            font.letterSpacing = in.readByte();
            font.spaceWidth = (byte)in.readUnsignedByte();

            // Counts are single unsigned bytes, so there are at most 255 glyphs, 255 characters
            // and 255 glyphs per character, and glyph indexes address rows 0 to 255.
            font.glyphRects = new short[ in.readUnsignedByte() ][ 6 ];

            for( int i = 0; i < font.glyphRects.length; ++i )
            {
                //  Col
                font.glyphRects[i][0] = (short)in.readUnsignedByte();

                //  Row
                font.glyphRects[i][1] = (short)in.readUnsignedByte();

                //  Size
                font.glyphRects[i][2] = (short)in.readUnsignedByte();
                font.glyphRects[i][3] = (short)in.readUnsignedByte();

                //  Metrics
                font.glyphRects[i][4] = in.readByte();
                font.glyphRects[i][5] = in.readByte();
            }

            final short numChars = (short)in.readUnsignedByte();

            font.chars = new char[numChars];
            font.charGlyphs = new short[numChars][];

            for( int i = 0; i < font.chars.length; ++i )
            {
                // Characters are read as two-byte values, so any char can be mapped.
                final char c = in.readChar();
                final short[] glyphRects = new short[ in.readUnsignedByte() ];

                for( int j = 0; j < glyphRects.length; ++j )
                {
                    glyphRects[j] = (short)in.readUnsignedByte();
                }

                font.chars[i] = c;
                font.charGlyphs[i] = glyphRects;
            }

            // Copy PNG data into byte array
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Everything left in the stream after the tables is taken as the PNG image.
            byte[] b = new byte[100];
            int len;

            while( (len = in.read(b)) != -1 )
            {
                out.write(b, 0, len);
            }

            final byte[] pngData = out.toByteArray();
            out.close();

            if( palettes != null )
            {
                font.pages = new Image[palettes.length];

                for( int i = 0; i < palettes.length; ++i )
                {
                    // Each colour is split into four bytes, most significant first: 0x11223344
                    // becomes 0x11, 0x22, 0x33, 0x44.
                    final short[][] palette = new short[palettes[i].length][4];

                    for( int j = 0; j < palettes[i].length; ++j )
                    {
                        final int color = palettes[i][j];

                        palette[j][0] = (short)((color >>> 24) & 0xff);
                        palette[j][1] = (short)((color >>> 16) & 0xff);
                        palette[j][2] = (short)((color >>> 8) & 0xff);
                        palette[j][3] = (short)(color & 0xff);
                    }

                    // The same pngData array is patched in place for every palette, and each page
                    // is decoded right after its own patch.
                    TextUtils.patchPngPalette( pngData, palette );

                    font.pages[i] = Image.createImage( pngData, 0, pngData.length );
                }

                // Page 0 becomes the atlas that drawGlyph uses.
                font.selectPage(0);
            }
            else
            {
                font.pages = new Image[0];
                font.atlas = Image.createImage( pngData, 0, pngData.length );
            }

            // Must run before any lookup, since binarySearch assumes ascending chars.
            font.sortChars();

            return font;
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
            return null;
        }
    }

    private void selectPage( final int index )
    {
        // An out-of-range index leaves the current atlas in place.
        if( index >= 0 & index < pages.length )
        {
            atlas = pages[index];
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Draw From Line Helpers">
    public final short[][] drawLinesAt(
            final Graphics g, char[] data, final int x, final int y, int w, final int h, int f, final short[][] lines )
    {
        int x2 = x;
        
        // Whole lines that fit, minus one more when the height leaves a remainder: h=50 with
        // lineHeight=12 gives 4, remainder 2, so 3 lines.
        int numLinesRender = h / lineHeight;
        
        if( numLinesRender > 1 ) { if( (h % lineHeight) != 0 ) { --numLinesRender; } }
        
        if( lines.length < numLinesRender ) { numLinesRender = lines.length; }
        
        // Block height: a single line counts only lineHeight, several lines count lineGap plus
        // lineHeight each.
        int y2 = (numLinesRender == 1 ? numLinesRender * lineHeight : numLinesRender * (lineGap + lineHeight));
        
        // y2 becomes the baseline of the first line, hence the added lineHeight.
        y2 = (((f & Graphics.BOTTOM) != 0) ? y - y2 + lineHeight : ((f & Graphics.VCENTER) != 0) ? y + lineHeight + ( (h - y2) >> 1) : y + lineHeight);
        
        // x2 is the anchor point; drawLine then shifts each line left by all or half of its own
        // width.
        if( (f & Graphics.RIGHT) != 0 ) { x2 += w; } else if( (f & Graphics.HCENTER) != 0 ) { x2 += (w / 2); }
        
        saveClip( g );
        
        for( int i = 0; i < numLinesRender; ++i )
        {
            // Zero-width rows are blank lines from wrapText; they are skipped but still advance y.
            if( lines[i][2] != 0 ) { drawLine( g, data, x2, y2, f, lines[i] ); }
            
            y2 += lineGap + lineHeight;
        }
        
        return lines;
    }
    
    public final void drawLineRange( final Graphics g, char[] data, final short[][] lines, final int x, final int y, int w, int f, int s, int c )
    {
        int x2 = x;
        // Lines are laid out from the top, with y as the top of the first line.
        int y2 = y + lineHeight;
        
        if( (c += s) > lines.length ) { c = lines.length; }
        
        if( (f & Graphics.RIGHT) != 0 ) { x2 += w; } else if( (f & Graphics.HCENTER) != 0 ) { x2 += (w / 2); }
        
        while( s < c )
        {
            if( lines[s][2] != 0 ) { drawLine( g, data, x2, y2, f, lines[s] ); }
            
            y2 += lineGap + lineHeight;
            
            ++s;
        }
    }
    
    private void drawLine( Graphics g, final char[] str, int x, final int y, final int f, final short[] meters )
    {
        if( (f & Graphics.RIGHT) != 0 ) { x -= meters[2]; } else if( (f & Graphics.HCENTER) != 0 ) { x -= (meters[2] / 2); }
        
        saveClip( g );
        
        int pos = meters[0];
        
        final int end = meters[1];
        
        // meters[1] is inclusive, so the character at end is drawn too.
        while( pos < (end + 1) )
        {
            x += (drawChar( g, str[pos], x, y ) + letterSpacing);
            
            ++pos;
        }
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Draw Functions">

    public final int drawString(final Graphics g, final String str, final int x, final int y, int flgs)
    {
        return drawChars( g, str.toCharArray(), x, y, flgs);
    }

    public final int drawChars(final Graphics g, final char[] str, int x, int y, int flgs)
    {
        // Drawing works from the baseline: TOP moves down by lineHeight, BOTTOM up by lineGap,
        // VCENTER down by half a line.
        if( (flgs & Graphics.TOP) != 0 )
        {
            y += lineHeight;
        }
        else if( (flgs & Graphics.BOTTOM) != 0 )
        {
            y -= lineGap;
        }
        else if( (flgs & Graphics.VCENTER) != 0 )
        {
            y += (lineHeight / 2);
        }

        int wh = 0;
        
        if( (flgs & Graphics.RIGHT) != 0 )
        {
            wh = measureText( str );
            x -= wh;
        }
        else if( (flgs & Graphics.HCENTER) != 0 )
        {
            wh = measureText( str );
            x -= (wh / 2);
        }
        
        saveClip( g );

        // For left-aligned text wh is still 0, so the width is summed while drawing and includes a
        // trailing letterSpacing; right or centred text returns the measureText width, which has
        // none.
        if( wh == 0 )
        {
            for( int i = 0; i < str.length; ++i )
            {
                wh += ((drawChar( g, str[i], x + wh, y ) + letterSpacing));
            }
        }
        else
        {
            for( int i = 0; i < str.length; ++i )
            {
                x += (drawChar(g, str[i], x, y) + letterSpacing);
            }
        }

        return wh;
    }

    public final int drawChar(final Graphics g, final char c, final int x, final int y)
    {
        // Spaces are never drawn and need no entry in chars.
        if( c == ' ' ) { return spaceWidth; }
        
        final int index = binarySearch(c, 0, chars.length - 1);

        if( index == -1 ) { return 0; }

        final short[] cGlyphs = charGlyphs[index];

        // Only the first glyph's width sets the advance; the others are overlaid at the same pen
        // position.
        int dWidth = drawGlyph( g, glyphRects[ cGlyphs[0] ], x, y );

        for( short i = 1; i < cGlyphs.length; ++i)
        {
            drawGlyph( g, glyphRects[ cGlyphs[i] ], x, y );
        }

        return dWidth;
    }

    /**
     * Example: a glyph at atlas (10,20), size 5x8, offsets 1 and 0, drawn at (30,40) clips to
     * (29,32,5,8) and draws the atlas at (19,12), so atlas pixel (10,20) lands at (29,32).
     */
    private int drawGlyph(final Graphics g, final short[] cGlyph, int x, int y)
    {
        x -= cGlyph[4];

        y -= cGlyph[5];

        y -= cGlyph[3];

        g.clipRect(x, y, cGlyph[2], cGlyph[3]);

        g.drawImage(atlas, x - cGlyph[0], y - cGlyph[1], Graphics.TOP | Graphics.LEFT);

        g.setClip(clipX, clipY, clipWidth, clipHeight);

        return cGlyph[2];
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Char Set Sorting and Related">

    private void sortChars()
    {
        quickSort( 0, chars.length - 1 );
    }

    private void quickSort(int i, int j)
    {
        int up = i;
        int down = j;

        // Partitions around the middle character's value, swapping chars and charGlyphs together
        // so each character keeps its glyph list.
        final int mid = chars[(i+j)/2];

        while( true )
        {
            while( chars[up] < mid && up < j ) { ++up; }
            
            while( mid < chars[down] && down > i ) { --down; }
            
            if( up <= down )
            {
                final char temp = chars[up];
                final short[] temp2 = charGlyphs[up];
                
                chars[up] = chars[down];
                charGlyphs[up] = charGlyphs[down];

                chars[down] = temp;
                charGlyphs[down] = temp2;

                ++up;
                --down;
            }

            if (up > down) { break; }
        }

        if (i < down) { quickSort( i, down ); }
        if (up < j) { quickSort( up, j ); }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Str. Wrapping and Measuring">
    
    public final short[][] wrapText( final char[] data, final int maxW )
    {
        // Returns one row per line: index of its first char, index of its last char inclusive, and
        // pixel width without trailing spacing.
        final Vector lines = new Vector();

        //        Current position in the string
        int i = 0,
        //        First character of the current line
            lineStart = 0,
        //        Stores last closing character
            lastClosingChar = 0,
        //        Width of the current line up to its last closing character
            lineWidth = 0,
        //        Stores first character after the last space or line break
            lastSpaceChar = 0,
        //        Previous character type
            prevCharType = 48,
        //        Total width
            xWidth = 0,
        //        Current char type
            charType;

        //        Current character
        char c;

        //        True: At beginning of line or after a line break
        boolean atBreakLine = true;

        while( i < data.length )
        {
            switch( (c = data[i]) )
            {
                case ' ':

                    // A space after letters closes the word before it, and its width is recorded
                    // without the trailing letterSpacing.
                    if( prevCharType == 67 ) { lastClosingChar = i - 1; lineWidth = xWidth - letterSpacing; }

                    xWidth += (spaceWidth + letterSpacing);
                    
                    charType = 83;
                break;
                    
                case '\n':

                    charType = 78;
                    
                    lastClosingChar = i - 1;

                    lineWidth = xWidth - letterSpacing;

                break;
                    
                default:

                    if( atBreakLine )
                    {
                        lineStart = i;
                        atBreakLine = false;
                    }

                    // A letter after a space or newline marks a word start that can be carried to
                    // the next line.
                    if( prevCharType == 83 )
                    {
                        lastSpaceChar = i;
                    }
                    else if( prevCharType == 78 )
                    {
                        lastSpaceChar = i;
                    }

                    xWidth += (charWidth(c) + letterSpacing);

                    charType = 67;
            }

            prevCharType = charType;

            // The final character always closes and flushes the current line, so the remainder
            // becomes the last row whatever its width.
            if( i == data.length - 1 )
            {
                lastClosingChar = i;

                lineWidth = xWidth - letterSpacing;

                prevCharType = 78;
            }

            // With letters 4 wide, letterSpacing 1, spaceWidth 3 and maxW 20, "ab cde" reaches 24
            // at 'd', emitting {0, 1, 9}; lineStart moves to 3 and xWidth drops by one space (4)
            // and by 9+1 to 10, the width of "cd".
            if( xWidth >= maxW || prevCharType == 78 )
            {
                final short[] meters = new short[3];

                // A line flushed before any letter since the last break stays all zeros, and the
                // drawing methods skip it.
                if( !atBreakLine )
                {
                    meters[0] = (short)lineStart;
                    meters[1] = (short)lastClosingChar;
                    meters[2] = (short)lineWidth;
                }

                lines.addElement( meters );

                // If a word began after the last closing character it moves to the next line, with
                // the spaces before it removed from the running width; otherwise the next letter
                // starts a fresh line.
                if( lastSpaceChar > lastClosingChar )
                {
                    lineStart = lastSpaceChar;
                    xWidth -= ((lastSpaceChar - lastClosingChar - 1) * (spaceWidth + letterSpacing));
                }
                else
                {
                    atBreakLine = true;
                }

                xWidth -= (lineWidth + letterSpacing);
            }

            ++i;
        }

        final short[][] rects = new short[lines.size()][];

        Enumeration en = lines.elements();

        for( i = 0; i < rects.length; ++i )
        {
            rects[i] = (short[])en.nextElement();
        }

        return rects;
    }

    public final int measureText(final char[] str)
    {
        // Spacing is added only between characters: three glyphs 4 wide with letterSpacing 1
        // measure 14.
        if( str.length < 1 ) { return 0; }

        int width = charWidth( str[0] );

        for( int i = 1; i < str.length; ++i)
        {
            width += charWidth( str[i] );

            width += letterSpacing;
        }

        return width;
    }

    /**
     * Uses the width of the character's first glyph; a space missing from the table falls back to
     * spaceWidth, and any other missing char is printed and counts as 0.
     */
    private int charWidth(final char c)
    {
        final short[] glyph = findGlyph(c, 0);

        if( glyph == null )
        {
            if( c == ' ' ) { return spaceWidth; }
            
            System.out.println( "Character " + c + " not found (code " + (int)c + ")" );
            
            return 0;
        }

        return glyph[2];
    }

    /**
     * g selects which of the character's glyphs to return.
     */
    private short[] findGlyph(final char c, int g)
    {
        final int index = binarySearch(c, 0, chars.length - 1);
        
        if( index == -1 ) { return null; }
        
        return glyphRects[ charGlyphs[index][g] ];
    }

    /**
     * Recursive search over the sorted chars; returns -1 when the key is absent.
     */
    private int binarySearch(final char key, int low, int high)
    {
        if( high < low ) { return -1; }
        
        final int mid = (low + high) / 2;

        if( chars[mid] == key ) { return mid; }
        if( key < chars[mid] )
        {
            return binarySearch(key, low, mid - 1);
        }
        else
        {
            return binarySearch(key, mid + 1, high);
        }
    }

    /**
     * Must run before drawGlyph, which restores these values after narrowing the clip.
     */
    private void saveClip( final Graphics g )
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth  = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    // </editor-fold>
    
}
