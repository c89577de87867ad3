/*
 * Builds a map from a pack entry, one line at a time. A background or tile line sets the map size,
 * a foreground line gives an image drawn over everything, and each obj line loads a sprite at a
 * given position. The three paint methods are meant to run back, middle, then fore, and each one
 * offsets by the shared camera. animate advances every object's frame by the same step.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/** A map entry of a pack: lines "bg png", "fg png", "tiles png w h columns cell...", "obj sprite x y". */
public final class GameMap {

	public String name;
	public TiledLayer tiles;
	public Sprite[] objects;
	// x, y of each object
	private int[] positions;
	private Image background;
	private Image foreground;
	public int width;
	public int height;

	public GameMap(PackFile pack, String entry) {
		name = entry;
		Vector lines = pack.getLines(entry);
		Vector found = new Vector();
		// Two slots per line is always enough, since each obj line fills only one pair.
		positions = new int[lines.size() * 2];
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			String kind = Script.word(line, 0, false);
			String path = Script.word(line, 1, false);
			if (kind.equals("bg")) {
				background = Util.loadImage(path);
				width = background.getWidth();
				height = background.getHeight();
			} else if (kind.equals("fg")) {
				foreground = Util.loadImage(path);
			} else if (kind.equals("tiles")) {
				// Counts the spaces in the line. The five leading words (kind, png, w, h, columns)
				// use four of them, so cells ends as the number of cell words. Example: "tiles
				// t.png 16 16 2 1 2" has six spaces, which gives two cells in a 2 by 1 layer.
				int cells = -4;
				for (int at = 0; (at = line.indexOf(' ', at) + 1) > 0;) {
					cells++;
				}
				int columns = Script.number(line, 4);
				tiles = new TiledLayer(columns, cells / columns, Util.loadImage(path), Script.number(line, 2), Script.number(line, 3));
				for (int c = 0; c < cells; c++) {
					// Cells fill the layer row by row, and cell c is read from word 5 + c.
					tiles.setCell(c % columns, c / columns, Script.number(line, 5 + c));
				}
				width = tiles.getWidth();
				height = tiles.getHeight();
			} else if (kind.equals("obj")) {
				positions[found.size() * 2] = Script.number(line, 2);
				positions[found.size() * 2 + 1] = Script.number(line, 3);
				found.addElement(SpriteLoader.load(path + ".sprite", path + ".png"));
			}
		}
		objects = new Sprite[found.size()];
		found.copyInto(objects);
	}

	public final void paintBackground(Graphics g) {
		if (tiles != null) {
			tiles.setPosition(-World.cameraX, -World.cameraY);
			tiles.paint(g);
		} else if (background != null) {
			g.drawImage(background, -World.cameraX, -World.cameraY, Util.textAnchor);
		}
	}

	public final void paintMiddle(Graphics g) {
		for (int i = 0; i < objects.length; i++) {
			objects[i].paint(g, positions[i * 2] - World.cameraX, positions[i * 2 + 1] - World.cameraY);
		}
	}

	public final void paintForeground(Graphics g) {
		if (foreground != null) {
			g.drawImage(foreground, -World.cameraX, -World.cameraY, Util.textAnchor);
		}
	}

	public final void animate(int step) {
		for (int i = 0; i < objects.length; i++) {
			objects[i].nextFrame(step);
		}
	}
}
