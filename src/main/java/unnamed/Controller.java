/*
 * Moves the hero in 8-pixel steps on the direction and number keys, re-centring the camera on it
 * and clamping it after each move. Fire (5 or 53) sets the waiting script running again, and key 6
 * opens the sub menu in state 103.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** The hero in free play, at x, y in map coordinates. */
public final class Controller {

	public int x;
	public int y;
	private Sprite hero = SpriteLoader.load("/data/20.sprite", "/data/20.png");

	/** Puts the hero at x, y with the camera centred on it. */
	public final void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
		// Example: with screenWidth 240, x 248 gives cameraX 128 before Updater clamps it to the
		// map.
		World.cameraX = x - MainCanvas.screenWidth / 2;
		World.cameraY = y - MainCanvas.screenHeight / 2;
		Updater.update();
	}

	public final void handleKey(int key) {
		switch (key) {
		case 1:
		case 50:
			moveTo(x, y - 8);
			break;
		case 2:
		case 56:
			moveTo(x, y + 8);
			break;
		case 3:
		case 52:
			moveTo(x - 8, y);
			break;
		case 4:
		case 54:
			moveTo(x + 8, y);
			break;
		case 5:
		case 53:
			Script.status = 1;
			break;
		case 6:
			MainCanvas.setState(103);
			break;
		}
	}

	public final void paint(Graphics g) {
		hero.paint(g, x - World.cameraX, y - World.cameraY);
	}
}
