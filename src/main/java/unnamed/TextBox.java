/*
 * Splits the text into lines once, each held as a single Word. paint then draws as many lines as
 * fit in height, starting from a first line that advance moves on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text wrapped to a width and at '\n'. */
public final class TextBox {

	public static Font font = Fonts.font;
	public Word[][] lines;
	public int width;
	public int height;
	public int scrollOffset;
	private int first;

	public TextBox(String text, int width, int height) {
		this.width = width;
		this.height = height;
		Vector found = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A line breaks before character i in two cases. If i is a newline, the newline is
			// dropped. If the text from start through i would be wider than width, character i
			// begins the next line. Example: ten characters with a width of five characters give
			// two lines of five.
			if (c == '\n' || font.substringWidth(text, start, i - start + 1) > width) {
				found.addElement(new Word[] { new Word(text.substring(start, i)) });
				start = c == '\n' ? i + 1 : i;
			}
		}
		found.addElement(new Word[] { new Word(text.substring(start)) });
		lines = new Word[found.size()][];
		found.copyInto(lines);
	}

	/** Moves the first shown line on by n; answers whether any line is left. */
	public final boolean advance(int n) {
		first += n;
		return first < lines.length;
	}

	public final void paint(Graphics g, int x, int y) {
		// Only whole lines are drawn: with height twice the font height, two lines show.
		for (int i = first; i < lines.length && (i - first + 1) * font.getHeight() <= height; i++) {
			lines[i][0].paint(g, x, y + (i - first) * font.getHeight());
		}
	}
}
