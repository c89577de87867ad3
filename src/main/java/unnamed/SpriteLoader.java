/*
 * Builds a Sprite from a size file and a sheet image. The size line is split with Script.word, so
 * its two numbers are separated by a single space.
 */
package unnamed;

public final class SpriteLoader {

	/** A new Sprite each call; the .sprite file is one line: frame width, frame height. */
	public static Sprite load(String spritePath, String pngPath) {
		String size = (String) Util.readLines(spritePath).elementAt(0);
		return new Sprite(Util.loadImage(pngPath), Script.number(size, 0), Script.number(size, 1));
	}
}
