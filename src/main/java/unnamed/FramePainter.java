/*
 * A lazily created single painter whose panels are a dark fill with a grey outline. The w - 1 and
 * h - 1 passed to drawRect keep the outline inside the w by h area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FramePainter {

	private static FramePainter instance;

	public static FramePainter getInstance() {
		if (instance == null) {
			instance = new FramePainter();
		}
		return instance;
	}

	public final void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x203050);
		g.fillRect(x, y, w, h);
		g.setColor(0xC0C0C0);
		g.drawRect(x, y, w - 1, h - 1);
	}
}
