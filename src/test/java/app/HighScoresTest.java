package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.Ball2;
import unnamed.Block;
import unnamed.Board;
import unnamed.GameScreen;
import unnamed.Units;
import unnamed.Vec2;

/** High scores: game over and the last level lead to the name entry, the table and its rules. */
public class HighScoresTest {
	private static Object field(Object o, Class c, String name) throws Exception {
		// Only the given class is searched, not its superclasses; o is null for static fields.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static ScreenManager manager() {
		return (ScreenManager) Display.getDisplay(BreakQuestMIDlet.midlet).getCurrent();
	}

	/** Brings the game to the main menu with the 15 default scores. */
	private static void menu() throws Exception {
		Phone.start();
		if ("Language".equals(Phone.screenName())) {
			Phone.press(Phone.FIRE);
			Phone.waitFor("Confirmation");
			Phone.press(Phone.SOFT_RIGHT);
		} else {
			manager().show("MainMenu");
		}
		Phone.waitFor("MainMenu");
		// The store is deleted before the reset, so the table starts from the defaults.
		BaseScreen.delete("highscores_1");
		HighscoreManager.reset();
	}

	private static Vector table() throws Exception {
		Vector v = BaseScreen.readList("highscores_1", a.class);
		// Sorted, so index 0 is the best score.
		HighscoreManager.sort(v);
		return v;
	}

	/** Starts a level (type 0 in order, 1 random) and waits for its first physics step. */
	private static Board play(int type, int level) throws Exception {
		manager().show("LoadingLevel", new Object[] { new Byte((byte) type), new Short((short) level), Boolean.TRUE, null });
		Phone.waitFor("Game");
		// The board field is read only once the game runs.
		while (!GameScreen.running) {
			Thread.sleep(20);
		}
		return (Board) field(null, GameScreen.class, "board");
	}

	private static Vector list(Board b, int i) throws Exception {
		// List 0 holds the balls and list 2 the blocks.
		return ((Vector[]) field(b, Board.class, "objectLists"))[i];
	}

	/** Plays level 1 with one ball left and score points, and lets the balls fall out of the board. */
	private static void loseLastBall(int score) throws Exception {
		menu();
		Board b = play(0, 1);
		synchronized (manager()) {
			GameScreen.currentBallCount = 1;
			GameScreen.currentScore = score;
			Vector balls = list(b, 0);
			for (int i = 0; i < balls.size(); i++) {
				Ball2 ball = (Ball2) balls.elementAt(i);
				// A ball still on the bat is released so that it can fall.
				if (ball.attachedBat != null) {
					ball.releaseFromBat();
				}
				// One unit above the bottom and moving down one unit, so it leaves the board.
				ball.position.y = Board.boardHeight - Units.one;
				ball.velocity.set(Units.zero, Units.one);
			}
		}
	}

	@Test
	public void gameOverEntersTheNameIntoTheTable() throws Exception {
		loseLastBall(7777);
		Phone.waitFor("AddHighscore");
		// keys held when a screen shows are ignored until released: let a frame pass first
		Thread.sleep(100);
		// letter 1: space, a, b; letter 2: space, z (back over the end)
		Phone.keys(new int[] { Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.FIRE });
		Phone.waitFor("HighScores");
		Vector v = table();
		assertEquals(15, v.size());
		// 7777 ranks ninth of 15; the name is padded to seven characters.
		assertEquals("bz     ", ((a) v.elementAt(8)).name);
		assertEquals(7777, ((a) v.elementAt(8)).score);
		assertEquals(2000, ((a) v.lastElement()).score);
		String row = ((StringBuffer[]) field(Phone.screen(), HighScoreTableScreen.class, "rows"))[8].toString();
		assertTrue(row, row.startsWith("bz") && row.endsWith(" 7777"));
	}

	@Test
	public void blankNameIsAnonymAndALowScoreGoesToTheMenu() throws Exception {
		loseLastBall(1000);
		// 1000 is below the whole table, so no name entry is offered.
		Phone.waitFor("MainMenu");
		assertEquals(15, table().size());
		// the name entry starts from the last name saved; clearing its one letter leaves it blank
		Difficulty.settings.setLastName(new byte[] { 17, 0, 0, 0, 0, 0, 0 });
		loseLastBall(20000);
		Phone.waitFor("AddHighscore");
		// Clears the one letter and confirms; a blank name is stored as anonym.
		Phone.keys(new int[] { Phone.SOFT_RIGHT, Phone.FIRE });
		Phone.waitFor("HighScores");
		a best = (a) table().elementAt(0);
		assertEquals("anonym", best.name);
		assertEquals(20000, best.score);
	}

	/** Clears the level but one block, puts score points, then lets a ball clear the last block. */
	private static void clearLevel(int type, int level, int score) throws Exception {
		menu();
		Board b = play(type, level);
		synchronized (manager()) {
			Vector blocks = list(b, 2);
			Block last = (Block) blocks.elementAt(0);
			for (int i = 1; i < blocks.size(); i++) {
				((Block) blocks.elementAt(i)).destroy();
			}
			assertEquals(1, b.blockTotal);
			GameScreen.currentScore = score;
			// Health 1, so the ball's single hit clears it.
			last.health = 1;
			Ball2 ball = (Ball2) list(b, 0).elementAt(0);
			ball.releaseFromBat();
			Vec2 at = (Vec2) field(last, Block.class, "position");
			// 15 units below the block, moving up at one unit.
			ball.position.set(at.x, at.y + (15 << Units.shift));
			ball.velocity.set(Units.zero, -Units.one);
		}
	}

	@Test
	public void theLastLevelAndTheRandomSeriesEndInCongratulations() throws Exception {
		clearLevel(0, 30, 50000);
		Phone.waitFor("Congratulations");
		assertTrue(Difficulty.settings.isCompleted());
		Phone.press(Phone.FIRE);
		Phone.waitFor("AddHighscore");
		// a random series of one level (none unlocked yet), with a score below the table
		Difficulty.settings.setUnlockedLevel((byte) 0);
		// A score of 0 ranks nowhere, so Congratulations leads to the menu.
		clearLevel(1, 1, 0);
		Phone.waitFor("Congratulations");
		Phone.press(Phone.FIRE);
		Phone.waitFor("MainMenu");
		// level 30 once more: already completed, so straight to the name entry
		clearLevel(0, 30, 50000);
		Phone.waitFor("AddHighscore");
	}

	@Test
	public void theTableRules() throws Exception {
		menu();
		Vector v = new Vector();
		// Two 9s: n1 stays before n3, so ties keep their order.
		int[] scores = { 3, 9, 1, 9, 5 };
		for (int i = 0; i < scores.length; i++) {
			v.addElement(new a(-1, "n" + i, scores[i]));
		}
		HighscoreManager.setScores(v);
		// The Vector itself is kept and sorted in place.
		assertSame(v, HighscoreManager.scores);
		String order = "";
		for (int i = 0; i < v.size(); i++) {
			order += ((a) v.elementAt(i)).name;
		}
		assertEquals("n1n3n4n0n2", order);
		// a record comes back with its id, and the id deletes it
		BaseScreen.addRecord("highscores_1", new a(-1, "zed", 123456));
		a back = (a) table().elementAt(0);
		assertEquals("zed", back.name);
		assertEquals(123456, back.score);
		RecordStore store = RecordStore.openRecordStore("highscores_1", false);
		store.deleteRecord(back.recordId);
		store.closeRecordStore();
		// With that record gone, the best is again the default 15000.
		assertEquals(15000, ((a) table().elementAt(0)).score);
	}

	@Test
	public void theMainMenuShowsTheTable() throws Exception {
		menu();
		BaseScreen.addRecord("highscores_1", new a(-1, "top", 99999));
		Thread.sleep(100);
		int item = ((Integer) field(Phone.screen(), MainMenu.class, "highScoresItem")).intValue();
		// At most 20 presses, so a missing item cannot loop forever.
		for (int i = 0; i < 20 && MainMenu.menu.selectedIndex != item; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitFor("HighScores");
		StringBuffer[] rows = (StringBuffer[]) field(Phone.screen(), HighScoreTableScreen.class, "rows");
		// Rows are 15 characters, name left and score right: 3 + 7 spaces + 5.
		assertEquals("top       99999", rows[0].toString());
		assertEquals("anonym    15000", rows[1].toString());
		assertEquals("anonym     2000", rows[14].toString());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("MainMenu");
	}
}
