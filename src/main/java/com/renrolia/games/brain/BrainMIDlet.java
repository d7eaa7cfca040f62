/*
 * MIDlet entry point: the constructor builds the BrainCanvas and starts its thread, startApp shows
 * it, destroyApp stops it, and quit runs destroyApp before notifying the platform.
 */
package com.renrolia.games.brain;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BrainCanvas;

public class BrainMIDlet extends javax.microedition.midlet.MIDlet {
	private BrainCanvas game;

	public BrainMIDlet() {
		try {
			game = new BrainCanvas(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		game.startThread();
		game.thread.start();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(game);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// The null check means repeated destroyApp calls stop the game only once.
		if (game != null) {
			game.stop();
			game = null;
		}
	}

	public final void quit() {
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
		notifyDestroyed();
	}
}
