package framework;

import java.util.Hashtable;

import javax.microedition.lcdui.game.GameCanvas;

/** The full-screen canvas that runs the current screen in its own thread, about 30 ms a frame. */
public final class ScreenManager extends GameCanvas implements Runnable {
	/** Game-action bits held this frame (also what getKeyStates returns). */
	public static int keyStates;
	/** Bits held when clearKeys was called; ignored until released. */
	private static int clearedKeys;
	/** The screens by name, filled by the BaseScreen constructor. */
	final Hashtable screens = new Hashtable();
	private BaseScreen current;
	/** The screen asked for by show and its param, shown when the current frame is done. */
	private BaseScreen next;
	private Object nextParam;

	/** Creates the canvas and starts its loop; nothing runs until the first show. */
	public ScreenManager() {
		super(false);
		setFullScreenMode(true);
		new Thread(this).start();
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			synchronized (this) {
				int keys = super.getKeyStates();
				clearedKeys &= keys;
				keyStates = keys & ~clearedKeys;
				if (next != null) {
					// switch between frames: a screen that asks for another ends its frame first (GameScreen steps its board on)
					BaseScreen shown = next;
					next = null;
					if (current != null) {
						current.release();
					}
					shown.prepareScreen(nextParam);
					current = shown;
				}
				if (current != null) {
					current.handleInput();
					current.onTick((int) (now - last));
					current.paint(getGraphics());
				}
			}
			flushGraphics();
			last = now;
			long rest = 30 - (System.currentTimeMillis() - now);
			if (rest > 0) {
				try {
					Thread.sleep(rest);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public final void show(String name) {
		show(name, null);
	}

	/** Leaves the current screen and shows the named one, prepared with param, at the next frame. */
	public final synchronized void show(String name, Object param) {
		next = (BaseScreen) screens.get(name);
		nextParam = param;
	}

	/** Forgets the keys held so far: they count again once released and pressed anew. */
	public static void clearKeys() {
		clearedKeys |= keyStates;
		keyStates = 0;
	}

	public final int getKeyStates() {
		return keyStates;
	}

	protected final synchronized void keyPressed(int keyCode) {
		if (current != null) {
			current.onKeyPressed(keyCode);
		}
	}

	protected final synchronized void keyReleased(int keyCode) {
		if (current != null) {
			current.onKeyUp(keyCode);
		}
	}

	protected final synchronized void hideNotify() {
		if (current != null) {
			current.setPaused(true);
		}
	}

	protected final synchronized void showNotify() {
		if (current != null) {
			current.setPaused(false);
		}
	}
}
