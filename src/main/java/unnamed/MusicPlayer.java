/*
 * Plays one MIDI resource at a time from the classpath, closing the previous player before
 * creating the next. Failures are printed and otherwise ignored.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

	public static Player player;

	public static void play(String path, int loops) {
		if (player != null) {
			player.close();
		}
		try {
			player = Manager.createPlayer(MusicPlayer.class.getResourceAsStream(path), "audio/midi");
			// A loop count of -1 repeats the music without end, as MMAPI defines it.
			player.setLoopCount(loops);
			player.start();
		} catch (Exception ex) {
			System.out.println("音乐出错: " + path);
		}
	}

	/** Stops the music but keeps the player, so it can be played again. */
	public static void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception ex) {
		}
	}
}
