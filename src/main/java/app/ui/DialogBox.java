/*
 * Shows a modal text box on a 128x128 screen and blocks the caller until it ends. showDialog or
 * showAndWait builds the single instance, which word-wraps the message, makes it the current
 * screen and forces one paint. It then either polls key input or joins a worker thread, and
 * finally restores the previous screen. Layout and message state live in static fields read by
 * paint, so only one dialog's values are held at a time. Key presses arrive through the shared
 * TextEntry queue and are drained in handleInput on the blocked thread.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox extends Screen {

	/**
	 * Shared key queue fed by onKeyPress and onKeyRelease; the string gives ten '^'-separated
	 * letter groups for keys 0 to 9.
	 */
	public static TextEntry entry = new TextEntry("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9");
	
	// possible selection result
	public static int result = 0;

	// dialog variables
	public static BitmapFont font;
	public static String message = "";
	public static int kind = 0;
	public static int width = 0;
	public static int height = 0;
	public static int top = 0;
	public static short[][] pageBreaks; // token sizes of message rows
	public static int bgColor = 0xC0C0C0;
	public Image icon;

	// text scroller
	public boolean scrolling = false;
	public int scrollTrack = 0;
	public int thumbHeight = 0;
	public int scrollPos = 0;
	public int visibleLines = 0;

	// private data
	public static DialogBox instance;
	private boolean running = true;

	// constructor and protected data
	private DialogBox(String Message, BitmapFont Font, int Kind) {

		message = TextUtils.replace(Message, "¬", "\n");
		font = Font;

		width = 108;

		// Text is first wrapped to 93 pixels to leave room for the border; the height gets one
		// extra row as padding.
		pageBreaks = font.wrapText(message.toCharArray(), width - 15);
		height = (pageBreaks.length + 1)
				* (font.lineHeight + font.lineGap);

		// Text too tall for 96 pixels is rewrapped 4 pixels narrower and the box widened by 9 for
		// a scrollbar. For example, lineHeight 10 and lineGap 2 give visibleLines (96-12)/12 = 7
		// and scrollTrack 66, and 10 rows give a thumb of 66/(10-7+1) = 16.
		if (height > 96) {
			height = 96;
			pageBreaks = font
					.wrapText(message.toCharArray(), width - 10 - 9);
			visibleLines = (height - font.lineHeight - font.lineGap)
					/ (font.lineHeight + font.lineGap);
			scrolling = true;
			width = width + 9;
			scrollTrack = height - 30;
			thumbHeight = scrollTrack / (pageBreaks.length - visibleLines + 1);
			top = ((128 - height) >> 1) + font.lineHeight;
		} else
			top = ((128 - height) >> 1) + (font.lineHeight >> 1);

		// The raw Kind is tested before it is clamped, so kind 2 text starts a full line down, as
		// in the scrolling case.
		if (Kind == 2)
			top = ((128 - height) >> 1) + font.lineHeight;

		// Out-of-range kinds fall back to 0, which draws one icon half and always returns 0.
		if (Kind > 2 || Kind < 0)
			Kind = 0;

		kind = Kind;

	}

	public final void paint(Graphics G) {

		drawDialog( G );
		// Kind 2 dialogs take no key input, so no button icon is drawn.
		if ( kind != 2 )
			drawIcon( G );
		
	}
	
	
	private void drawIcon ( Graphics G ) {

		if (icon != null) {

			// The image holds two halves side by side, and this clip shows the left half at the
			// box's lower left. The x is (128 - width) >> 1 because minus binds tighter than
			// shift; width 108 gives 10.
			G.setClip((128 - width >> 1) + 4, (128 - height >> 1)
					+ height - 4, icon.getWidth() >> 1, icon.getHeight());
			G.drawImage(icon, (128 - width >> 1) + 4, (128 - height >> 1)
					+ height - 4, Graphics.TOP | Graphics.LEFT);

			if (kind == 1) {
				// Kind 1 adds the right half at the lower right by drawing the whole image shifted
				// left and clipping to its right half.
				G.setClip((128 - width >> 1) + width
						- (icon.getWidth() >> 1) - 4, (128 - height >> 1)
						+ height - 4, icon.getWidth() >> 1, icon.getHeight());
				G.drawImage(icon, (128 - width >> 1) + width - icon.getWidth()
						- 4, (128 - height >> 1) + height - 4, Graphics.TOP
						| Graphics.LEFT);
			}
		}
		
	}
	
	
	private void drawDialog ( Graphics G ) {
		
		// With an icon, the box grows by the icon height plus 5 and is recentred so the icon row
		// fits inside.
		if (icon == null)
			TextUtils.drawBox(G, 128 - width >> 1, 128
					- height >> 1, width, height, bgColor, 2);
		else
			TextUtils.drawBox(G, 128 - width >> 1, 128
					- (height + icon.getHeight() + 5) >> 1, width, height
					+ icon.getHeight() + 5, bgColor, 2);

		if (scrolling) {

			font.drawLineRange(G, message.toCharArray(), pageBreaks, 128 - width
					- 9 >> 1, top, width, Graphics.HCENTER | Graphics.TOP,
					scrollPos, visibleLines);

			// good time to draw lines
			G.setClip(0, 0, 128, 128);

			// The clip is opened to the whole screen before the track, the darker thumb and the
			// arrows are drawn; the thumb is offset by scrollPos times thumbHeight.
			G.setColor(TextUtils.shadeColor(bgColor, 50));
			G.fillRect((128 + width >> 1) - 9, top + 5, 5, scrollTrack);

			G.setClip((128 + width >> 1) - 9, top + 5, 5, scrollTrack - 1);
			G.setColor(TextUtils.shadeColor(bgColor, -50));
			G.fillRect((128 + width >> 1) - 9 + 1, top + 1 + 5 + scrollPos * thumbHeight, 3,
					thumbHeight);

			// The up arrow is a four-row triangle, drawn grey at the top of the text and black
			// while earlier rows remain.
			G.setColor(scrollPos == 0 ? 0xC0C0C0 : 0);
			G.fillRect((128 + width >> 1) - 9 - 1, top + 1, 7, 1);
			G.fillRect((128 + width >> 1) - 9, top, 5, 1);
			G.fillRect((128 + width >> 1) - 9 + 1, top - 1, 3, 1);
			G.fillRect((128 + width >> 1) - 9 + 2, top - 2, 1, 1);

			// The down arrow turns grey once the last row is visible.
			G.setColor(scrollPos + visibleLines >= pageBreaks.length ? 0xC0C0C0
					: 0);
			G.fillRect((128 + width >> 1) - 9 - 1, top + scrollTrack + 8,
					7, 1);
			G.fillRect((128 + width >> 1) - 9, top + scrollTrack + 9, 5,
					1);
			G.fillRect((128 + width >> 1) - 9 + 1, top + scrollTrack
					+ 10, 3, 1);
			G.fillRect((128 + width >> 1) - 9 + 2, top + scrollTrack
					+ 11, 1, 1);

		} else {
			font.drawLinesAt(G, message.toCharArray(), 128 - width
					>> 1, top, width - 4, height - 4, Graphics.HCENTER | Graphics.TOP, pageBreaks);
		}
		
	}

	// public startup interface
	public static int showDialog(String Message, BitmapFont Font, int backgroundColor,
			int Kind, Image buttonImage, Image iconImage) {

		// Kept so the caller's screen comes back after the dialog closes.
		Screen prev = Screen.display.screen;
		
		instance = new DialogBox(Message, Font, Kind);
		bgColor = backgroundColor;
		instance.icon = buttonImage;
		
		Screen.setScreen( instance );
		instance.requestRepaint();
		// Makes the dialog appear before loop blocks this thread.
		Screen.display.serviceRepaints();

		instance.loop();
		int code = result;

		Screen.setScreen( prev );
		instance = null;
		
		System.gc();
		return code;
	}

	public static void showAndWait(String Message, BitmapFont Font,
			int backgroundColor, 
			Thread thread) throws Exception {

		Screen prev = Screen.display.screen;
		
		instance = new DialogBox(Message, Font, 2);
		bgColor = backgroundColor;
		instance.icon = null;
		
		Screen.setScreen( instance );
		instance.requestRepaint();
		Screen.display.serviceRepaints();
		
		// Blocks until the worker ends; keys are not handled meanwhile because kind 2 skips input.
		thread.join();
		Screen.setScreen( prev );
		
		instance = null;
		
		System.gc();
	}

	private void loop() {

		running = true;
		
		// Polls every 10 ms on the caller's thread; only a handled confirm or cancel key clears
		// running.
		while ( running ) {
			handleInput();
			
			try {
				Thread.sleep( 10 );
			} catch (InterruptedException e) {
			}
		}
	}

	

	// input key polling
	public final void onKeyPress(int key) {
		entry.press( key );
	}
	
	public final void onKeyRelease(int key) {
		entry.release( key );
	}
	
	private void handleInput() {
	
		if ( kind != 2 ) {
			while ( entry.hasPending ) {
	
				char key = entry.next();
	
				// Only presses (mode 0) act; queued releases are drained and ignored.
				if ( entry.currentMode == 0 ) { // press
					switch ( key ) {
	
					// Characters 0x0, 0x2 or '5' close the dialog: kind 1 returns 1 and kind 0
					// returns 0.
					case 0x0:
					case 0x2:
					case '5':
						if (kind == 1)
							result = 1;
						else if (kind == 0)
							result = 0;
						running = false;
						break;
	
					// This key returns 2 for kind 1 and 0 for kind 0.
					case 0x1:
						if (kind == 1)
							result = 2;
						else if (kind == 0)
							result = 0;
						running = false;
						break;
	
					// Scrolls up one row, clamped at 0.
					case 0x5:
						if (scrolling) {
							scrollPos--;
							if (scrollPos < 0)
								scrollPos = 0;
							requestRepaint();
						}
						break;
	
					// Scrolling stops when the last row reaches the bottom of the view, at
					// pageBreaks.length - visibleLines.
					case 0x6:
						if (scrolling) {
							scrollPos++;
							if ((scrollPos + visibleLines) >= pageBreaks.length)
								scrollPos = pageBreaks.length - visibleLines;
							requestRepaint();
						}
						break;
	
					}
				}
	
			}
		}
		
	}
	
}
