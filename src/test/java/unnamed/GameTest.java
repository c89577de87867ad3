/*
 * Boots the MIDlet once in a headless MicroEmulator with an in-memory record store. The program is
 * driven only through the canvas's key, pointer and hide callbacks, and checked by polling its
 * statics and private fields. Every test begins on the title and must end back on it, because the
 * @Before waits for the title before the next test. The script in test.pak reads the "part"
 * variable, which is set before each new game, to pick the scenario. Waits give up after eight
 * seconds and report the current state in the message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dobetter.client.PhonixMidlet;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the program in MicroEmulator without a window, once, and plays each part through its keys.
 * Quitting is QuitTest's, in a JVM of its own.
 */
public class GameTest {

	static MainCanvas canvas;

	static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// Uses a 360 by 640 device. The system class loader lets the tests read the same static
		// fields the MIDlet uses.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "360", "640",
				"com.dobetter.client.PhonixMidlet" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof PhonixMidlet && PhonixMidlet.canvas.isShown());
		canvas = PhonixMidlet.canvas;
	}

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		// one small script; its "part" variable picks the part that a test plays
		MainCanvas.coPack = new PackFile("/test.pak");
	}

	@Before
	public void title() throws Exception {
		// page <= 0 covers both title pages, 0 and -1.
		waitFor(() -> GameMenu.showing && GameMenu.page <= 0);
		idle();
	}

	/** Waits for the title's next frame, so that the loop has done what the last key began. */
	static void idle() throws Exception {
		// ticks is GameMenu's private counter, which goes up once for each updateMenu call.
		Object ticks = field(canvas.scene, "ticks");
		waitFor(() -> !field(canvas.scene, "ticks").equals(ticks));
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out in state " + state(), System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Holds the key until the condition holds, then releases it. */
	static void press(int key, BooleanSupplier done) throws Exception {
		canvas.keyPressed(key);
		waitFor(done);
		canvas.keyReleased(key);
	}

	static void touch(int x, int y, BooleanSupplier done) throws Exception {
		canvas.pointerPressed(x, y);
		waitFor(done);
		canvas.pointerReleased(x, y);
	}

	/** A private field of the program, read as the canvas reads it. */
	static Object field(Object owner, String name) {
		try {
			Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			// A Class owner means a static field, so null is passed as the instance.
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	static int state() {
		// state is a byte field of MainCanvas, so it comes back boxed as a Byte.
		return (Byte) field(MainCanvas.class, "state");
	}

	static int titleCursor() {
		return ((Menu) field(canvas.scene, "titleMenu")).cursor;
	}

	static void newGame(int part) throws Exception {
		idle();
		Script.setVariable("part", part);
		// Fire on the title, with the cursor on its first item, starts a new game.
		press(5, () -> !GameMenu.showing);
	}

	/** Waits for the end page that the script opened; any key goes on to the title. */
	static void endPage(int page) throws Exception {
		waitFor(() -> GameMenu.showing && GameMenu.page == page);
		idle();
		press(1, () -> GameMenu.page == 0);
	}

	/** From free play, opens the sub menu and chooses an item. */
	static void subMenu(int item, BooleanSupplier done) throws Exception {
		Menu menu = canvas.scene.subMenu;
		// Key 6 opens the sub menu from free play. Key 2 then moves the cursor down one step at a
		// time, waiting for each step, until it reaches the item.
		if (state() != 103) {
			press(6, () -> state() == 103);
		}
		while (menu.cursor != item) {
			int cursor = menu.cursor;
			press(2, () -> menu.cursor != cursor);
		}
		press(5, done);
	}

	@Test
	public void startsToTheTitle() {
		assertTrue(canvas.isShown());
		assertTrue(GameMenu.tips.length > 0);
	}

	@Test
	public void newGameRunsTheScript() throws Exception {
		newGame(2);
		waitFor(() -> state() == 18);
		assertEquals("/start.s", Script.name);
		assertEquals("村口", World.map.name);
		assertFalse(SaveData.pending);
		press(5, () -> GameMenu.showing);
	}

	@Test
	public void messageBoxPages() throws Exception {
		newGame(3);
		waitFor(() -> MainCanvas.messageBox != null);
		TextBox box = MainCanvas.messageBox;
		assertTrue(box.lines.length > 2);
		// two lines a page; the widths of the font decide how many pages there are
		for (int page = 1; page < (box.lines.length + 1) / 2; page++) {
			press(5, () -> MainCanvas.pendingKey == 0);
			assertSame(box, MainCanvas.messageBox);
		}
		// On the last page the script still waits in the say state, 8.
		assertEquals(8, state());
		press(5, () -> GameMenu.showing);
		assertNull(MainCanvas.messageBox);
	}

	@Test
	public void dialogScrollsAndKey7SkipsIt() throws Exception {
		newGame(4);
		waitFor(() -> field(canvas, "dialog") != null);
		assertTrue(MainCanvas.inTransition);
		TextBox text = ((ScrollDialog) field(canvas, "dialog")).textBox;
		int offset = text.scrollOffset;
		// The dialog scrolls on its own, and key 7 then ends it.
		waitFor(() -> text.scrollOffset >= offset + 4);
		press(7, () -> GameMenu.showing);
	}

	@Test
	public void choiceBranches() throws Exception {
		// Key 6 answers yes and leads to the cleared page, 11. Key 7 answers no and leads to page
		// 100.
		int[][] answers = { { 6, 11 }, { 7, 100 } };
		for (int[] answer : answers) {
			newGame(5);
			waitFor(() -> state() == 10 && MainCanvas.choiceMode);
			press(answer[0], () -> GameMenu.showing);
			endPage(answer[1]);
		}
	}

	@Test
	public void plainPopupClosesOnlyAfterItsDelay() throws Exception {
		newGame(6);
		waitFor(() -> state() == 10 && MainCanvas.popup != null);
		Popup popup = MainCanvas.popup;
		// Fire before the delay has run out leaves the popup open.
		press(5, () -> MainCanvas.pendingKey == 0);
		assertFalse(popup.closed);
		waitFor(() -> popup.delay <= 0);
		press(5, () -> GameMenu.showing);
		assertTrue(popup.closed);
	}

	@Test
	public void cameraPans() throws Exception {
		newGame(7);
		waitFor(() -> state() == 18);
		assertEquals(0, World.cameraX);
		press(5, () -> MainCanvas.messageBox != null);
		// The script pans the camera between the play command and the next say.
		assertEquals(80, World.cameraX);
		assertEquals(40, World.cameraY);
		press(5, () -> GameMenu.showing);
	}

	@Test
	public void scriptSpriteMovesAndChangesAction() throws Exception {
		newGame(8);
		waitFor(() -> MainCanvas.messageBox != null);
		int[] motion = (int[]) field(canvas, "spriteMotion");
		// The script's sprite keeps moving until the first motion value reaches 40, and by then it
		// has switched to action 1.
		waitFor(() -> motion[0] == 40);
		assertEquals(1, field(field(canvas, "currentSprite"), "action"));
		assertNotNull(field(canvas, "overlaySprite"));
		press(5, () -> GameMenu.showing);
	}

	@Test
	public void loadingScreenWaits() throws Exception {
		newGame(9);
		waitFor(() -> state() == 16);
		assertTrue(MainCanvas.waiting);
		waitFor(() -> MainCanvas.messageBox != null);
		// The message appears only after at least five frame ticks.
		assertTrue(MainCanvas.frameTicks >= 5);
		press(5, () -> GameMenu.showing);
	}

	@Test
	public void heroMovesAndFireResumesTheScript() throws Exception {
		newGame(10);
		waitFor(() -> state() == 18);
		// Key 4 moves the hero 8 pixels right, to 248. With a 240-wide screen, the camera is 248 -
		// 120 = 128.
		press(4, () -> World.controller.x == 248);
		assertEquals(128, World.cameraX);
		press(5, () -> GameMenu.showing);
	}

	@Test
	public void subMenuContinuesAndReturnsToTheTitle() throws Exception {
		newGame(11);
		waitFor(() -> state() == 18);
		subMenu(0, () -> state() == 18);
		// Item 4 returns to title page -1 with no game running.
		subMenu(4, () -> GameMenu.showing);
		assertEquals(-1, GameMenu.page);
		assertTrue(SaveData.pending);
		canvas.resetGame(0); // once more, with no map left
		assertEquals(-1, GameMenu.page);
	}

	@Test
	public void settingsToggleMusic() throws Exception {
		newGame(12);
		waitFor(() -> state() == 18);
		subMenu(2, () -> state() == 101);
		// Muting stops the music, leaving the player absent or stopped back to PREFETCHED.
		// Unmuting starts currentMusic again.
		press(5, () -> GameMenu.muted && (MusicPlayer.player == null || MusicPlayer.player.getState() == Player.PREFETCHED));
		press(5, () -> !GameMenu.muted && MusicPlayer.player != null && MusicPlayer.player.getState() == Player.STARTED);
		assertEquals("/music/2.mid", MainCanvas.currentMusic);
		press(7, () -> state() == 103);
		subMenu(4, () -> GameMenu.showing);
	}

	@Test
	public void pausesWhenHiddenAndKey5Resumes() throws Exception {
		newGame(13);
		waitFor(() -> state() == 18);
		// Hiding the canvas pauses the game in state 105, and fire resumes free play.
		canvas.hideNotify();
		assertEquals(105, state());
		press(5, () -> state() == 18);
		press(5, () -> GameMenu.showing);
	}

	@Test
	public void tipsListAndBrowser() throws Exception {
		newGame(14);
		waitFor(() -> state() == 18);
		subMenu(3, () -> state() == 113);
		// Key 2 moves the list cursor to the second tip, and fire opens it in the browser. Key 4
		// steps to the next tip, and key 7 pressed twice goes back to the list and then the sub
		// menu.
		press(2, () -> MainCanvas.pendingKey == 0);
		press(5, () -> state() == 107);
		assertEquals(1, field(GameMenu.class, "tipIndex"));
		press(4, () -> field(GameMenu.class, "tipIndex").equals(2));
		press(7, () -> state() == 113);
		press(7, () -> state() == 103);
		subMenu(4, () -> GameMenu.showing);
	}

	@Test
	public void savesToASlotAndLoadsItFromTheTitle() throws Exception {
		newGame(15);
		waitFor(() -> state() == 18);
		press(4, () -> World.controller.x == 248);
		subMenu(1, () -> state() == 108);
		// Saves to slot 0, whose label then names the map.
		press(5, () -> SaveData.cache != null && SaveData.cache[0].equals("1. 村口"));
		press(7, () -> state() == 103);
		subMenu(4, () -> GameMenu.showing);
		// Clearing x makes it visible that the load restored the hero's position.
		World.controller.x = 0;
		idle();
		// Moves the title cursor down to the second item, which opens the slots for loading.
		press(2, () -> MainCanvas.pendingKey == 0);
		press(5, () -> !GameMenu.showing && state() == 108);
		assertTrue(SaveData.pending);
		press(5, () -> state() == 18 && !GameMenu.showing);
		assertEquals(248, World.controller.x);
		assertEquals("村口", World.map.name);
		assertEquals(0, Script.status);
		press(5, () -> GameMenu.showing);
	}

	@Test
	public void touchRegionsPressKeys() throws Exception {
		// Screen regions act as keys. The assertions show that the first touch moves the title
		// cursor down, the second chooses loading, the third goes back, and the fourth moves the
		// cursor up to 0.
		touch(183, 538, () -> MainCanvas.pendingKey == 0);
		touch(254, 542, () -> !GameMenu.showing && state() == 108);
		touch(38, 474, () -> GameMenu.showing);
		touch(264, 96, () -> MainCanvas.pendingKey == 0);
		assertEquals(0, titleCursor());
	}

	@Test
	public void gameOverPageReturnsToTheTitle() throws Exception {
		newGame(17);
		endPage(5);
		assertNull(World.map);
	}

	@Test
	public void textBoxWrapsAtTheWidthAndNewLinesAndPages() {
		// Ten characters at a width of five characters, plus a newline, give three lines.
		// advance(2) reaches the third line, and a second advance(2) passes the end.
		TextBox box = new TextBox("一二三四五六七八九十\n甲", TextBox.font.stringWidth("一二三四五"), 100);
		assertEquals(3, box.lines.length);
		assertEquals(TextBox.font.stringWidth("六七八九十"), box.lines[1][0].getWidth());
		assertTrue(box.advance(2));
		assertFalse(box.advance(2));
	}

	@Test
	public void packEntriesAndMaps() {
		PackFile pack = new PackFile("/test.pak");
		// The returned Vector is a copy, so clearing it leaves the pack's entry unchanged.
		Vector lines = pack.getLines("村口");
		assertEquals(1, lines.size());
		lines.removeAllElements();
		assertEquals("bg /map/village.png", pack.getLines("村口").elementAt(0));
		assertEquals(0, pack.getLines("none").size());
		GameMap map = new GameMap(pack, "山路");
		assertEquals(2, map.tiles.getCell(1, 0));
		assertEquals(64, map.width);
		assertEquals(0, map.objects.length);
	}

	@Test
	public void cameraStaysInsideTheMap() {
		World.map = new GameMap(MainCanvas.coPack, "村口");
		World.cameraX = -5;
		World.cameraY = 1000;
		Updater.update();
		// Set back to null so that later tests do not start with this map.
		World.map = null;
		assertEquals(0, World.cameraX);
		// 480 is the map height and 320 the screen height.
		assertEquals(480 - 320, World.cameraY);
	}

	@Test
	public void emptySlotLoadsNothing() throws Exception {
		press(2, () -> MainCanvas.pendingKey == 0);
		press(5, () -> !GameMenu.showing && state() == 108);
		// Pressing key 1 twice wraps the slot cursor from 0 to 2 to 1. No test saves to slot 1, so
		// fire there changes nothing.
		press(1, () -> MainCanvas.pendingKey == 0);
		press(1, () -> MainCanvas.pendingKey == 0);
		press(5, () -> MainCanvas.pendingKey == 0);
		assertEquals(108, state());
		assertFalse(GameMenu.showing);
		press(7, () -> GameMenu.showing);
		// Puts the title cursor back on its first item for the next test.
		press(1, () -> MainCanvas.pendingKey == 0);
	}
}
