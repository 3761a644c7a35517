/*
 * Wraps a black image of the given size from the shared ImageCache; getGraphics returns that
 * image's Graphics for drawing into it.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffscreenBuffer {

	public Image image;

	// creates the image through the shared image cache
	public static OffscreenBuffer create(int width, int height) {
		return new OffscreenBuffer(
				ImageCache.getInstance().createBlackImage(width, height));
	}

	private OffscreenBuffer(Image image) {
		this.image = image;
	}

	public final Graphics getGraphics() {
		return image.getGraphics();
	}

}
