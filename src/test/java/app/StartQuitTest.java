/*
 * The three tests run in name order because they continue one session: the first sees the language
 * screen, the second picks a language and answers the sound question, the third quits and checks
 * that the MIDlet is destroyed. Labels come from the Fixed tables and are compared with
 * assertSame, so the screens must show those same string objects.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ControlGroup;

/** The start, the language choice and quitting (issue 13, jobs 1, 2, 12), in this order: quitting ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartQuitTest {
	@Test
	public void test1StartShowsLanguages() throws Exception {
		Phone.start();
		assertEquals("Language", Phone.screenName());
		ControlGroup grid = (ControlGroup) MenusTest.field(LanguageMenu.class, "grid");
		for (int i = 0; i < 5; i++) {
			assertSame(Fixed.languageNames[i], grid.controls[i].text);
		}
	}

	@Test
	public void test2LanguageAsksSoundThenMainMenu() throws Exception {
		Phone.start();
		// the first frame after the start makes up for the 200 ms the language menu waits in prepareScreen
		Thread.sleep(300);
		// Three DOWN presses move to the fourth language, index 3, and SOFT_LEFT picks it.
		Phone.keys(new int[] { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT });
		Phone.waitFor("Confirmation");
		assertEquals(3, GameSettings.language);
		assertSame(Fixed.optionLabels[3][1], MenusTest.question());
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("MainMenu");
		// SOFT_LEFT on the sound question turns the music on.
		assertTrue(BreakQuestMIDlet.musicOn);
		int item = ((Integer) MenusTest.field(Phone.screen(), "newGameItem")).intValue();
		assertEquals("neues spiel", MainMenu.menu.controls[item].text.toString());
	}

	@Test
	public void test3QuitAsksThenEnds() throws Exception {
		MenusTest.mainMenu();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("Confirmation");
		assertSame(Fixed.optionLabels[GameSettings.language][4], MenusTest.question());
		// SOFT_RIGHT declines quitting and goes back to the main menu with the MIDlet still
		// running; the next round confirms with SOFT_LEFT.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("MainMenu");
		assertEquals(Boolean.FALSE, MenusTest.field(BreakQuestMIDlet.midlet, "destroyed"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("Confirmation");
		Phone.press(Phone.SOFT_LEFT);
		// Leaves time for the confirmed quit to destroy the MIDlet before the flag is read.
		Thread.sleep(300);
		assertEquals(Boolean.TRUE, MenusTest.field(BreakQuestMIDlet.midlet, "destroyed"));
	}
}
