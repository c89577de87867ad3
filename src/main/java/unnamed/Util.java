/*
 * Shared helpers: image loading that returns null when an image is missing, a sleep that ignores
 * interruption, and the UTF-8 line reading used by packs and sprite files.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util {

	public static final int textAnchor = Graphics.TOP | Graphics.LEFT;

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			System.out.println("图片缺失: " + path);
			return null;
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}

	/** The non-empty lines of a UTF-8 resource; none when it is missing. */
	public static Vector readLines(String path) {
		Vector lines = new Vector();
		try {
			// A missing resource gives a null stream. The NullPointerException on read lands in
			// the catch, so the result is empty.
			InputStream in = Util.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				out.write(b);
			}
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			int start = 0;
			for (int end; start < text.length(); start = end + 1) {
				end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				// trim also removes a '\r' before each '\n', so files with CRLF line endings read
				// the same.
				String line = text.substring(start, end).trim();
				if (line.length() > 0) {
					lines.addElement(line);
				}
			}
		} catch (Exception ex) {
			System.out.println("文件缺失: " + path);
		}
		return lines;
	}
}
