/*
 * The default font and its height, read once when the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {

	public static Font font = Font.getDefaultFont();
	public static int height = font.getHeight();
}
