/*
 * Runs a full-screen MIDP canvas game on its own thread, with frames of about 100 ms. Key events
 * only record a code in the static lastKey. Each frame, run passes that key to handleKey, advances
 * dialog scrolling, stage ticks and camera pans according to a byte state code, and then repaints.
 * States -1 to 99 are in-stage play, and codes from 100 up are menus and scenes drawn by
 * SceneManager. Painting goes to a 240x320 back buffer that is copied to the screen rotated 90
 * degrees. hideNotify parks the game in state 105 and resumeMusic restores the saved state.
 */
package unnamed;

import com.dobetter.client.PhonixMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
	private Graphics bufferGraphics;
	private Image backBuffer;

	public static String musicPath;

	public SceneManager scene = new SceneManager();
	public boolean loaded = false;
	private boolean inputEnabled = true;
	private AnimatedSprite currentSprite;
	/**
	 * Holds current x and y in slots 0 and 1, target x and y in 2 and 3, and per-frame steps in 4
	 * and 5; paint moves the current values toward the targets.
	 */
	private int[] spriteCoords = new int[6];
	private String spriteName;
	private AnimatedSprite overlaySprite;
	public boolean hideSprites = false;
	public boolean dirty = false;
	private int blinkTick = 0;
	/**
	 * Twenty pixels plus two lines of the default font, so a 16-pixel font gives 52 and panelY
	 * becomes 320 - 52 - 40 = 228.
	 */
	private static int headerHeight = 20 + Font.getDefaultFont().getHeight() * 2;
	private static final int panelY = 320 - headerHeight - 40;
	public static int[] tempValues;
	private DialogBox textBox;
	private Thread gameThread;
	public static ResourcePack resourcePack;
	public static ResourcePack effectPack;
	public static int lastKey;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	private int animFrame;
	public static boolean choiceMode;
	private int frameDelay = 20;
	private boolean running = true;
	/**
	 * Values -1..99 are stage play states, 100 and above are menu or scene states, and 105 is the
	 * paused state entered from hideNotify.
	 */
	private static byte gameState;
	public static ScrollView scrollList;
	public static String bgmPath;
	public static byte lastState;
	/**
	 * The state that was active when the canvas was hidden; resumeMusic restores it.
	 */
	private static byte savedState;
	public static Vector cachedSprites = new Vector(3);
	public static boolean loading;
	public static int frameCount;
	public static String nextScene = null;
	public static String displayText = " ";
	public static boolean shaking;
	public static int offsetX;
	public static int offsetY;
	public static int scrollSpeed;
	public static ChoiceBox choicePanel;
	private Image cursorImage;
	/**
	 * Queue of Integer key codes that must be pressed in order; while it is non-empty, keyPressed
	 * compares each press with its head.
	 */
	private Vector pendingKeys = new Vector();
	public int selectedIndex = -1;

	protected final void hideNotify() {
		if (!SceneManager.musicMuted) MusicPlayer.stop();
		// Saving only when not already paused keeps a second hide from overwriting savedState with
		// 105.
		if (gameState != 105) {
			savedState = gameState;
			gameState = 105;
		}
	}

	private static void resumeMusic() {
		if (MusicPlayer.player != null && !SceneManager.musicMuted) {
			MusicPlayer.play(musicPath, -1);
		}
		// The state is restored even when the music stays off.
		gameState = savedState;
	}

	protected final void showNotify() { }

	/**
	 * The frame thread starts before the back buffer and resources load; inScene is set, so early
	 * frames go through scene.update and drawLoading.
	 */
	public GameScreen() {
		setFullScreenMode(true);
		gameThread = new Thread(this);
		gameThread.start();
		try {
			backBuffer = Image.createImage(240, 320);
		} catch (Exception e) {
			System.out.println("图偏出错了!");
		}
		SpriteLoader.loadSprite("/effect/50-1.sprite", "/effect/50-1.png");
		SpriteLoader.loadSprite("/effect/50-1-2.sprite", "/effect/50-1-2.png");
		SpriteLoader.loadSprite("/data/20.sprite", "/data/20.png");
		SpriteLoader.loadSprite("/effect/45-46-47_1.sprite", "/effect/45-46-47_1.png");
		SpriteLoader.loadSprite("/effect/45-46-47_1.sprite", "/effect/45-46-47_1.png");
		SceneManager.loadingImage = GameUtil.loadImage("/ui/loading.png");
		SceneManager.wordData = scene.load("/word/tieshi.UFO");
		effectPack = new ResourcePack("/co.pak");
		frameCount = 0;
		scene = new SceneManager();
		SceneManager.inScene = true;
	}

	/**
	 * While loading is true, keyPressed and handleKey drop input. Setting state 0 and needsUpdate
	 * lets the freshly loaded start script run on the next frames.
	 */
	public final void enterStage(boolean reset, int startStage) {
		loading = true;
		System.gc();
		frameCount = 0;
		boolean isStart = true;
		setState(0);
		ScriptRunner.needsUpdate = 1;
		StageManager.ticker.tick();
		if (isStart) {
			ScriptRunner.load(effectPack, "/start.s");
			ScriptRunner.waitQueue = new Vector();
			ScriptRunner.waitQueue.removeAllElements();
		} else {
			ScriptRunner.load(effectPack, "/1.s");
			ScriptRunner.waitQueue = new Vector();
			ScriptRunner.waitQueue.removeAllElements();
		}
		cursorImage = GameUtil.loadImage("/ui/24.png");
		loading = false;
	}

	public final void run() {
		try {
			while (true) {
				if (!running) { GameUtil.sleep(100L); continue; }
				// Frames are paced to 100 ms, so a frame that took 30 ms sleeps 70 ms; a frame
				// over 100 ms does not sleep.
				long frameStart = System.currentTimeMillis();
				int key = lastKey;
				handleKey(key);
				// The key handled is consumed after one frame (a key pressed meanwhile stays), except in
				// state 18 or scene 12, where it repeats until released.
				if (gameState != 18 && SceneManager.sceneId != 12 && lastKey == key) {
					lastKey = 0;
				}
				if (!SceneManager.inScene) {
					if (textBox != null) {
						// scroll the dialog text; it is finished once scrolled past the last row
						DialogBox dialog = textBox;
						ScrollView sv = dialog.scroll;
						// The offset grows 2 px per frame. For example, 5 rows of 16 px with
						// viewHeight 180 finish once the offset passes 260, and the step back
						// keeps it at the limit.
						sv.offset += 2;
						boolean scrolling;
						if (sv.offset > sv.rows.length * ScrollView.rowImage.getHeight() + sv.viewHeight) {
							sv.offset--;
							scrolling = false;
						} else {
							scrolling = true;
						}
						if (!scrolling) {
							dialog.finished = true;
						}
					}
					// Only stage states tick the stage timer and count frames; menu states count
					// only in state 110.
					if (gameState >= -1 && gameState < 100) {
						StageManager.ticker.tick();
						frameCount++;
						switch (gameState) {
						case 8:
						case 9:
							if (animFrame++ > 3) animFrame = 0;
							break;
						// Each frame moves both offsets toward zero by scrollSpeed and shifts the
						// stage by the same amount. State 18 is reached only when both hit zero
						// exactly, so offsets are expected as multiples of the speed; offsetX 12
						// with speed 4 takes three frames.
						case 11:
							if (offsetX > 0) {
								offsetX -= scrollSpeed;
								StageManager.stageX -= scrollSpeed;
							}
							if (offsetX < 0) {
								offsetX += scrollSpeed;
								StageManager.stageX += scrollSpeed;
							}
							if (offsetY > 0) {
								offsetY -= scrollSpeed;
								StageManager.stageY -= scrollSpeed;
							}
							if (offsetY < 0) {
								offsetY += scrollSpeed;
								StageManager.stageY += scrollSpeed;
							}
							if (offsetX == 0 && offsetY == 0) {
								loading = false;
								ScriptRunner.needsUpdate = 1;
								setState(18);
							}
							break;
						}
					} else {
						switch (gameState) {
						case 107:
							scene.scrollUp();
							break;
						case 108:
							scene.scrollDown();
							break;
						case 110:
							frameCount++;
							break;
						}
					}
				} else {
					// While inScene is set, the scene manager does all per-frame work and the
					// stage logic above is skipped.
					scene.update();
				}
				repaint();
				serviceRepaints();
				long elapsed = System.currentTimeMillis() - frameStart;
				if (elapsed < 100L) {
					GameUtil.sleep(100L - elapsed);
				}
			}
		} catch (Exception e) {
			// Any exception escaping a frame ends the application after its stack trace is
			// printed.
			e.printStackTrace();
			PhonixMidlet.quit();
		}
	}

	protected final void pointerReleased(int x, int y) {
		// A tap anywhere advances the scene manager, whatever the state.
		SceneManager.advance();
	}

	protected final void pointerPressed(int x, int y) { }

	public final void keyReleased(int keyCode) {
		lastKey = 0;
	}

	public final void keyPressed(int keyCode) {
		// While loading outside pause, only key 7 has an effect, and only with a dialog open: it
		// marks the dialog finished, and drawDialog then clears it. Pause state 105 bypasses both
		// filters, so a paused game can always be resumed.
		int key = Math.abs(keyCode);
		if (loading && gameState != 105) {
			if (textBox != null && key == 7) {
				textBox.finished = true;
			}
			return;
		}
		// A press that differs from the head of the queue is dropped; a matching press removes the
		// head and is recorded.
		if (pendingKeys.size() > 0 && gameState != 105) {
			int expected = ((Integer) pendingKeys.elementAt(0)).intValue();
			if (expected != key && (key != 6 || key != 7 || key != 35)) return;
			pendingKeys.removeElementAt(0);
		}
		lastKey = key;
	}

	/**
	 * The order matters: pause first, then scene input, then the loading guard, then dispatch by
	 * state. The method is synchronized, so handling a key does not interleave with another call
	 * to it.
	 */
	private synchronized void handleKey(int key) {
		if (key == 0) return;
		if (gameState == 105) {
			// Keys 6, 5 and 103 resume music and restore the saved state; every key also advances
			// the scene manager.
			if (key == 6 || key == 5 || key == 103) {
				resumeMusic();
			}
			SceneManager.advance();
			return;
		}
		if (SceneManager.inScene) {
			scene.onKey(key);
			return;
		}
		if (loading) return;

		FrameTimer.tick();
		switch (gameState) {
		case 7: return;
		case 8:
			boolean confirmed = (key == 6 || key == 103 || key == 5);
			// The list closes only on a confirm key and when scrollList does not report 2 as
			// blocked; control then passes to state 18.
			if (confirmed && scrollList != null && !scrollList.isBlocked(2)) {
				lastState = 8;
				ScriptRunner.needsUpdate = 1;
				setState(18);
				scrollList = null;
				System.gc();
			}
			break;
		case 9: return;
		case 10:
			if (choicePanel != null && !choicePanel.done) {
				// In choice mode, key 6 sends option 0 and key 7 sends option 1 to the script.
				// Otherwise a confirm key closes the panel only after its timeLeft reaches zero.
				if (choiceMode) {
					switch (key) {
					case 6:
						choicePanel.done = true;
						ScriptRunner.sendChoice("choose", 0);
						ScriptRunner.needsUpdate = 1;
						break;
					case 7:
						choicePanel.done = true;
						ScriptRunner.sendChoice("choose", 1);
						ScriptRunner.needsUpdate = 1;
						break;
					}
				} else if (choicePanel.timeLeft <= 0 && (key == 5 || key == 6 || key == 103)) {
					choicePanel.done = true;
					ScriptRunner.needsUpdate = 1;
				}
			}
			break;
		case 13: return;
		case 18:
			if (inputEnabled) StageManager.actions.onKey(key);
			return;
		case 21: return;
		case 101:
			switch (key) {
			case 5:
			case 103:
				// Keys 5 and 103 toggle mute and restart the fixed track when unmuting. Keys 6 and
				// 7 return to lastState, and because setState swaps, lastState then becomes 101.
				// Other keys return without advancing.
				SceneManager.musicMuted = !SceneManager.musicMuted;
				if (SceneManager.musicMuted) MusicPlayer.stop();
				else {
					musicPath = "/music/2.mid";
					MusicPlayer.play(musicPath, -1);
				}
				break;
			case 6:
			case 7:
				setState(lastState);
				break;
			default: return;
			}
			SceneManager.advance();
			return;
		case 103:
			scene.menu.handleKey(key);
			return;
		case 105:
			if (key == 6 || key == 5 || key == 103) {
				resumeMusic();
			}
			SceneManager.advance();
			return;
		case 106: return;
		case 107:
			SceneManager.onMenuKey(key);
			return;
		case 108:
			scene.onSceneKey(key);
			// Cleared here as well, so the key is consumed even in scene 12, where run would keep
			// it.
			lastKey = 0;
			return;
		case 109: return;
		case 111: return;
		case 112: return;
		case 113:
			scene.onMessageKey(key);
			return;
		case 120: return;
		case 121: return;
		}
	}

	public final void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
	}

	/**
	 * The previous state always moves to lastState. The cast means values outside -128..127 wrap.
	 */
	public static void setState(int newState) {
		lastState = gameState;
		gameState = (byte) newState;
	}

	/**
	 * paint moves each coordinate by its step per frame until it reaches its target. With start 0,
	 * end 10 and step 4, the sprite is drawn at 0, 4, 8, 12 and then 10, because the snap to the
	 * target happens only once the position is no longer below it.
	 */
	public final void playSprite(String name, int startX, int startY, int endX, int endY, int stepX, int stepY, boolean showOverlay) {
		// The sprite is reloaded only when the name changes. showOverlay is read only on such a
		// reload: it loads the overlay sprite or drops it.
		if (currentSprite == null || spriteName == null || !spriteName.equals(name)) {
			currentSprite = SpriteLoader.loadSprite(name + ".sprite", name + ".png");
			if (showOverlay) {
				overlaySprite = SpriteLoader.loadSprite(name + ".sprite", name + ".png");
				overlaySprite.setAction((byte) 2);
			} else {
				overlaySprite = null;
			}
			spriteName = name;
		}
		spriteCoords[0] = startX;
		spriteCoords[1] = startY;
		spriteCoords[2] = endX;
		spriteCoords[3] = endY;
		spriteCoords[4] = stepX;
		spriteCoords[5] = stepY;
	}

	public final void setSpriteAction(int action) {
		if (currentSprite != null) {
			currentSprite.setAction((byte) action);
		}
	}

	private void drawDialog(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (textBox != null) {
			DialogBox dialog = textBox;
			if (!dialog.finished) {
				// With the 160x180 box from showDialog, x = (240-160)/2 = 40 and y = (320-180)/2 =
				// 70.
				int x = (240 - dialog.width) >> 1;
				int y = (320 - dialog.height) >> 1;
				Backdrop.instance().draw(g, 0, 40, 240, 260);
				ScrollView sv = dialog.scroll;
				g.setClip(x, y, sv.viewWidth, sv.viewHeight);
				// Text starts at the bottom of the view and rises as the scroll offset grows. Rows
				// above the top edge are skipped, and the loop stops at the first row below the
				// view.
				int ty = y - sv.offset + sv.viewHeight;
				int tx = x;
				for (int r = 0; r < sv.rows.length; r++) {
					for (int c = 0; c < sv.rows[r].length; c++) {
						if (ty > 0) sv.rows[r][c].draw(g, tx, ty);
						tx += sv.rows[r][c].width();
					}
					ty += ScrollView.rowImage.getHeight();
					if (ty > y + sv.viewHeight) break;
					tx = x;
				}
				g.setClip(0, 0, 240, 320);
			} else {
				// A finished dialog is cleared here rather than in run. Resetting loading and
				// needsUpdate lets input and the script continue.
				textBox = null;
				loading = false;
				ScriptRunner.needsUpdate = 1;
			}
		}
		if (textBox != null && !textBox.finished) {
			// "skip" hint drawn with a black outline
			int skipX = screenWidth - GameFonts.font.stringWidth("略过") - 2;
			int skipY = screenHeight - GameFonts.fontHeight - 40;
			String label = "略过";
			if (!label.equals("")) {
				g.setColor(0);
				g.drawString(label, skipX - 1, skipY, 20);
				g.drawString(label, skipX + 1, skipY, 20);
				g.drawString(label, skipX, skipY - 1, 20);
				g.drawString(label, skipX, skipY + 1, 20);
				// 16777215 is 0xFFFFFF, so the label is white over the four black offset copies.
				g.setColor(16777215);
				g.drawString(label, skipX, skipY, GameUtil.textAnchor);
			}
		}
	}

	private void drawScrollList(Graphics g) {
		if (scrollList == null) return;
		g.setClip(0, 0, 240, 320);
		Backdrop.instance().draw(g, 0, panelY, 240, 65);
		// Icon 0 is drawn at the left and higher indices at the right, both with bottom edge at y
		// 207; indices -1 and 7 draw none.
		if (selectedIndex != -1 && selectedIndex != 7) {
			if (selectedIndex == 0) {
				g.drawImage(scene.icons[selectedIndex], 0, 207, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (selectedIndex > 0) {
				g.drawImage(scene.icons[selectedIndex], 240, 207, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		scrollList.draw(g, 15, panelY + 10);
		g.setClip(0, 0, 240, 320);
		if (cursorImage != null) {
			// blinkTick cycles 0..7, so the cursor spends four frames at y 250 and four at y 255.
			blinkTick++;
			blinkTick %= 8;
			int blinkOff = (blinkTick < 4) ? 0 : 5;
			g.drawImage(cursorImage, 222, 250 + blinkOff, 0);
		}
	}

	public final void paint(Graphics g) {
		bufferGraphics = backBuffer.getGraphics();
		// Every path ends by copying the back buffer with transform 5 (Sprite.TRANS_ROT90) and
		// anchor 20 (TOP|LEFT).
		if (gameState == 105) {
			scene.drawMenu(bufferGraphics);
			g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 5, 0, 0, 20);
			return;
		}
		if (SceneManager.inScene) {
			scene.drawLoading(bufferGraphics);
			g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 5, 0, 0, 20);
			return;
		}
		g.setFont(GameFonts.font);
		if (gameState == 16) {
			scene.drawScene(bufferGraphics, 0);
			g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 5, 0, 0, 20);
			return;
		}
		// A stage with a background returns here, so the layered drawing below is reached only
		// when there is no stage or its background is null.
		if (StageManager.stage != null && StageManager.stage.background != null) {
			StageManager.stage.drawBackground(bufferGraphics);
			drawDialog(bufferGraphics);
			drawScrollList(bufferGraphics);
			if (choicePanel != null && !choicePanel.done) {
				choicePanel.draw(bufferGraphics, 50, 50, choiceMode);
			}
			g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 5, 0, 0, 20);
			return;
		}
		if (!((gameState >= -1) && (gameState < 100))) {
			switch (gameState) {
			case 101: scene.drawSelect(bufferGraphics); break;
			case 103: scene.drawInput(bufferGraphics); break;
			case 105: scene.drawMenu(bufferGraphics); break;
			case 107: scene.drawMenuList(bufferGraphics); break;
			case 108: scene.drawScene(bufferGraphics); break;
			case 113: scene.drawMessage(bufferGraphics); break;
			}
		} else {
			Graphics buf = bufferGraphics;
			buf.setClip(0, 0, 240, 320);
			if (StageManager.stage != null && gameState != 16 && !hideSprites) {
				StageManager.stage.drawBackground(buf);
				HudRenderer.instance().drawLayer(buf, 0);
				HudRenderer.instance().drawLayer(buf, 1);
				StageManager.stage.drawForeground(buf);
				HudRenderer.instance().drawLayer(buf, 2);
				HudRenderer.instance().drawLayer(buf, 3);
				StageManager.stage.setPhase(1);
				if (overlaySprite != null) {
					overlaySprite.draw(buf, spriteCoords[0] - 45, spriteCoords[1] + 15);
				}
				if (currentSprite != null) {
					currentSprite.draw(buf, spriteCoords[0], spriteCoords[1]);
					// Movement only increases coordinates; a start already at or past its target
					// snaps to the target on the first frame.
					if (spriteCoords[0] < spriteCoords[2]) spriteCoords[0] += spriteCoords[4];
					else spriteCoords[0] = spriteCoords[2];
					if (spriteCoords[1] < spriteCoords[3]) spriteCoords[1] += spriteCoords[5];
					else spriteCoords[1] = spriteCoords[3];
				}
				StageManager.stage.drawOverlay(buf);
				StageManager.actions.draw(buf);
			}
			drawDialog(bufferGraphics);
			drawScrollList(bufferGraphics);
			FrameTimer.tick();
		}
		if (choicePanel != null && !choicePanel.done) {
			choicePanel.draw(bufferGraphics, 50, 50, choiceMode);
		}
		g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 5, 0, 0, 20);
	}

	public final void showDialog(String text, int y) {
		textBox = new DialogBox(text, 160, 180, GameFonts.font.getHeight(), 3, GameFonts.font, true);
	}

	public final void drawBanners(Graphics g, String topText, String bottomText, int sideWidth) {
		if (!"".equals(topText) && topText != null) {
			// Transform 6 is Sprite.TRANS_ROT270. The top banner is anchored BOTTOM|RIGHT (40) at
			// the screen's bottom-right corner, and the bottom banner TOP|RIGHT (24) at the
			// top-right corner. Null or empty text skips its banner.
			g.drawRegion(scene.banners[1], 0, 0, scene.banners[1].getWidth(), scene.banners[1].getHeight(), 6, 240, 320, 40);
		}
		if (!"".equals(bottomText) && bottomText != null) {
			g.drawRegion(scene.banners[2], 0, 0, scene.banners[2].getWidth(), scene.banners[2].getHeight(), 6, 240, 0, 24);
		}
	}

	/**
	 * Clears the script stack, dialog text, scene and HUD, then loads stage -1, 11, 100 or 5 for
	 * ids 0 to 3. It sets inScene so the following frames go through the scene manager, and clears
	 * lastKey so the key that chose the menu does not carry over.
	 */
	public final void enterMenu(int menuId) {
		// Only ids 0..3 are accepted. Ids 0, 1 and 3 release the current stage, if there is one.
		if (menuId != 0 && menuId != 1 && menuId != 2 && menuId != 3) return;
		GameConfig.cachedMap = null;
		if (menuId != 2 && StageManager.stage != null && StageManager.stage.sprites != null) {
			for (int i = 0; i < StageManager.stage.sprites.length; i++) {
				StageManager.stage.sprites[i] = null;
			}
			StageManager.stage = null;
		}
		// Runs after the stage and its sprites are released, so their memory can be reclaimed
		// before the next stage loads.
		System.gc();
		if (menuId == 0) {
			GameConfig.introPending = true;
			setState(110);
			bgmPath = "/main.mid";
		}
		ScriptRunner.reset();
		ScriptRunner.stack.removeAllElements();
		ScriptRunner.depth = 0;
		displayText = " ";
		scene.reset();
		SceneManager.inScene = true;
		if (menuId == 0) scene.loadStage(-1);
		if (menuId == 1) scene.loadStage(11);
		if (menuId == 2) scene.loadStage(100);
		if (menuId == 3) scene.loadStage(5);
		HudRenderer.instance().reset();
		lastKey = 0;
	}
}
