/*
 * Paints a screen that fills the 128x128 area with one public color.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class ColorScreen extends Screen {

	public int color = 0xFF000000;
	
	public final void paint(Graphics g) {	 
		g.setColor(color);
		g.fillRect(0, 0, 128, 128);
	}
}
