/*
 * Hosts the current Screen on an MIDP Canvas through a 128x128 offscreen image. Each paint resets
 * the buffer's translation and clip, lets the screen draw into the buffer, then copies it to the
 * display. Key presses, releases and show or hide events go to the same screen.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener{

	public OffscreenBuffer screenBuffer;
	public Graphics bufferGraphics;
	public Screen screen;
	
	private Command leftCommand = new Command("", Command.OK, 1);
	private Command rightCommand = new Command("", Command.ITEM, 1);
	
	public GameCanvas() {
		
		screenBuffer = OffscreenBuffer.create(128, 128);
		bufferGraphics = screenBuffer.getGraphics();
		
		// creates and adds the standard softkeys
		addCommand(leftCommand);
		addCommand(rightCommand);
        setCommandListener(this);        
	}
	
	public final void commandAction(Command s, Displayable d) {
		 // Both soft-key commands become key codes -6 and -7 and go through
		 // Screen.display.keyPressed, so screens see them like ordinary keys.
		 if (s.equals(this.leftCommand))
			 Screen.display.keyPressed(-6);
		 else if (s.equals(this.rightCommand))
			 Screen.display.keyPressed(-7);
	}
	
	// render method
	public final void paint(Graphics offscreen) {
		
		// Undoes any translation a previous screen left on the reused buffer Graphics.
		bufferGraphics.translate( 
				-bufferGraphics.getTranslateX(), 
				-bufferGraphics.getTranslateY() );
		Screen.resetClip(bufferGraphics);
		
		screen.paint(bufferGraphics);
		offscreen.drawImage(screenBuffer.image, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void hideNotify() {
		screen.onHide();
	}

	public final void showNotify() {
		screen.onShow();
	}
	
	public final void keyPressed(int key) {
		screen.onKeyPress(key);
	}

	public final void keyReleased(int key) {
		screen.onKeyRelease(key);
	}
	
	public final void pointerDragged(int x, int y) {}
	public final void pointerPressed(int x, int y) {}
	public final void pointerReleased(int x, int y) {}

	public final void keyRepeated(int key) {}

}
