/*
 * Interprets the commands of a pack entry, one line for each call to next. The current entry,
 * position, run status and a table of integer variables are kept in static fields. Commands that
 * show something set a wait state and status 0, and callers loop on next only while status is 1,
 * so every command up to the next wait runs in one go. Lines that match no command, such as
 * labels, are skipped.
 */
package unnamed;

import com.dobetter.client.PhonixMidlet;

import java.util.Hashtable;
import java.util.Vector;

/** The story script: one command a line, words split at single spaces, ":label" marks a jump target. */
public final class Script {

	/** 1 runs, 0 waits. */
	public static int status;
	public static Vector stack;
	public static Vector commands = new Vector();
	public static int position;
	public static String name;
	private static Hashtable variables = new Hashtable();

	public static void load(PackFile pack, String entry) {
		name = entry;
		commands = pack.getLines(entry);
		position = 0;
		// A newly loaded script starts running from its first line.
		status = 1;
	}

	public static void reset() {
		status = 0;
		variables.clear();
	}

	public static void setVariable(String key, int value) {
		variables.put(key, new Integer(value));
	}

	/** Word n of the line; with rest, the line from word n on. */
	public static String word(String line, int n, boolean rest) {
		// Each step skips past the next space. Example: in "say 2 hello there", word 1 is "2", and
		// word 2 with rest is "hello there".
		int start = 0;
		for (; n > 0; n--) {
			start = line.indexOf(' ', start) + 1;
		}
		int end = line.indexOf(' ', start);
		return rest || end < 0 ? line.substring(start) : line.substring(start, end);
	}

	public static int number(String line, int n) {
		// Throws NumberFormatException when the word is not a number.
		return Integer.parseInt(word(line, n, false));
	}

	/** Runs the next command; the end of the script waits. */
	public static void next() {
		if (position >= commands.size()) {
			status = 0;
			return;
		}
		MainCanvas canvas = PhonixMidlet.canvas;
		// position moves on before the command runs, so a jump below can overwrite it.
		String line = (String) commands.elementAt(position++);
		String command = word(line, 0, false);
		if (command.equals("music")) {
			MainCanvas.currentMusic = word(line, 1, false);
			if (!GameMenu.muted) {
				MusicPlayer.play(MainCanvas.currentMusic, -1);
			}
		} else if (command.equals("map")) {
			World.map = new GameMap(MainCanvas.coPack, word(line, 1, false));
		} else if (command.equals("layer")) {
			LayerPainter.getInstance().setLayer(number(line, 1), Util.loadImage(word(line, 2, false)), number(line, 3), number(line, 4));
		} else if (command.equals("sprite")) {
			canvas.setSprite(word(line, 1, false), number(line, 2), number(line, 3), number(line, 4), number(line, 5),
					number(line, 6), number(line, 7), number(line, 8) == 1);
		} else if (command.equals("action")) {
			canvas.setSpriteAction(number(line, 1));
		} else if (command.equals("say")) {
			canvas.selectedIndex = number(line, 1);
			// The message box is 210 wide and two lines of text high, and the script waits in
			// state 8.
			MainCanvas.messageBox = new TextBox(word(line, 2, true), 210, 2 * TextBox.font.getHeight());
			waitIn(8);
		} else if (command.equals("dialog")) {
			canvas.showDialog(word(line, 1, true), 0);
			MainCanvas.inTransition = true;
			// Status 0 with no state change: the script waits while the dialog shows.
			status = 0;
		} else if (command.equals("ask") || command.equals("tip")) {
			MainCanvas.choiceMode = command.equals("ask");
			// "ask text" shows a yes/no popup with no delay. "tip delay text" shows a plain popup
			// whose delay is word 1.
			MainCanvas.popup = MainCanvas.choiceMode ? new Popup(word(line, 1, true), 0)
					: new Popup(word(line, 2, true), number(line, 1));
			waitIn(10);
		} else if (command.equals("move")) {
			MainCanvas.moveX = number(line, 1);
			MainCanvas.moveY = number(line, 2);
			MainCanvas.moveDistance = number(line, 3);
			MainCanvas.inTransition = true;
			waitIn(11);
		} else if (command.equals("loading")) {
			// The wait in state 16 lasts until Animator sees frameTicks reach this count.
			World.animator.ticks = number(line, 1);
			MainCanvas.frameTicks = 0;
			MainCanvas.waiting = true;
			waitIn(16);
		} else if (command.equals("play")) {
			// The script waits in free play, state 18, until the hero's fire key sets status back
			// to 1.
			World.controller.moveTo(number(line, 1), number(line, 2));
			waitIn(18);
		} else if (command.equals("input")) {
			canvas.setInputEnabled(number(line, 1) == 1);
		} else if (command.equals("if")) {
			// "if name value label" jumps only when the variable holds exactly that value. A
			// variable that was never set never matches.
			if (new Integer(number(line, 2)).equals(variables.get(word(line, 1, false)))) {
				// position lands on the ":label" line itself, which next then skips because it
				// matches no command.
				position = commands.indexOf(":" + word(line, 3, false));
			}
		} else if (command.equals("goto")) {
			position = commands.indexOf(":" + word(line, 1, false));
		} else if (command.equals("menu")) {
			canvas.resetGame(number(line, 1));
		}
	}

	/** Waits in the state; the key that led here is released, so that a held key does not answer the wait too. */
	private static void waitIn(int state) {
		MainCanvas.setState(state);
		status = 0;
		GameMenu.refresh();
	}
}
