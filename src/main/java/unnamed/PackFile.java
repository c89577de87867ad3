/*
 * Reads a whole text resource once as trimmed, non-blank lines, then cuts named entries out of it
 * on request. Scripts and maps are both read this way.
 */
package unnamed;

import java.util.Vector;

/** A text pack: a line "#name" starts the entry name, the lines up to the next such line are its content. */
public final class PackFile {

	private Vector lines;

	public PackFile(String path) {
		lines = Util.readLines(path);
	}

	/** A new Vector of the entry's lines, empty when there is no such entry. */
	public final Vector getLines(String name) {
		Vector entry = new Vector();
		// The header must match the whole trimmed line, so a "#name" line followed by other words
		// is not found.
		int i = lines.indexOf("#" + name);
		if (i >= 0) {
			while (++i < lines.size() && !((String) lines.elementAt(i)).startsWith("#")) {
				entry.addElement(lines.elementAt(i));
			}
		}
		return entry;
	}
}
