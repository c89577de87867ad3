/*
 * Runs the game screen. The constructor starts a loop thread that ticks about every 100 ms: it
 * handles the latest key, advances the menu, the scrolling dialog, the world animator or the
 * camera pan according to the static state byte, and then repaints. Key and touch events only
 * store a code in pendingKey, so all input is handled on the loop thread. paint draws each frame
 * into a 240x320 off-screen image and copies it rotated onto the screen. Much of this state is
 * static and shared with GameMenu, Script and World, and setState keeps the state it replaces in
 * lastState.
 */
package unnamed;

import com.dobetter.client.PhonixMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also the Runnable body of the loop thread created in the constructor.
 */
public final class MainCanvas extends Canvas implements Runnable {

	public static String currentMusic;
	/**
	 * Most drawing and non-world input goes through this menu object. The constructor uses the
	 * first instance to load the tips, then replaces it.
	 */
	public GameMenu scene = new GameMenu();
	/**
	 * Fetched again on every paint.
	 */
	private Graphics bufferGraphics;
	private Image background;
	private Image bufferImage;
	public boolean isReady = false;
	private boolean inputEnabled = true;
	private Sprite currentSprite;
	// current x, current y, target x, target y, step x, step y
	private int[] spriteMotion = new int[6];
	private String spriteName;
	private Sprite overlaySprite;
	public boolean sceneHidden = false;
	public boolean active = false;
	private int frameCount = 0;
	/**
	 * Twice the default font height plus 20. For example, a font height of 16 gives 52.
	 */
	private static int topMargin = 20 + (Font.getDefaultFont().getHeight() << 1);
	/**
	 * With a topMargin of 52 this is 320 - 52 - 40 = 228, the top of the message panel.
	 */
	private static final int hudY  = 320 - MainCanvas.topMargin - 40;
	public static int[] slots;
	private ScrollDialog dialog;
	
	private Thread thread;
	
	public static PackFile sysPack, coPack;
	/**
	 * Latest key code not yet handled, where 0 means none. Written by the input callbacks and read
	 * once per tick by run.
	 */
	public static int pendingKey;
	
	/**
	 * Used to place the skip label in paintDialog.
	 */
	public static int screenWidth  = 240;
	public static int screenHeight = 320;
	
	/**
	 * Last pointer position, which isInside tests against.
	 */
	private int x = 0;
	private int y = 0;
	
	/**
	 * In states 8 and 9 this cycles through 0, 1, 2, 3, 4 and back to 0, one step per tick.
	 */
	private int choiceTicks;
	public static boolean choiceMode;
	private int margin = 20;
	/**
	 * While false, the loop only sleeps in 100 ms steps.
	 */
	private boolean updating = true;
	/**
	 * Values from -1 to 99 are world states that drive the animator. Values of 100 and above are
	 * full-screen menu states.
	 */
	private static byte state;
	public static TextBox messageBox;
	public static String bgmPath;
	public static byte lastState;
	/**
	 * The state that was active before hideNotify switched to 105. restoreMusic puts it back.
	 */
	private static byte previousState;
	public static Vector pendingEvents = new Vector(3);
	public static boolean inTransition;
	public static int frameTicks;
	public static String currentText = null;
	public static String speakerName = " ";
	public static boolean waiting;
	/**
	 * In state 11, moveX and moveY are the pan distance still to cover, and they shrink by
	 * moveDistance each tick. For example, moveX 10 with moveDistance 2 takes 5 ticks.
	 */
	public static int moveX;
	public static int moveY;
	public static int moveDistance;
	public static Popup popup;
	private Image keyImage;
	/**
	 * While this queue is not empty, keyPressed accepts only the code at its head.
	 */
	private Vector keyQueue = new Vector();
	/**
	 * -1 and 7 show no portrait. 0 draws the portrait at the left, and any higher index draws it
	 * at the right.
	 */
	public int selectedIndex = -1;

	/**
	 * Stops the music unless muted and enters state 105. The earlier state is saved only when not
	 * already in 105, so repeated hides keep the original one.
	 */
	protected final void hideNotify() {
		if (!GameMenu.muted) {
			MusicPlayer.stop();
		}
		if (state != 105) {
			previousState = state;
			state = 105;
		}
	}

	/**
	 * Restarts currentMusic when a player exists and sound is on. It then assigns the saved state
	 * directly, not through setState, so lastState is left as it was.
	 */
	private static void restoreMusic() {
		if ((MusicPlayer.player != null) && (!GameMenu.muted)) {
			MusicPlayer.play(currentMusic, -1);
		}
		state = previousState;
	}

	/**
	 * Empty, so the screen stays in state 105 until a key is handled there.
	 */
	protected final void showNotify() {
	}

	public MainCanvas() {
		setFullScreenMode(true);
		thread = new Thread(this);
		thread.start();
		try {
			bufferImage = Image.createImage(240, 320);
			background = Image.createImage("/ui/big.png");
		} catch (Exception ex) {
			System.out.println("图偏出错了!");
		}
		// These sprite loads run at construction, before any scene is entered.
		SpriteLoader.load("/effect/50-1.sprite", "/effect/50-1.png");
		SpriteLoader.load("/effect/50-1-2.sprite", "/effect/50-1-2.png");
		SpriteLoader.load("/data/20.sprite", "/data/20.png");
		SpriteLoader.load("/effect/45-46-47_1.sprite", "/effect/45-46-47_1.png");
		SpriteLoader.load("/effect/45-46-47_1.sprite", "/effect/45-46-47_1.png");
		GameMenu.loadingImage = Util.loadImage("/ui/loading.png");
		GameMenu.tips = scene.loadText("/word/tieshi.UFO");
		coPack = new PackFile("/co.pak");
		frameTicks = 0;
		// Replaces the GameMenu instance used for loadText above.
		scene = new GameMenu();
		GameMenu.showing = true;
	}

	/**
	 * Sets inTransition so keyPressed drops keys while the script loads, and clears it at the end.
	 * It enters state 0 with Script.status 1 and gives the script a fresh stack.
	 */
	public final void enterScene(boolean fromMenu, int sceneId) {
		inTransition = true;
		System.gc();
		frameTicks = 0;

		int sysIndex = 0;
		MainCanvas.setState(0);
		Script.status = 1;
		World.animator.update();

		// sysIndex is still 0 here, so /start.s is the script loaded.
		if (sysIndex == 0) {
			Script.load(coPack, "/start.s");
			Script.stack = new Vector();
			Script.stack.removeAllElements();
		} else {
			Script.load(coPack, "/1.s");
			Script.stack = new Vector();
			Script.stack.removeAllElements();
		}
		keyImage = Util.loadImage("/ui/24.png");
		inTransition = false;
	}

	public final void run() {
		try {
			while (true) {
				if (!updating) {
					Util.sleep(100L);
					continue;
				}
				// Start time of the tick, used below to pad the tick to 100 ms.
				long nowMs = System.currentTimeMillis();
				int key = pendingKey;
				handleKey(key);

				// The key handled is consumed after one tick (a key pressed meanwhile stays), except in
				// state 18 or on menu page 12, where it stays set until keyReleased clears it, so a held
				// key repeats every frame.
				if (state != 18) {
					if ((GameMenu.page != 12) && (pendingKey == key)) {
						pendingKey = 0;
					}
				}
				// While the menu is showing, only the menu is updated and the world and dialog
				// stand still.
				if (GameMenu.showing) {
					scene.updateMenu();
				} else {
					if (dialog != null) {
						// scroll the dialog text until it has run past its box
						TextBox text = dialog.textBox;
						// Scrolls 2 px per tick until the offset passes the text height plus the
						// box height. For example, 5 lines at font height 16 in a box 180 high
						// give a limit of 260, so an offset of 262 is stepped back to 261 and ends
						// the scroll.
						text.scrollOffset += 2;
						boolean scrolling;
						if (text.scrollOffset > text.lines.length * TextBox.font.getHeight() + text.height) {
							text.scrollOffset--;
							scrolling = false;
						} else {
							scrolling = true;
						}
						if (!scrolling) {
							// Once finished is set, the next paintDialog drops the dialog and
							// resumes the script.
							dialog.finished = true;
						}
					}
					if (state >= -1 && state < 100) {
						World.animator.update();
						frameTicks++;
						switch (state) {
						case 8:
						case 9:
							if (choiceTicks++ > 3) {
								choiceTicks = 0;
							}
							break;
						}

						switch (state) {
						// Pans the camera by moveDistance on each axis in the opposite direction
						// to the remaining move. For example, moveX 6, moveY -4 and moveDistance 2
						// finish after 3 ticks, and the state then returns to 18 with the script
						// resumed.
						case 11:
							if (moveX > 0) {
								moveX -= moveDistance;
								World.cameraX -= moveDistance;
							}
							if (moveX < 0) {
								moveX += moveDistance;
								World.cameraX += moveDistance;
							}
							if (moveY > 0) {
								moveY -= moveDistance;
								World.cameraY -= moveDistance;
							}
							if (moveY < 0) {
								moveY += moveDistance;
								World.cameraY += moveDistance;
							}
							if (moveX == 0 && moveY == 0) {
								inTransition = false;
								Script.status = 1;
								MainCanvas.setState(18);
								break;
							}
							break;
						}
					} else {
						// Full-screen states get no animator tick. State 110 only counts frames.
						switch (state) {
						case 107:
							scene.updateBrowser();
							break;
						case 108:
							scene.updateSlots();
							break;
						case 110:
							frameTicks++;
							break;
						}
					}
				}

				repaint();
				// serviceRepaints blocks until paint has run, so the drawing time is counted in
				// this tick's duration.
				serviceRepaints();
				long diff;
				// Sleeps out the rest of 100 ms. A tick that took longer goes on at once.
				if ((diff = System.currentTimeMillis() - nowMs) < 100L) {
					Util.sleep(100L - diff);
				}
			}
		} catch (Exception ex) {
			// Any exception ends the loop and quits the application.
			ex.printStackTrace();
			PhonixMidlet.quitApp();
		}
	}

	/**
	 * The comparisons are strict, so edges miss. For example, (234, 80, 60, 33) accepts x from 235
	 * to 293 and y from 81 to 112.
	 */
	private boolean isInside(int mx, int my, int w, int h) {
		if (this.x > mx && this.x < mx + w && this.y > my && this.y < my + h)
			return true;
		return false;
	}

	/**
	 * Uses the same rectangles as pointerPressed but only refreshes the menu. It does not clear
	 * pendingKey, so a tapped key waits for the loop.
	 */
	protected final void pointerReleased(int mx, int my) {
		this.x = mx;
		this.y = my;

		if (isInside(234, 80, 60, 33)) {
			GameMenu.refresh();
			return;
		} else if (isInside(128, 79, 60, 33)) {
			GameMenu.refresh();
			return;
		} else if (isInside(191, 18, 33, 58)) {
			GameMenu.refresh();
			return;
		} else if (isInside(191, 117, 33, 58)) {
			GameMenu.refresh();
			return;
		} else if (isInside(11, 136, 47, 43)) {
			GameMenu.refresh();
			return;
		} else if (isInside(16, 448, 44, 52)) {
			GameMenu.refresh();
			return;
		} else if (isInside(273, 443, 44, 60)) {
			GameMenu.refresh();
			return;
		} else if (isInside(307, 511, 44, 60)) {
			GameMenu.refresh();
			return;
		} else if (isInside(270, 580, 44, 60)) {
			GameMenu.refresh();
			return;
		} else if (isInside(200, 440, 44, 60)) {
			GameMenu.refresh();
			return;
		} else if (isInside(232, 512, 44, 60)) {
			GameMenu.refresh();
			return;
		} else if (isInside(200, 582, 44, 60)) {
			GameMenu.refresh();
			return;
		} else if (isInside(129, 443, 44, 60)) {
			GameMenu.refresh();
			return;
		} else if (isInside(161, 508, 44, 60)) {
			GameMenu.refresh();
			return;
		} else if (isInside(132, 582, 44, 60)) {
			GameMenu.refresh();
			return;
		} else if (isInside(84, 511, 44, 60)) {
			GameMenu.refresh();
			return;
		}
	}

	/**
	 * Sends touches through keyPressed, so they pass the same transition and queue checks as real
	 * keys.
	 */
	protected final void pointerPressed(int mx, int my) {
		this.x = mx;
		this.y = my;

		if (isInside(234, 80, 60, 33)) {
			keyPressed(1);
			return;
		} else if (isInside(128, 79, 60, 33)) {
			keyPressed(2);
			return;
		} else if (isInside(191, 18, 33, 58)) {
			keyPressed(3);
			return;
		} else if (isInside(191, 117, 33, 58)) {
			keyPressed(4);
			return;
		} else if (isInside(11, 136, 47, 43)) {
			keyPressed(6);
			return;
		} else if (isInside(16, 448, 44, 52)) {
			keyPressed(7);
			return;
		} else if (isInside(273, 443, 44, 60)) {
			// Codes 48 to 57 equal Canvas.KEY_NUM0 to KEY_NUM9.
			keyPressed(49);
			return;
		} else if (isInside(307, 511, 44, 60)) {//2
			keyPressed(50);
			return;
		} else if (isInside(270, 580, 44, 60)) {
			keyPressed(51);
			return;
		} else if (isInside(200, 440, 44, 60)) {
			keyPressed(52);
			return;
		} else if (isInside(232, 512, 44, 60)) {
			keyPressed(53);
			return;
		} else if (isInside(200, 582, 44, 60)) {
			keyPressed(54);
			return;
		} else if (isInside(129, 443, 44, 60)) {
			keyPressed(55);
			return;
		} else if (isInside(161, 508, 44, 60)) {
			keyPressed(56);
			return;
		} else if (isInside(132, 582, 44, 60)) {
			keyPressed(57);
			return;
		} else if (isInside(84, 511, 44, 60)) {
			keyPressed(48);
			return;
		}
	}

	/**
	 * Clears whatever key is pending. This ends key repeat in state 18 and on page 12, and it also
	 * drops a key released before the loop reached it.
	 */
	public final void keyReleased(int keyCode) {
		pendingKey = 0;
	}

	public final void keyPressed(int keyCode) {
		// A negative code is treated the same as its positive value, so -6 acts as 6.
		keyCode = Math.abs(keyCode);

		// During a transition all keys are ignored outside state 105. Key 7 still marks an open
		// dialog finished so it can be skipped.
		if ((inTransition) && (state != 105)) {	
			if ((dialog != null) && (keyCode == 7)) {
				dialog.finished = true;
			}
			return;
		}
		if ((keyQueue.size() > 0) && (state != 105)) {
			int k = ((Integer) keyQueue.elementAt(0)).intValue();
			// Any code other than the queue head is ignored. A matching code removes the head and
			// is then accepted.
			if ((k != keyCode) && ((keyCode != 6) || (keyCode != 7) || (keyCode != 35))) {
				return;
			}
			keyQueue.removeElementAt(0);
		}
		pendingKey = keyCode;
	}

	/**
	 * Called only from run with the code taken at the start of the tick. A code of 0 means nothing
	 * to do.
	 */
	private synchronized void handleKey(int key) {
		if (key == 0) {
			return;
		}
		// Checked before the menu, so state 105 takes input even while the menu is showing.
		if (state == 105) {
			if ((key == 6) || (key == 5) || (key == 53)) {
				restoreMusic();
			}
			GameMenu.refresh();
			return;
		}
		if (GameMenu.showing) {
			scene.handleMenuKey(key);
			return;
		}
		if (inTransition) {
			return;
		}
		Updater.update();
		switch (state) {
		// Keys 6, 53 and 5 advance the message. When advance returns false, the message closes,
		// the state goes to 18 and the script resumes.
		case 8:
			if ((key == 6) || (key == 53) || (key == 5)) {
				if ((messageBox != null) && (!messageBox.advance(2))) {
					lastState = 8;
					Script.status = 1;
					MainCanvas.setState(18);
					messageBox = null;
					System.gc();
				}
			}
			break;
		// In choice mode, key 6 stores choose=0 and key 7 stores choose=1, then the script
		// resumes; any other key leaves the popup open. Otherwise keys 5, 6 and 53 close the popup
		// only after its delay has reached 0 or below.
		case 10:
			if (popup != null) {
				if (!popup.closed) {
					if (choiceMode) {
						switch (key) {
						case 6:
							popup.closed = true;
							Script.setVariable("choose", 0);
							Script.status = 1;
							return;
						case 7:
							popup.closed = true;
							Script.setVariable("choose", 1);
							Script.status = 1;
							break;
						}
						return;
					}
					if (popup.delay <= 0 && (key == 5 || key == 6 || key == 53)) {
						popup.closed = true;
						Script.status = 1;
					}
				}

			}
			break;
		case 18:
			if (inputEnabled) {
				World.controller.handleKey(key);
			}
			break;
		case 101:
			switch (key) {
			case 5:
			case 53:
				// The assignment toggles muted and tests the new value. Unmuting always starts
				// /music/2.mid.
				if (GameMenu.muted = !GameMenu.muted) {
					MusicPlayer.stop();
				} else {
					currentMusic = "/music/2.mid";
					MusicPlayer.play(currentMusic, -1);
				}
				break;
			case 6:
			case 7:
				// setState records 101 as the new lastState.
				MainCanvas.setState(lastState);
				break;
			// Other keys return here, so the menu is not refreshed.
			default:
				return;
			}
			GameMenu.refresh();
			break;
		case 103:	
			scene.subMenu.handleKey(key);
			break;
		case 105:
			if ((key == 6) || (key == 5) || (key == 53)) {
				restoreMusic();
			}
			GameMenu.refresh();
			break;
		case 107:
			GameMenu.handleBrowserKey(key);
			break;
		case 108:	
			scene.handleSlotKey(key);
			// Clears the pending code even if a newer key arrived while the slots were handling
			// this one.
			pendingKey = 0;
			break;
		case 113:
			scene.handleListKey(key);
			break;
		}
	}

	public final void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
	}

	public static void setState(int newState) {
		// The cast keeps only the low byte, so values above 127 wrap. For example, 128 becomes
		// -128.
		lastState = state;
		state = (byte) newState;
	}

	public final void setSprite(String name, int posX, int posY, int targetX, int targetY, int speedX, int speedY,
			boolean showOverlay) {
		// Sprites reload only when the name changes. overlaySprite is loaded on such a reload with
		// showOverlay set, and dropped on one without.
		if (currentSprite == null || spriteName == null || !spriteName.equals(name)) {
			currentSprite = SpriteLoader.load(name + ".sprite", name + ".png");
			if (showOverlay) {
				overlaySprite = SpriteLoader.load(name + ".sprite", name + ".png");
				overlaySprite.setAction((byte) 2);
			} else {
				overlaySprite = null;
			}
			spriteName = name;
		}

		// Motion is stored even when the sprite was not reloaded. paint then advances it one step
		// per frame.
		spriteMotion[0] = posX;
		spriteMotion[1] = posY;
		spriteMotion[2] = targetX;
		spriteMotion[3] = targetY;
		spriteMotion[4] = speedX;
		spriteMotion[5] = speedY;
	}

	/**
	 * Does nothing while no sprite is set.
	 */
	public final void setSpriteAction(int action) {
		if (currentSprite != null) {
			currentSprite.setAction((byte) action);
		}
	}

	private void paintDialog(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (dialog != null) {
			boolean isComplete = false;
			if (!dialog.finished) {
				// Shift binds looser than minus, so this centres the box. For example, a width of
				// 160 gives x 40, and a height of 180 gives y 70.
				int x = 240 - dialog.width >> 1;
				int y = 320 - dialog.height >> 1;
				FramePainter.getInstance().drawPanel(g, 0, 40, 240, 260);

				TextBox text = dialog.textBox;
				g.setClip(x, y, text.width, text.height);
				int sx = x;
				// Text starts at the bottom of the box and rises as scrollOffset grows.
				int sy = y - text.scrollOffset + text.height;

				for (int i = 0; i < text.lines.length; i++) {
					for (int j = 0; j < text.lines[i].length; j++) {
						// Only words with sy greater than 0 on the buffer are drawn, but x still
						// advances past skipped words.
						if (sy > 0) {
							text.lines[i][j].paint(g, sx, sy);
						}
						sx += text.lines[i][j].getWidth();
					}
					sy += TextBox.font.getHeight();
					// Stops once the next line would start below the box.
					if (sy > y + text.height)
						break;
					sx = x;
				}
				g.setClip(0, 0, 240, 320);

				isComplete = false;
			} else {
				isComplete = true;
			}
			// A finished dialog is cleared on this paint, which ends the transition and resumes
			// the script.
			if (isComplete) {
				dialog = null;
				inTransition = false;
				Script.status = 1;
			}
		}

		if ((dialog != null)&&(!dialog.finished)){
		// The skip label sits 2 px from the right edge and 40 px above the font height at the
		// bottom. The text colour is 0xFFFFFF.
		int textX = screenWidth - Fonts.font.stringWidth("略过") - 2;
		int textY = screenHeight - Fonts.height - 40;
		int textColor = 16777215;
      	String s="略过";

		if (!s.equals(""))
		{
			// black outline, then the text on top
			g.setColor(0);
			g.drawString(s, textX - 1, textY, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, textX + 1, textY, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, textX, textY - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, textX, textY + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(textColor);
			g.drawString(s, textX, textY, Util.textAnchor);
		}

		}
	}

	private void paintHud(Graphics g) {
		// The message panel, portrait and key hint are drawn only while a message is shown.
		if (messageBox != null) {
			g.setClip(0, 0, 240, 320);
			FramePainter.getInstance().drawPanel(g, 0, hudY, 240, 75);

			if ((selectedIndex != -1) && (selectedIndex != 7)) {
				if (selectedIndex == 0)
					g.drawImage(scene.portraits[selectedIndex], 0, 207, Graphics.BOTTOM | Graphics.LEFT);

				if (selectedIndex > 0)
					g.drawImage(scene.portraits[selectedIndex], 240, 207, Graphics.BOTTOM | Graphics.RIGHT);
			}
			messageBox.paint(g, 15, hudY + 10);
			g.setClip(0, 0, 240, 320);

			if (keyImage != null) {
				// frameCount runs from 0 to 7. Frames 0 to 3 draw the hint at y 250 and frames 4
				// to 7 at y 255, so it bobs every 4 paints.
				frameCount += 1;
				frameCount %= 8;
				int off = frameCount < 4 ? 0 : 5;
				g.drawImage(keyImage, 222, 250 + off, 0);
			}
		}
	}

	public final void paint(Graphics g) {
		bufferGraphics = bufferImage.getGraphics();
		// The background goes straight onto the screen, and the rotated buffer is drawn over it.
		g.drawImage(background, 0, 0, 0);

		// State 105 is drawn before the menu check, so it shows even while the menu is open.
		if (state == 105) {
			scene.paintPause(bufferGraphics);
			// The 240x320 buffer is drawn with transform 5 (Sprite.TRANS_ROT90), so the frame appears
			// rotated a quarter turn, 320x240, with its top left corner (anchor 20, TOP | LEFT) at
			// (17, 192). Every drawRegion exit in this method uses the same call.
			g.drawRegion(bufferImage, 0, 0, bufferImage.getWidth(), bufferImage.getHeight(), 5, 17, 192, 20);
			return;
		}

		if (GameMenu.showing) {
			scene.paintMenu(bufferGraphics);
			g.drawRegion(bufferImage, 0, 0, bufferImage.getWidth(), bufferImage.getHeight(), 5, 17, 192, 20);
			return;
		}

		g.setFont(Fonts.font);
		if (state == 16) {
			scene.paintTransition(bufferGraphics, 0);
			g.drawRegion(bufferImage, 0, 0, bufferImage.getWidth(), bufferImage.getHeight(), 5, 17, 192, 20);
			return;
		}

		// The full world layer stack is drawn only when a map exists without tiles. A map with
		// tiles takes the else branch, which draws only its background, dialog, HUD and popup.
		if ((World.map == null) || (World.map.tiles == null)) {
			if ((state >= -1) && (state < 100)) {
				bufferGraphics.setClip(0, 0, 240, 320);
				if ((World.map != null) && (state != 16) && (!sceneHidden)) {
					World.map.paintBackground(bufferGraphics);
					LayerPainter.getInstance().paintLayer(bufferGraphics, 0);
					LayerPainter.getInstance().paintLayer(bufferGraphics, 1);
					World.map.paintMiddle(bufferGraphics);
					LayerPainter.getInstance().paintLayer(bufferGraphics, 2);
					LayerPainter.getInstance().paintLayer(bufferGraphics, 3);
					World.map.animate(1);
					if (overlaySprite != null) {
						// The overlay is drawn 45 px left of and 15 px below the main sprite.
						overlaySprite.paint(bufferGraphics, spriteMotion[0] - 45, spriteMotion[1] + 15);
					}
					if (currentSprite != null) {
						currentSprite.paint(bufferGraphics, spriteMotion[0], spriteMotion[1]);

						// Each axis moves only upward, by one step per paint, and snaps to the
						// target once reached or passed. For example, x 0, target 10 and step 4
						// draws at 0, 4, 8, 12 and then 10.
						if (spriteMotion[0] < spriteMotion[2]) {
							spriteMotion[0] += spriteMotion[4];
						} else {
							spriteMotion[0] = spriteMotion[2];
						}

						if (spriteMotion[1] < spriteMotion[3]) {
							spriteMotion[1] += spriteMotion[5];
						} else {
							spriteMotion[1] = spriteMotion[3];
						}
					}

					World.map.paintForeground(bufferGraphics);
					World.controller.paint(bufferGraphics);
				}

				paintDialog(bufferGraphics);
				paintHud(bufferGraphics);
				Updater.update();
			} else {
				// Full-screen states without a world draw their own page.
				switch (state) {
				case 101:	
					scene.paintSettings(bufferGraphics);
					break;
				case 103:	
					scene.paintSubMenu(bufferGraphics);
					break;
				case 105:
					scene.paintPause(bufferGraphics);
					break;
				case 107:
					scene.paintBrowser(bufferGraphics);
					break;
				case 108:
					scene.paintSlots(bufferGraphics);
					break;
				case 113:
					scene.paintList(bufferGraphics);
					break;
				}

			}

		} else {
			World.map.paintBackground(bufferGraphics);
			paintDialog(bufferGraphics);
			paintHud(bufferGraphics);

			if ((popup != null) && (!popup.closed)) {
				popup.paint(bufferGraphics, 50, 50, choiceMode);
			}

			g.drawRegion(bufferImage, 0, 0, bufferImage.getWidth(), bufferImage.getHeight(), 5, 17, 192, 20);
			return;
		}

		// The popup is drawn over everything else in the remaining paths.
		if ((popup != null) && (!popup.closed)) {
			popup.paint(bufferGraphics, 50, 50, choiceMode);
		}
		g.drawRegion(bufferImage, 0, 0, bufferImage.getWidth(), bufferImage.getHeight(), 5, 17, 192, 20);
	}

	/**
	 * Replaces any dialog in progress. The run loop then scrolls it and paintDialog draws it until
	 * it finishes.
	 */
	public final void showDialog(String text, int type) {
		dialog = new ScrollDialog(text, 160, 180, Fonts.font.getHeight(), 3, Fonts.font, true);
	}

	/**
	 * Draws soft key image 1 at the bottom left when button1 is given and image 2 at the bottom
	 * right for button2. The labels themselves are not drawn.
	 */
	public final void paintButtons(Graphics g, String button1, String button2, int type) {
		if ((button1 != "") && (button1 != null)) {
			g.drawImage(scene.softkeyImages[1], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		}

		if ((button2 != "") && (button2 != null)) {
			g.drawImage(scene.softkeyImages[2], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Only modes 0 to 3 do anything. Mode 2 keeps the current map. Mode 0 also enters state 110
	 * and sets bgmPath. Each mode opens its own menu page.
	 */
	public final void resetGame(int mode) {
		if ((mode == 0) || (mode == 1) || (mode == 2) || (mode == 3)) {
			SaveData.cache = null;
			if ((mode != 2) && (World.map != null) && (World.map.objects != null)) {
				for (int j = 0; j < World.map.objects.length; j++) {
					World.map.objects[j] = null;
				}
				World.map = null;
			}
			System.gc();
			if (mode == 0) {
				SaveData.pending = true;
				MainCanvas.setState(110);
				bgmPath = "/main.mid";
			}
			
			
			// Clears the script's commands and read position so the next load starts from the
			// beginning.
			Script.reset();
			Script.commands.removeAllElements();
			Script.position = 0;

			speakerName = " ";
			scene.reset();
			GameMenu.showing = true;
			if (mode == 0)
				scene.openPage(-1);
			if (mode == 1)
				scene.openPage(11);
			if (mode == 2)
				scene.openPage(100);
			if (mode == 3) {
				scene.openPage(5);
			}
			LayerPainter.getInstance().clear();
			// Drops any pending key so the key that started the reset is not handled again.
			pendingKey = 0;
		}
	}
}
