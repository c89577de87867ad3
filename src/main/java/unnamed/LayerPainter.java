/*
 * Holds up to four images placed in map coordinates and paints one layer at a time, offset by the
 * camera. n must be 0 to 3. clear drops the images but keeps their positions, and a layer with no
 * image paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayerPainter {

	private static LayerPainter instance;
	private Image[] images = new Image[4];
	// x, y of each layer in map coordinates
	private int[] positions = new int[8];

	public static LayerPainter getInstance() {
		if (instance == null) {
			instance = new LayerPainter();
		}
		return instance;
	}

	public final void setLayer(int n, Image image, int x, int y) {
		images[n] = image;
		positions[n * 2] = x;
		positions[n * 2 + 1] = y;
	}

	public final void paintLayer(Graphics g, int n) {
		if (images[n] != null) {
			g.drawImage(images[n], positions[n * 2] - World.cameraX, positions[n * 2 + 1] - World.cameraY, Util.textAnchor);
		}
	}

	public final void clear() {
		images = new Image[4];
	}
}
