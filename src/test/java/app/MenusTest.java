/*
 * Drives the running game like a player and checks the menus: confirmation questions when a saved
 * game exists, which levels the random level may pick, settings changes and where they are stored
 * and used, resetting the high scores, and the credits and help screens. Keys go through Phone and
 * each step waits for a screen by name, while private fields of the screens are read (and once
 * set) by reflection through field. Every test first reaches the main menu through mainMenu, and
 * choose, selectSetting and question work on whatever screen Phone reports as current.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.Control;
import unnamed.ControlGroup;
import unnamed.GameScreen;
import unnamed.Units;

/** The menus: questions over a saved game, random level, settings, credits and help (issue 13, jobs 8 to 11). */
public class MenusTest {
	/** A field of an object (declared in its class or a superclass), or a static one of a class. */
	static Object field(Object owner, String name) throws Exception {
		// A Class owner means a static field, read with a null instance; any other owner starts
		// the search at its own class.
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner instanceof Class ? null : owner);
			} catch (NoSuchFieldException e) {
				// Climbs one superclass per miss; a name no class declares ends in a
				// NullPointerException once the walk passes Object.
				c = c.getSuperclass();
			}
		}
	}

	static ScreenManager manager() {
		return (ScreenManager) Display.getDisplay(BreakQuestMIDlet.midlet).getCurrent();
	}

	/** Brings the game to the main menu (picking English and no sound the first time). */
	static void mainMenu() throws Exception {
		Phone.start();
		if ("Language".equals(Phone.screenName())) {
			Phone.press(Phone.FIRE);
			Phone.waitFor("Confirmation");
			Phone.press(Phone.SOFT_RIGHT);
		} else if ("LoadingLevel".equals(Phone.screenName())) {
			Phone.waitFor("Game");
		}
		if (!"MainMenu".equals(Phone.screenName())) {
			manager().show("MainMenu");
		}
		Phone.waitFor("MainMenu");
	}

	/** Selects a main menu item (the name of its field in MainMenu) with the left soft key. */
	static void choose(String item) throws Exception {
		// The field named by item holds that entry's index, so the selection is set directly
		// instead of stepping to it with keys.
		MainMenu.menu.selectedIndex = ((Integer) field(Phone.screen(), item)).intValue();
		Phone.press(Phone.SOFT_LEFT);
	}

	/** Selects item k of the settings screen (without pressing anything). */
	static void selectSetting(int k) throws Exception {
		// items maps setting number k to the index of its control in the grid.
		Object screen = Phone.screen();
		((ControlGroup) field(screen, "grid")).selectedIndex = ((int[]) field(screen, "items"))[k];
	}

	/** The text of the question ConfirmationScreen shows. */
	static StringBuffer question() throws Exception {
		Object screen = Phone.screen();
		ControlGroup grid = (ControlGroup) field(screen, "grid");
		return grid.controls[((Integer) field(screen, "questionBox")).intValue()].text;
	}

	/** Starts a random level and leaves it with the soft key, which saves it. */
	static void saveGame() throws Exception {
		// Deleting first makes the count check below prove that leaving the game wrote exactly one
		// record.
		BaseScreen.delete("SavedGame");
		choose("randomLevelItem");
		Phone.waitFor("Game");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("MainMenu");
		assertEquals(1, BaseScreen.size("SavedGame"));
	}

	@Test
	public void newGameOrRandomLevelOverSavedGameAsksFirst() throws Exception {
		mainMenu();
		saveGame();
		// Each item pairs with the screen that follows once its question is confirmed: new game
		// goes on to level choice, random level straight into a game.
		String[] items = { "newGameItem", "randomLevelItem" };
		String[] next = { "ChooseLevel", "Game" };
		for (int i = 0; i < 2; i++) {
			choose(items[i]);
			Phone.waitFor("Confirmation");
			// assertSame: the question is the very StringBuffer of option label 2 + i in the
			// current language, e.g. label 3 for random level.
			assertSame(Fixed.optionLabels[GameSettings.language][2 + i], question());
			// SOFT_RIGHT declines and goes back to the menu; SOFT_LEFT below accepts.
			Phone.press(Phone.SOFT_RIGHT);
			Phone.waitFor("MainMenu");
			choose(items[i]);
			Phone.waitFor("Confirmation");
			Phone.press(Phone.SOFT_LEFT);
			Phone.waitFor(next[i]);
			mainMenu();
		}
	}

	@Test
	public void randomLevelIsUnlocked() throws Exception {
		mainMenu();
		BaseScreen.delete("SavedGame");
		// With level 1 unlocked, the random pick must be level 1 or 2, which is checked three
		// times.
		Difficulty.settings.setUnlockedLevel((byte) 1);
		for (int i = 0; i < 3; i++) {
			choose("randomLevelItem");
			Phone.waitFor("Game");
			// The chosen level is read from the LoadingLevel screen kept in the manager's screens
			// table.
			short level = ((Short) field(((Hashtable) field(manager(), "screens")).get("LoadingLevel"), "level")).shortValue();
			assertTrue("level " + level, level == 1 || level == 2);
			assertEquals(level, GameScreen.levelNumber);
			mainMenu();
		}
	}

	@Test
	public void settingsAreAppliedAndKept() throws Exception {
		mainMenu();
		BaseScreen.delete("SavedGame");
		choose("settingsItem");
		Phone.waitFor("Settings");
		selectSetting(0);
		GameSettings settings = Difficulty.settings;
		int difficulty = settings.getDifficulty(), mirrored = settings.getMirrored(), volume = settings.getMusicVolumePercent();
		// SOFT_LEFT changes the selected setting and DOWN moves to the next one, so difficulty,
		// mirrored view and music volume each change once.
		Phone.keys(new int[] { Phone.SOFT_LEFT, Phone.DOWN, Phone.SOFT_LEFT, Phone.DOWN, Phone.SOFT_LEFT });
		// Difficulty cycles through three values and volume goes up in steps of 20 up to 100; for
		// example difficulty 2 becomes 0, and volume 100 becomes 0.
		assertEquals((difficulty + 1) % 3, settings.getDifficulty());
		assertEquals(1 - mirrored, settings.getMirrored());
		assertEquals((volume + 20) % 120, settings.getMusicVolumePercent());
		// The first record of the settings store already matches the live settings byte for byte,
		// so each change is saved as soon as it is made.
		GameSettings stored = (GameSettings) BaseScreen.readList("settings", GameSettings.class).elementAt(0);
		assertArrayEquals(settings.toBytes(), stored.toBytes());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("MainMenu");
		choose("randomLevelItem");
		Phone.waitFor("Game");
		assertEquals(settings.getMirrored() == 1, GameScreen.mirrored);
		// pullDrainRate is (8 + difficulty) in 8.8, e.g. difficulty 2 gives 10 << Units.shift.
		assertEquals((8 + settings.getDifficulty()) << Units.shift, ((Integer) field(Phone.screen(), "pullDrainRate")).intValue());
		mainMenu();
	}

	@Test
	public void resetHighScores() throws Exception {
		mainMenu();
		// A score of 99999 would stay at the top unless the reset really replaces the table.
		BaseScreen.addRecord("highscores_1", new a(-1, "best", 99999));
		choose("settingsItem");
		Phone.waitFor("Settings");
		selectSetting(3);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("Confirmation");
		assertSame(Fixed.optionLabels[GameSettings.language][0], question());
		// SOFT_LEFT confirms the question and goes back to the settings screen.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("Settings");
		Vector scores = BaseScreen.readList("highscores_1", a.class);
		assertEquals(15, scores.size());
		for (int i = 0; i < 15; i++) {
			assertEquals("anonym", ((a) scores.elementAt(i)).name);
		}
		mainMenu();
	}

	@Test
	public void creditsAndHelpScrollAndGoBack() throws Exception {
		mainMenu();
		choose("creditsItem");
		Phone.waitFor("Credits");
		// The credits scroll by lowering scrollOffset, so after 300 ms it must be smaller.
		int offset = ((Integer) field(Phone.screen(), "scrollOffset")).intValue();
		Thread.sleep(300);
		assertTrue(((Integer) field(Phone.screen(), "scrollOffset")).intValue() < offset);
		// the frame that shows the back button highlighted (the soft key) draws the credits' first lines as any other
		CreditsScreen credits = (CreditsScreen) Phone.screen();
		Control back = ((ControlGroup) field(credits, "grid")).controls[((Integer) field(credits, "backButton")).intValue()];
		Image image = Image.createImage(208, 208);
		// Only the top 190 rows of the 208 x 208 image are compared, which leaves out the bottom
		// strip.
		int[] plain = new int[208 * 190], highlighted = new int[208 * 190];
		// The lock is held while fields are set and the screen is painted by hand, so both paints
		// start from the same screen state.
		synchronized (manager()) {
			Phone.setField(credits, CreditsScreen.class, "scrollOffset", new Integer(0));
			credits.paint(image.getGraphics());
			image.getRGB(plain, 0, 208, 0, 0, 208, 190);
			// State 1 draws the back button selected; it is set back to 0 so later frames are
			// unchanged.
			back.state = 1;
			credits.paint(image.getGraphics());
			image.getRGB(highlighted, 0, 208, 0, 0, 208, 190);
			back.state = 0;
		}
		assertArrayEquals(plain, highlighted);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("MainMenu");
		choose("helpItem");
		Phone.waitFor("Help");
		Object help = Phone.screen();
		ControlGroup menu = (ControlGroup) field(help, "menu");
		// Frames pass before the first key, since keys pressed as a screen shows may be ignored.
		Thread.sleep(300);
		Phone.press(Phone.RIGHT);
		assertEquals(1, ((Integer) field(help, "page")).intValue());
		// Page 1's title is the same StringBuffer as Config.pageTitles for page 1 in the current
		// language.
		assertSame(Config.pageTitles[GameSettings.language][1], menu.controls[((Integer) field(help, "infoItem")).intValue()].text);
		Phone.press(Phone.DOWN);
		// DOWN scrolls the description box, moving its scrollOffset above 0.
		assertTrue(menu.controls[((Integer) field(help, "descriptionItem")).intValue()].scrollOffset > 0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("MainMenu");
	}
}
