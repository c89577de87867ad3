/*
 * Starts the game, reaches its title screen, then presses keys until the current MIDlet is no
 * longer a PhonixMidlet, confirming that quitting from the title works.
 */
package unnamed;

import static unnamed.GameTest.press;

import com.dobetter.client.PhonixMidlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quitting ends the program, so it runs in a JVM of its own. */
public class QuitTest {

	@Test
	public void quitsFromTheTitle() throws Exception {
		GameTest.start();
		new GameTest().title();
		press(1, () -> MainCanvas.pendingKey == 0);
		press(5, () -> !(MIDletBridge.getCurrentMIDlet() instanceof PhonixMidlet));
	}
}
