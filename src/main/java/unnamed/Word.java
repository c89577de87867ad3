/*
 * Paints one string in the shared font and in white, setting both on every call rather than
 * relying on earlier Graphics state. getWidth measures with that same font.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** One run of text of a TextBox line. */
public final class Word {

	private String text;

	public Word(String text) {
		this.text = text;
	}

	public final void paint(Graphics g, int x, int y) {
		g.setFont(TextBox.font);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, Util.textAnchor);
	}

	public final int getWidth() {
		return TextBox.font.stringWidth(text);
	}
}
