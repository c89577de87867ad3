/*
 * Drives every screen outside play: the title, the end pages, the sub menu, settings, the save
 * slots, and the tips list and browser. Each screen has its own update, key and paint methods. The
 * four Menu objects pass the chosen index back through choose, which switches state, starts or
 * loads a game, or quits. The static fields page, showing, muted and tips are shared with the
 * script and the save code. Most key paths end in refresh, so a held key acts only once.
 */
package unnamed;

import com.dobetter.client.PhonixMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The title and end pages, the sub menu, settings, pause, tips and save slots. */
public final class GameMenu {

	public static Image loadingImage;
	public static String[] tips;
	public static boolean showing;
	public static boolean muted;
	/** 0 and -1 the title, 5 game over, 11 cleared, 100 to be continued. */
	public static int page;
	private static int tipIndex;
	private static TextBox tipBox;
	public Image[] portraits = new Image[7];
	public Image[] softkeyImages = new Image[3];
	public Menu subMenu = new Menu(this, new String[] { "继续游戏", "保存进度", "游戏设置", "游戏提示", "返回主菜单" });
	private Menu titleMenu = new Menu(this, new String[] { "开始游戏", "读取进度", "退出游戏" });
	private Menu slotMenu = new Menu(this, null);
	/**
	 * tips is read when the GameMenu is built, so it must be set before then for the list to have
	 * any items.
	 */
	private Menu tipMenu = new Menu(this, tips);
	private int ticks;

	public GameMenu() {
		// Seven portraits and three softkey images are loaded by index. A missing image stays
		// null, because Util.loadImage returns null for it.
		for (int i = 0; i < portraits.length; i++) {
			portraits[i] = Util.loadImage("/ui/face" + i + ".png");
		}
		for (int i = 0; i < softkeyImages.length; i++) {
			softkeyImages[i] = Util.loadImage("/ui/key" + i + ".png");
		}
	}

	public final String[] loadText(String path) {
		Vector lines = Util.readLines(path);
		String[] text = new String[lines.size()];
		lines.copyInto(text);
		return text;
	}

	/** Releases the held key. */
	public static void refresh() {
		MainCanvas.pendingKey = 0;
	}

	public final void openPage(int p) {
		page = p;
		// Loops the background music for ever (-1) unless it is muted. When there is no bgmPath,
		// nothing plays.
		if (MainCanvas.bgmPath != null && !muted) {
			MusicPlayer.play(MainCanvas.bgmPath, -1);
		}
	}

	/** Clears what the last game left. */
	public final void reset() {
		MainCanvas.messageBox = null;
		MainCanvas.popup = null;
		MainCanvas.choiceMode = false;
		MainCanvas.waiting = false;
		MainCanvas.inTransition = false;
		// Every menu cursor goes back to its first item, so a new game opens each list at the top.
		titleMenu.cursor = subMenu.cursor = slotMenu.cursor = tipMenu.cursor = 0;
	}

	public final void updateMenu() {
		// The tip shown on the title changes every 30 updates. tips must not be empty, or the
		// modulo divides by zero.
		if (++ticks % 30 == 0) {
			tipIndex = (tipIndex + 1) % tips.length;
		}
	}

	/** One press, one step: a key held over the title does not repeat. */
	public final void handleMenuKey(int key) {
		if (page == 0 || page == -1) {
			titleMenu.handleKey(key);
		} else {
			openPage(0);
		}
		refresh();
	}

	public final void choose(Menu menu, int i) {
		if (menu == titleMenu) {
			// Title items: 0 starts a new game, 1 opens the slots for loading (state 108), and 2
			// quits. Back (-1) does nothing here.
			if (i == 0) {
				showing = false;
				SaveData.pending = false;
				PhonixMidlet.canvas.enterScene(true, 0);
			} else if (i == 1) {
				showing = false;
				SaveData.pending = true;
				MainCanvas.setState(108);
			} else if (i == 2) {
				PhonixMidlet.quitApp();
			}
		} else if (menu == subMenu) {
			if (i == 4) {
				PhonixMidlet.canvas.resetGame(0);
			} else {
				// Back (-1) and item 0 return to play (state 18). Items 1, 2 and 3 open the slots
				// (108), the settings (101) and the tips list (113). Item 4 is handled above.
				MainCanvas.setState(i < 0 ? 18 : new int[] { 18, 108, 101, 113 }[i]);
			}
		} else if (menu == slotMenu) {
			// While no game runs, back from the slots returns to the title; otherwise it returns
			// to the sub menu (103). The same pending flag decides whether a chosen slot is loaded
			// or saved.
			if (i < 0 && SaveData.pending) {
				showing = true;
			} else if (i < 0) {
				MainCanvas.setState(103);
			} else if (SaveData.pending) {
				SaveData.load(i);
			} else {
				SaveData.save(i);
			}
		} else if (i < 0) {
			MainCanvas.setState(103);
		} else {
			// Any other menu is the tips list. Choosing a tip opens the browser (107), and
			// dropping tipBox makes the browser rebuild it from tipIndex.
			tipIndex = i;
			tipBox = null;
			MainCanvas.setState(107);
		}
		refresh();
	}

	public final void updateBrowser() {
		if (tipBox == null) {
			// The box is built lazily, so dropping it, as every browser key does, is all that is
			// needed to show the new tip.
			tipBox = new TextBox(tips[tipIndex], 200, 240);
		}
	}

	public static void handleBrowserKey(int key) {
		switch (key) {
		case 3:
		case 52:
			// Adding length - 1 steps back without going negative: with five tips, 0 goes to 4.
			tipIndex = (tipIndex + tips.length - 1) % tips.length;
			break;
		case 4:
		case 54:
			tipIndex = (tipIndex + 1) % tips.length;
			break;
		case 7:
			MainCanvas.setState(113);
			break;
		}
		tipBox = null;
	}

	public final void updateSlots() {
		// Labels are read from the record store only after a save has cleared the cache, not on
		// every frame.
		if (SaveData.cache == null) {
			SaveData.cache = SaveData.readLabels();
		}
		slotMenu.items = SaveData.cache;
	}

	public final void handleSlotKey(int key) {
		slotMenu.handleKey(key);
	}

	public final void handleListKey(int key) {
		tipMenu.handleKey(key);
	}

	/** A panel over the screen with a title line. */
	private void paintPage(Graphics g, String title) {
		g.setClip(0, 0, 240, 320);
		FramePainter.getInstance().drawPanel(g, 0, 0, 240, 320);
		g.setFont(TextBox.font);
		g.setColor(0xFFFFFF);
		g.drawString(title, 120, 30, Graphics.TOP | Graphics.HCENTER);
	}

	public final void paintMenu(Graphics g) {
		if (page == 0 || page == -1) {
			paintPage(g, "主菜单");
			titleMenu.paint(g, 80, 120);
			g.drawString(tips[tipIndex], 10, 280, Util.textAnchor);
		} else {
			g.setClip(0, 0, 240, 320);
			if (World.map != null) {
				World.map.paintBackground(g);
			}
			FramePainter.getInstance().drawPanel(g, 40, 130, 160, 60);
			g.setColor(0xFFFFFF);
			// Pages 5 and 11 have their own text. Any other end page, such as 100, shows the third
			// text.
			g.drawString(page == 5 ? "游戏结束" : page == 11 ? "恭喜过关" : "未完待续", 120, 150, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final void paintPause(Graphics g) {
		paintPage(g, "游戏暂停");
	}

	/**
	 * n indexes tips, so it must be below tips.length.
	 */
	public final void paintTransition(Graphics g, int n) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(loadingImage, 0, 0, Util.textAnchor);
		g.setColor(0xFFFFFF);
		g.drawString(tips[n], 10, 280, Util.textAnchor);
	}

	public final void paintSettings(Graphics g) {
		paintPage(g, "游戏设置");
		g.drawString(muted ? "音乐: 关" : "音乐: 开", 120, 140, Graphics.TOP | Graphics.HCENTER);
		PhonixMidlet.canvas.paintButtons(g, "切换", "返回", 0);
	}

	public final void paintSubMenu(Graphics g) {
		paintPage(g, "菜单");
		subMenu.paint(g, 70, 100);
	}

	public final void paintBrowser(Graphics g) {
		paintPage(g, "游戏提示");
		if (tipBox != null) {
			tipBox.paint(g, 20, 70);
		}
	}

	public final void paintSlots(Graphics g) {
		paintPage(g, SaveData.pending ? "读取进度" : "保存进度");
		if (slotMenu.items != null) {
			slotMenu.paint(g, 70, 100);
		}
	}

	public final void paintList(Graphics g) {
		paintPage(g, "游戏提示");
		tipMenu.paint(g, 20, 70);
	}
}
