/*
 * Splash screen drawing a header image, then a logo centred in a black rounded box on a green 128
 * by 128 backdrop. The constructor loads the images, makes this the current screen and starts the
 * clock; runSplash must then be called on a thread that may block. It advances a tick counter in
 * 20 ms steps and repaints each pass until three seconds after construction, when midlet.state
 * becomes 1 and one last all-black frame is painted.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.sudoku.GameMIDlet;

public final class LoaderScreen extends Screen {

    public GameMIDlet midlet;

    public  boolean running = false;

    /**
     * Simulated time in milliseconds, advanced 20 at a time; static, so every instance shares it.
     */
    public static long frameTick;

    /**
     * Starts at 0, so the first pass measures from the epoch and is clamped by runSplash.
     */
    public  long lastTickTime = 0;

    public Image logo;

    public int boxX;
    /** Black box Y position. */
    public int boxY;
    
    public int boxWidth;
    /** Black box height. */
    public int boxHeight;
    /** Logo X position. */
    public int logoDrawX;
    /** Logo Y position. */
    public int logoDrawY;
    /** Header image drawn above the box. */
    public Image headerImage;

    /** Screen fill color. */
    private static final int FILL_COLOR = 0xFF99CC00;

    public long startTime = 0;
    

    private boolean finished;

    public LoaderScreen(GameMIDlet midlet) {

        this.midlet = midlet;
        
        initLayout();
        setScreen(this);
        startTime = System.currentTimeMillis();
    }
    
    private void initLayout() {
        ImageCache cache = ImageCache.getInstance();
        logo = cache.loadImage("logo.png");
        headerImage = cache.loadImage("logo_zed.png");

        // The 131-pixel box starts at -13 and overhangs the left edge; boxY drops to just below
        // the header when the header is taller than 29.
        boxX = -13;
        boxY = 29;

        if (boxY < headerImage.getHeight()) {
            boxY = headerImage.getHeight() + 4;
        }

        boxWidth = 131;
        boxHeight = 79;

        // Centres the logo in the box: a 60-pixel logo gives -13 + (131 - 60) / 2 = 22; negative
        // results are clamped to 0.
        logoDrawX = boxX + (boxWidth - logo.getWidth()) / 2;
        if (logoDrawX < 0) {
            logoDrawX = 0;
        }
        logoDrawY = boxY + (boxHeight - logo.getHeight()) / 2;
    }

    public final void paint(Graphics g) {
        
        if(!finished){
            g.setColor(FILL_COLOR);
            g.fillRect(0, 0, 128, 128);

            if (headerImage != null) {
                g.drawImage(headerImage, 12, 0, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(0x000000);
            g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 19, 19);

            if (logo != null) {
                g.drawImage(logo, logoDrawX, logoDrawY, Graphics.LEFT | Graphics.TOP);
            }
        }
        else{
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);
        }

    }

    /**
     * Counted from construction, not from runSplash; clearing running ends both loops.
     */
    private void checkTimeout() {
        if (System.currentTimeMillis() - startTime > 3000) {
            midlet.state = 1;
            running = false;
        }
    }

   

    
  
    
    public final void runSplash() {
        try {

            running = true;

            long currentTime = System.currentTimeMillis();
            long elapsedTime = 0;

            while (running) {

                currentTime = System.currentTimeMillis();

                elapsedTime = currentTime - lastTickTime;

                // Limits the backlog to 60 ms past frameTick by moving lastTickTime forward, so
                // after a long pause only three 20 ms ticks run instead of a catch-up burst.
                if ((elapsedTime - frameTick) > 60) {

                    lastTickTime += (elapsedTime - frameTick) - 60;
                    elapsedTime -= (elapsedTime - frameTick) - 60;
                }

                while ((frameTick < elapsedTime) && running) {

                    frameTick += 20;

                    checkTimeout();
                }
                requestRepaint();

                Screen.display.serviceRepaints();

                try {
                    Thread.sleep(10);
                } 
                catch (InterruptedException e) {
                }

            }
            // Switches paint to a plain black fill for the final repaint.
            finished = true;
            requestRepaint();
            
            Screen.display.serviceRepaints();
            
        } catch (Exception e) {
           
        }
    }

   
}
