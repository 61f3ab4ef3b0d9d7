package app;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.GameScreen;

/** Test helper: runs BreakQuest once per JVM on MicroEmulator with no window, as its --headless mode does, and plays it with keys. */
public final class Phone {
	/**
	 * Key codes passed unchanged to the display's keyPressed and keyReleased. STAR and HASH are
	 * the character codes of '*' and '#'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, HASH = 35;

	private static Common emulator;

	/** Starts the MIDlet (once) and waits for its first screen. */
	public static synchronized void start() throws Exception {
		// The emulator and the MIDlet start once per JVM, and later calls return at once. Tests
		// therefore share one running game, and its screens, statics and record stores carry over
		// from test to test.
		if (emulator != null) {
			return;
		}
		// Gives the emulator a display component with no window, together with the J2SE input,
		// device display and fonts.
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources come from the running MIDlet's class, so this works only once a MIDlet
				// is current.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				// Platform requests are always refused.
				return false;
			}
		};
		emulator = new Common(context);
		List args = new ArrayList();
		// The record stores are kept in memory, so each JVM starts with none. The device is 208 by
		// 208.
		String[] a = { "--rms", "memory", "--resizableDevice", "208", "208", "--usesystemclassloader", "app.BreakQuestMIDlet" };
		for (int i = 0; i < a.length; i++) {
			args.add(a[i]);
		}
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		// Returns only once the language screen shows, and fails after 10 s.
		waitFor("Language");
	}

	/** The screen the game shows now. */
	public static BaseScreen screen() throws Exception {
		// The current Displayable is the ScreenManager, and its private "current" field holds the
		// screen it runs.
		Object manager = Display.getDisplay(BreakQuestMIDlet.midlet).getCurrent();
		Field current = ScreenManager.class.getDeclaredField("current");
		current.setAccessible(true);
		return (BaseScreen) current.get(manager);
	}

	/** The name the current screen is registered under. */
	public static String screenName() throws Exception {
		Object manager = Display.getDisplay(BreakQuestMIDlet.midlet).getCurrent();
		Field screens = ScreenManager.class.getDeclaredField("screens");
		screens.setAccessible(true);
		java.util.Hashtable table = (java.util.Hashtable) screens.get(manager);
		BaseScreen shown = screen();
		// Looks the screen up by identity. The result is null when the shown screen is registered
		// under no name.
		for (java.util.Enumeration e = table.keys(); e.hasMoreElements();) {
			Object name = e.nextElement();
			if (table.get(name) == shown) {
				return (String) name;
			}
		}
		return null;
	}

	/** Waits (up to 10 s) until the named screen shows. */
	public static void waitFor(String name) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!name.equals(screenName())) {
			if (System.currentTimeMillis() > end) {
				// Reads the screen again for the message, so the name it reports can differ from
				// the one that was just compared.
				throw new AssertionError("expected screen " + name + " but " + screenName() + " shows");
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key, with a few frames between. */
	public static void press(int key) throws Exception {
		hold(key);
		release(key);
	}

	public static void hold(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(100);
	}

	public static void release(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(100);
	}

	/** Presses the keys one after the other. */
	public static void keys(int[] keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
	}

	/** Starts the given level afresh as the level menu does (after the language and sound questions) and waits until it runs. */
	public static void newGame(int level) throws Exception {
		start();
		// Only the first newGame in a JVM meets the language and sound questions.
		if ("Language".equals(screenName())) {
			press(SOFT_LEFT);
			waitFor("Confirmation");
			press(SOFT_RIGHT);
			waitFor("MainMenu");
		}
		// The board from before loading, so that a board left over from an earlier level is not
		// taken for the new one.
		Object board = field(null, GameScreen.class, "board");
		manager().show("LoadingLevel", new Object[] { new Byte((byte) 0), new Short((short) level), new Boolean(true), null });
		// a level can load between two looks at the screen: wait, between two frames, for the new level's board to run
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Holding the manager's lock means the board, the screen and the running flag are all
			// read between the same two frames.
			synchronized (manager()) {
				Object now = field(null, GameScreen.class, "board");
				if (now != null && now != board && "Game".equals(screenName()) && GameScreen.running) {
					return;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("level " + level + " doesn't start: " + screenName() + " shows");
			}
			Thread.sleep(20);
		}
	}

	/** The canvas that runs the frames; a test holds its lock to change the game between two frames. */
	public static ScreenManager manager() {
		return (ScreenManager) Display.getDisplay(BreakQuestMIDlet.midlet).getCurrent();
	}

	/** Reads a private field (owner null for a static one). */
	public static Object field(Object owner, Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Sets a private field (owner null for a static one). */
	public static void setField(Object owner, Class c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
