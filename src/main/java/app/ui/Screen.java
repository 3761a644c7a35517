/*
 * Base class for screens shown on one shared canvas: the static display holds the current screen,
 * which starts as nullScreen, and subclasses implement paint and override the empty key and
 * visibility hooks as needed.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class Screen
{
    
    public static GameCanvas            display                 = new GameCanvas();
    
    public static ColorScreen           nullScreen              = new ColorScreen();

    public boolean                      autoRepaint             = true;
    
    static {
        display.screen = nullScreen;
    }
    
    /**
     * Only swaps the canvas's screen; onHide and onShow are not called from here.
     */
    public static void setScreen(final Screen s)
    {
        display.screen = s;
    }
    
    public void onShow()
    {
        
    }
    
    public void onHide()
    {

    }
    
    public void onKeyPress(final int keyCode)
    {

    }
    
    public void onKeyRelease(final int keyCode)
    {
        
    }
    
    public abstract void paint(final Graphics g);
    
    public final void requestRepaint()
    {
        if( autoRepaint )
        {
            display.repaint();
        }
    }
    
    /**
     * Negating the translation puts the clip at the untranslated origin, covering 128 by 128
     * whatever translate g carries.
     */
    public static void resetClip(final Graphics g)
    {
        g.setClip( -g.getTranslateX(), -g.getTranslateY(), 128, 128 );
    }
    
    public static void fillBackground(final Graphics g, final int color)
    {
        g.setColor(color);

        g.fillRect(0, 0, 128, 128);
    }
    
}
