/*
 * A boxed message: text wrapped to 130 pixels inside a 140-wide panel, with 5-pixel margins, plus
 * yes and no buttons when it is a choice. Each paint counts delay down by one, so delay is
 * measured in painted frames.
 */
package unnamed;

import com.dobetter.client.PhonixMidlet;

import javax.microedition.lcdui.Graphics;

public final class Popup {

	public boolean closed;
	public int delay;
	private TextBox text;

	public Popup(String text, int delay) {
		this.text = new TextBox(text, 130, 200);
		this.delay = delay;
	}

	public final void paint(Graphics g, int x, int y, boolean choice) {
		FramePainter.getInstance().drawPanel(g, x, y, 140, text.lines.length * TextBox.font.getHeight() + 10);
		text.paint(g, x + 5, y + 5);
		if (choice) {
			PhonixMidlet.canvas.paintButtons(g, "是", "否", 0);
		}
		delay--;
	}
}
