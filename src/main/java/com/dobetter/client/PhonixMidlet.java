/*
 * Entry point: startApp records the running MIDlet and shows one shared canvas. The canvas is
 * built only on the first start, so a resume keeps it. quitApp reads the stored instance, so
 * startApp must have run first.
 */
package com.dobetter.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public final class PhonixMidlet extends MIDlet {

	public static MainCanvas canvas;
	private static PhonixMidlet instance;

	protected final void startApp() {
		instance = this;
		if (canvas == null) {
			canvas = new MainCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}

	public static void quitApp() {
		instance.notifyDestroyed();
	}
}
