/*
 * Cuts width by height cells from one sheet: frame picks the column and action picks the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A sheet of frames: one row per action, one column per frame. */
public final class Sprite {

	private Image image;
	private int width;
	private int height;
	private int action;
	private int frame;

	public Sprite(Image image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
	}

	public final void setAction(byte action) {
		this.action = action;
		frame = 0;
	}

	public final void nextFrame(int step) {
		// The frame count is the sheet width divided by the frame width. With a sheet 96 wide and
		// frames 32 wide, frame 2 plus 1 wraps to 0.
		frame = (frame + step) % (image.getWidth() / width);
	}

	public final void paint(Graphics g, int x, int y) {
		g.drawRegion(image, frame * width, action * height, width, height, 0, x, y, Util.textAnchor);
	}
}
