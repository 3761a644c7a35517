/*
 * Busy indicator: a message in a black rounded box above a horizontal bar in which a small slider
 * bounces back and forth. The constructor makes this the current screen and starts its own thread,
 * which moves the slider 4 pixels every 20 ms and repaints until running is cleared. stop clears
 * running, waits until the thread sets done, then restores the parent screen and drops the image
 * and text.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuBar extends Screen implements Runnable {

    public  Screen parent;
    public int margin = 0;
    public int y = 0;
    public int offset = 0;
    public int sliderWidth = 10;
    
    public Thread thread;
    
    public int speed = 0;
    
    public String text = "";
    
    public Image image;
    
    public BitmapFont font;
    
   
    
    /**
     * volatile because stop writes running while the animation thread reads it, and done signals
     * back the other way.
     */
    public volatile boolean running = true;
    public volatile boolean done = false;

    public MenuBar(Screen parent, int margin, int y, String text, BitmapFont font) {

        this.parent = parent;
        this.margin = margin;
        this.y = y;
        this.speed = 4;

        this.text = text;
         
       
        Screen.setScreen(this);

        thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        // Set after the thread has started, so paint checks font for null.
        this.font = font;
    }

    public final void paint(Graphics g) {
        
        if(image != null)
        g.drawImage(image, 64, 64,  Graphics.HCENTER | Graphics.VCENTER);
        
        g.setColor(0x000000);

        if(text != null && font != null){
            // Box width is the text width plus 5 pixels on each side, centred on the 128-pixel
            // screen: a 60-pixel text gives x = (128 - 60) / 2 - 5 = 29 and width 70.
            g.fillRoundRect(((128-font.measureText(text.toCharArray()))>>1)-5, y-font.lineHeight-5, font.measureText(text.toCharArray())+10, font.lineHeight+10, 8, 8);

            g.setClip(0,0,128,128);
            font.drawString(g, text, 64, y-font.lineHeight-2, Graphics.HCENTER | Graphics.TOP);
            g.setClip(0,0,128,128);
        }


        g.setColor(0x0);
        // The bar spans 128 minus twice the margin: a border, a shadow offset by 2, a fill, then
        // shaded caps of 5, 4 and 3 pixels mirrored at both ends.
        g.drawRect(margin - 1, y - 1, (128 - (margin << 1)) + 1, 6); // BORDE EXTERIOR
        g.setColor(0x0);
        g.fillRect(margin + 2, y + 2, 128 - (margin << 1), 5); // SOMBRA 1
        g.setColor(0xdbb793);
        g.fillRect(margin, y, 128 - (margin << 1), 5); // RELLENO
        g.setColor(0xae7439);
        g.fillRect(margin, y, 5, 5);

        g.fillRect(margin + 128 - (margin << 1) - 5, y, 5, 5);

        g.setColor(0xcb955f);
        g.fillRect(margin + 5, y, 4, 5);
        g.fillRect(margin + 128 - (margin << 1) - 9, y, 4, 5);

        g.setColor(0xd5a97d);        
        g.fillRect(margin + 9, y, 3, 5);
        g.fillRect(margin + 128 - (margin << 1) - 12, y, 3, 5);

        g.setColor(0x663300);
        g.setClip(margin, y, 128 - (margin << 1), 5); // se define el clip para que el offset no desborde
        // The slider is drawn only while the animation runs.
        if (running) {
            g.fillRect(margin + 1 + offset, y + 1, sliderWidth, 3); // relleno de la barrita
        }
        g.setClip(0, 0, 128, 128);
    

    }

    public final void run() {


        while (running) {

            offset += speed;
            // Direction flips at both ends of the bar; with margin 10 it turns back once offset
            // passes 103 and forward once it falls below -15, and the clip in paint hides the
            // overshoot.
            if (margin + offset > (128 - (margin << 1) + 5)) {
                speed = -4;
            }
            if ((margin + offset) + 5 < 0) {
                speed = 4;
            }

           requestRepaint();
           Screen.display.serviceRepaints();

            try {
                Thread.sleep(20);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        done = true;
    }

    /**
     * Blocks the caller until the animation thread has left its loop, so none of its repaints run
     * after the parent screen is restored.
     */
    public final void stop() {
        try {
            running = false;

            while (!done) {
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
           Screen.display.serviceRepaints();
           Screen.setScreen(parent);
           
           image = null;
          
           text = null;
           
            System.gc();
        } catch (Exception e) {
                e.printStackTrace();
        }

    }

}
