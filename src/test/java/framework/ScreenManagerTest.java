/*
 * Registers two Probe screens on the live ScreenManager and checks the order of prepare and
 * release calls when switching between them, then checks that clearKeys drops a key already held,
 * so the screen sees it only once it is pressed again. The call log is static and never cleared,
 * so the expected string holds only while this is the only test creating Probes in the JVM.
 */
package framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

import app.BreakQuestMIDlet;
import app.Phone;

/** ScreenManager: switching screens and forgetting the keys held so far. */
public class ScreenManagerTest {
	/** Notes the calls the manager makes and the keys it hands over. */
	static final class Probe extends BaseScreen {
		static final StringBuffer calls = new StringBuffer();
		private final String name;
		/**
		 * Keys are ORed in frame after frame, so a key seen in any frame stays set until the test
		 * resets it.
		 */
		int keys;

		Probe(String name, ScreenManager manager) {
			// Constructing a Probe is enough for show to find it by name; the test keeps no
			// reference to A.
			super(name, manager);
			this.name = name;
		}

		public boolean prepareScreen(Object param) {
			calls.append(name).append(" prepare ").append(param).append(';');
			return true;
		}

		public void release() {
			calls.append(name).append(" release;");
		}

		public void handleInput() {
			keys |= screenManager.getKeyStates();
		}

		public void paint(Graphics g) {
		}
	}

	@Test
	public void switchesScreensAndClearsHeldKeys() throws Exception {
		Phone.start();
		ScreenManager manager = (ScreenManager) Display.getDisplay(BreakQuestMIDlet.midlet).getCurrent();
		new Probe("A", manager);
		Probe b = new Probe("B", manager);
		manager.show("A", "x");
		// Each 100 ms pause lets frames run, so the switch has been carried out before the next
		// step.
		Thread.sleep(100);
		manager.show("B");
		Thread.sleep(100);
		// A gets the parameter "x", is released when B shows, and B gets null because show(name)
		// passes no parameter.
		assertEquals("A prepare x;A release;B prepare null;", Probe.calls.toString());
		assertSame(b, Phone.screen());

		Phone.hold(Phone.FIRE);
		assertEquals(GameCanvas.FIRE_PRESSED, b.keys);
		// Clearing and resetting under the lock keeps a frame from adding FIRE back in between.
		synchronized (manager) {
			ScreenManager.clearKeys();
			b.keys = 0;
		}
		Thread.sleep(100);
		// FIRE is still physically held, yet after clearKeys the screen no longer sees it.
		assertEquals("held before clearKeys", 0, b.keys);
		Phone.release(Phone.FIRE);
		Phone.hold(Phone.FIRE);
		assertEquals("pressed again", GameCanvas.FIRE_PRESSED, b.keys);
		Phone.release(Phone.FIRE);
	}
}
