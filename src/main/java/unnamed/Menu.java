/*
 * Keeps a cursor over its items. handleKey wraps the cursor, or hands the cursor (or -1 for back)
 * to owner.choose. paint draws the items in a column and shows the cursor's item in yellow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A list: up/down move the cursor, fire or 6 choose, 7 goes back; the choice goes to its GameMenu. */
public final class Menu {

	public String[] items;
	public int cursor;
	private GameMenu owner;

	public Menu(GameMenu owner, String[] items) {
		this.owner = owner;
		this.items = items;
	}

	public final void handleKey(int key) {
		switch (key) {
		case 1:
		case 50:
			// The cursor wraps upward: with three items, cursor 0 goes to 2.
			cursor = (cursor + items.length - 1) % items.length;
			break;
		case 2:
		case 56:
			cursor = (cursor + 1) % items.length;
			break;
		case 5:
		case 53:
		case 6:
			owner.choose(this, cursor);
			break;
		case 7:
			owner.choose(this, -1);
			break;
		}
	}

	public final void paint(Graphics g, int x, int y) {
		g.setFont(TextBox.font);
		for (int i = 0; i < items.length; i++) {
			g.setColor(i == cursor ? 0xFFD000 : 0xFFFFFF);
			g.drawString(items[i], x, y + i * (TextBox.font.getHeight() + 6), Util.textAnchor);
		}
	}
}
