package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.MidiPlayer;
import unnamed.Physics;
import unnamed.ResourceManager;
import unnamed.ResourcesRequester;
import unnamed.TextRenderer;
import unnamed.Units;

/**
 * The MIDlet: loads the common and menus resources, the settings and the high scores, then shows the language menu.
 */
public final class BreakQuestMIDlet extends MIDlet implements ResourcesRequester {
	/**
	 * The running MIDlet.
	 */
	public static BreakQuestMIDlet midlet;
	/**
	 * Filled from loadedPoolId after each load; menusResourcesPoolId is the pool every menu lookup
	 * below uses.
	 */
	public static short commonResourcesPoolId;
	public static short menusResourcesPoolId;
	/**
	 * The last resource loading step, set by the loading task.
	 */
	public static String debugString = "";
	/**
	 * The physics step: 20 ms in 8.8 seconds.
	 */
	public static final int fp_FIXED_DT = (20 << Units.shift << Units.shift) / Units.thousand;
	/**
	 * The characters of the font frames 0..41 (frame 0 is blank); the names of high scores use them.
	 */
	public static final char[] languageCharacters = " 0123456789.,!?-abcdefghijklmnopqrstuvwxyz".toCharArray();
	/**
	 * The menu music, resource "MENU_MUSIC" of the menus pool.
	 */
	public static Integer menuMusicId;
	/**
	 * Whether the player wants music.
	 */
	public static boolean musicOn;
	/**
	 * The music to play when the music comes back on; null means the menu music.
	 */
	public static Integer musicToPlay;
	/**
	 * Menu images dropped while a level is loaded (reloadable, `@` in /menus.res).
	 */
	private static final String[] bigMenuImages = { "MAINMENU_LOGO", "LEVELMENU_LEVELS", "DITHER_GRID" };
	/**
	 * Id of the pool last reported by the loading task, and its error message if it failed.
	 */
	private short loadedPoolId;
	/**
	 * Set only for a negative progress and never cleared, so a failure in /common.res is still set
	 * when /menus.res has loaded and is thrown after both.
	 */
	private String loadError;

	/**
	 * The midlet check makes any later call return at once, so the screens and resources are set
	 * up once only.
	 */
	protected final void startApp() {
		if (midlet != null) {
			return;
		}
		midlet = this;
		ScreenManager manager = new ScreenManager();
		Display.getDisplay(this).setCurrent(manager);

		ResourceManager resources = ResourceManager.getInstance();
		resources.loadAndWait(this, "/common.res");
		// Read straight after each load, before the next load overwrites loadedPoolId.
		commonResourcesPoolId = this.loadedPoolId;
		resources.loadAndWait(this, "/menus.res");
		menusResourcesPoolId = this.loadedPoolId;
		// Checked only after both loads. If both fail, the message thrown is the one reported
		// last.
		if (this.loadError != null) {
			throw new RuntimeException(this.loadError);
		}
		menuMusicId = (Integer) resources.getResource("MENU_MUSIC", menusResourcesPoolId);
		TextRenderer.setPoolId(menusResourcesPoolId);
		TextRenderer.setResources(languageCharacters, "áàâäçéèêëíìîïñóòôöúùûüß:'()/¿¡*#+".toCharArray());

		try {
			if (BaseScreen.exists("settings")) {
				// The class name is looked up by string, so renaming or moving GameSettings fails
				// here at run time. Only the first element of the record is used.
				Difficulty.settings = (GameSettings) BaseScreen.readList("settings", Class.forName("app.GameSettings")).elementAt(0);
			} else {
				// First run: the defaults are saved at once, so the next start takes the read
				// branch.
				Difficulty.settings = new GameSettings((byte) 0, (byte) 0, (byte) 0, (byte) 0);
				BaseScreen.saveRecord("settings", Difficulty.settings);
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Impossible!");
		}
		// The presence of highscores_1 alone decides whether the whole table is reset.
		if (!BaseScreen.exists("highscores_1")) {
			HighscoreManager.reset();
		}

		// Both screens are registered before the language menu is shown.
		new LanguageMenu("Language", manager);
		new SplashScreen("SplashScreen", manager);
		manager.show("Language");
	}

	protected final void pauseApp() {
		togglePause(true);
	}

	protected final void destroyApp(boolean unconditional) {
		MidiPlayer.stop();
		notifyDestroyed();
	}

	/**
	 * Called for every loading step. A negative progress marks a failure and carries its message.
	 */
	public final void onResourcesLoadingProgress(short poolId, short progress, String message) {
		this.loadedPoolId = poolId;
		if (progress < 0) {
			this.loadError = message;
		}
	}

	/**
	 * Only SIMPLE_ANIMATION is handled. Any other type throws, which ends the load.
	 */
	public final Object loadUnknownResource(short poolId, String name, String type, String file, String args) {
		if (type.equals("SIMPLE_ANIMATION")) {
			return Physics.createAnimation(poolId, name, file, args, true);
		}
		throw new RuntimeException("Unknown resource type: " + type);
	}

	/**
	 * Tiles the menu background over the 208x208 screen.
	 */
	public static void renderMenuBackground(Graphics g) {
		Image tile = (Image) ResourceManager.getInstance().getResource("MAINMENU_BG_TILE", menusResourcesPoolId);
		// Steps by the tile size, and the last tile in each direction is clipped. For example, a
		// 48-pixel tile is drawn at 0, 48, 96, 144 and 192, and the last one covers 192..239.
		for (int y = 0; y < 208; y += tile.getHeight()) {
			for (int x = 0; x < 208; x += tile.getWidth()) {
				g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Switches the music on or off (key '*').
	 */
	public static void toggleMusic() {
		musicOn = !musicOn;
		if (musicOn) {
			// A null musicToPlay falls back to the menu music.
			Physics.playMusic(musicToPlay != null ? musicToPlay : menuMusicId);
		} else {
			MidiPlayer.stop();
		}
	}

	/**
	 * Stops the music while the application is paused; on resume the menu music comes back (the game resumes its own).
	 */
	public static void togglePause(boolean paused) {
		if (paused) {
			MidiPlayer.stop();
		} else if ((musicToPlay == null) || (musicToPlay == menuMusicId)) {
			Physics.playMusic(menuMusicId);
		}
	}

	/**
	 * Drops the big menu images before a level loads. Fonts, BALLS and the background tile stay.
	 */
	public static void releaseMenusResources() {
		// The screens drop their own uses before the pool entries are removed.
		ConfirmationScreen.releaseGrid();
		CreditsScreen.clearLogoImage();
		LevelSelectMenu.releaseResources();
		ResourceManager resources = ResourceManager.getInstance();
		for (int i = 0; i < bigMenuImages.length; i++) {
			resources.removeResource(menusResourcesPoolId, bigMenuImages[i]);
		}
		// Only a request to reclaim the freed images before the level loads.
		System.gc();
	}

	/**
	 * Reloads the images dropped by releaseMenusResources and rebuilds the menus that use them.
	 */
	public static void reloadMenusResources() {
		// The images come back first, because the menus rebuilt below draw from them.
		ResourceManager resources = ResourceManager.getInstance();
		for (int i = 0; i < bigMenuImages.length; i++) {
			resources.reloadResource(menusResourcesPoolId, bigMenuImages[i]);
		}
		ConfirmationScreen.rebuildMenu();
		MainMenu.rebuild();
		CreditsScreen.reloadLogo();
		LevelSelectMenu.reloadResources();
	}
}
