/*
 * Wraps text into a TextBox of the given size, and keeps that size and a finished flag for its
 * caller.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class ScrollDialog {

	public TextBox textBox;
	public boolean finished;
	public int width;
	public int height;

	/** lineHeight, lines, font and flag belong to the caller's form and are not used. */
	public ScrollDialog(String text, int width, int height, int lineHeight, int lines, Font font, boolean flag) {
		this.width = width;
		this.height = height;
		textBox = new TextBox(text, width, height);
	}
}
