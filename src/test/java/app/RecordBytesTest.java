/*
 * Checks that the byte forms of GameSettings and GameRecord keep what the game reads back, field
 * by field and then as whole byte arrays. The settings test never saves explicitly, so the record
 * that readList returns must have been written by the setters. The saved-game test starts level 1,
 * changes the board between frames under the ScreenManager lock, serialises it with GameRecord,
 * restores the bytes into a board newly loaded from the level's pool and compares the two.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.Ball2;
import unnamed.Block;
import unnamed.Board;
import unnamed.GameScreen;
import unnamed.ResourceManager;
import unnamed.ResourcesRequester;
import unnamed.Units;

/** The bytes of the settings and of the saved game keep what the game reads back. */
public class RecordBytesTest {
	/**
	 * Same lookup as Phone.field, with the class first; a null object reads a static field.
	 */
	private static Object field(Class c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void settingsKeepFlagsDifficultyAndProgress() throws Exception {
		Phone.start();
		// All four bytes start at zero, so every value read back below was set by this test.
		GameSettings settings = new GameSettings((byte) 0, (byte) 0, (byte) 0, (byte) 0);
		// the four flags share one byte
		settings.setFlagA((byte) 1);
		settings.setMirrored((byte) 1);
		settings.setDifficulty((byte) 2);
		settings.setFlagD(3);
		// Overwriting two flags after the others were set checks that a write to one flag keeps
		// the other flags' bits.
		settings.setMirrored((byte) 0);
		settings.setDifficulty((byte) 1);
		assertEquals(1, settings.getFlagA());
		assertEquals(0, settings.getMirrored());
		assertEquals(1, settings.getDifficulty());
		assertEquals(3, settings.getFlagD());
		settings.setMirrored((byte) 1);
		settings.setMusicVolume((byte) 4);
		settings.markCompleted(true);
		settings.firstGame = 0;
		settings.setLastName(new byte[] { 16, 17, 18, 19, 20, 21, 22 });
		settings.setLastLevel((byte) 9);
		settings.setUnlockedLevel((byte) 17);

		// read back as the MIDlet reads it at start
		GameSettings read = (GameSettings) BaseScreen.readList("settings", GameSettings.class).elementAt(0);
		assertEquals(1, read.getMirrored());
		assertEquals(1, read.getDifficulty());
		// Volume 4 reads back as 80 percent, 20 percent per step.
		assertEquals(80, read.getMusicVolumePercent());
		assertEquals(17, read.getUnlockedLevel());
		assertEquals(9, read.getLastLevel());
		assertTrue(read.isCompleted());
		assertEquals(0, read.firstGame);
		byte[] progress = new byte[7];
		// copyLastName fills the caller's array, so it is given exactly the seven bytes written.
		read.copyLastName(progress);
		assertArrayEquals(new byte[] { 16, 17, 18, 19, 20, 21, 22 }, progress);
		// Equal byte arrays show that fields not asserted one by one are kept as well.
		assertArrayEquals(settings.toBytes(), read.toBytes());
	}

	@Test
	public void savedGameRestoresLevelScoreBallsAndBoard() throws Exception {
		Phone.start();
		// FIRE chooses a language, which creates the screens, LoadingLevel among them, and leads
		// to Confirmation.
		if ("Language".equals(Phone.screenName())) {
			Phone.press(Phone.FIRE);
			Phone.waitFor("Confirmation");
		}
		ScreenManager manager = (ScreenManager) Display.getDisplay(BreakQuestMIDlet.midlet).getCurrent();
		// The first two parameters come back in the record as levelType 0 and levelNumber 1.
		manager.show("LoadingLevel", new Object[] { new Byte((byte) 0), new Short((short) 1), new Boolean(true), null });
		Phone.waitFor("Game");
		Board board = (Board) field(GameScreen.class, null, "board");
		Vector blocks = ((Vector[]) field(Board.class, board, "objectLists"))[2];
		// All changes are made between two frames, so the frame loop never sees a half-changed
		// board.
		synchronized (manager) {
			((Block) blocks.elementAt(0)).destroy();
			((Block) blocks.elementAt(1)).destroy();
			GameScreen.currentBallCount = 2;
			// The bonus must appear, because the record should carry one; positions are pixels
			// shifted into fixed-point units.
			assertTrue(board.tryRandomBonus(104 << Units.shift, 60 << Units.shift));
			board.fireLaser((byte) 14, 104 << Units.shift, 150 << Units.shift, 0, -Units.one, Units.one, (short) 1, (short) 0, 10000 << Units.shift, null);
			board.fireLaser((byte) 17, 104 << Units.shift, 150 << Units.shift, 0, 0, Units.one, (short) 1, (short) 1, Integer.MIN_VALUE, (Ball2) board.getBalls().elementAt(0));
			// the fire power-up on the ball held on the arc, launched next
			((Ball2) board.getBalls().elementAt(0)).setPowerMode((byte) 1);
		}
		Phone.press(Phone.FIRE);
		// FIRE launches the ball, and 300 ms of frames let the score rise above zero.
		Thread.sleep(300);

		synchronized (manager) {
			int score = GameScreen.currentScore;
			assertTrue(score > 0);
			// Serialises, then parses the bytes back into an empty record, as a reload of the
			// saved game would.
			byte[] saved = new GameRecord(GameScreen.instance, board).toBytes();
			GameRecord record = new GameRecord();
			record.wrap(saved);
			assertEquals(0, record.levelType);
			assertEquals(1, record.levelNumber);

			// into a board fresh from the level's pool (level 1 plays the pool of level 12)
			short gamePool = Board.poolId;
			ResourcesRequester loader = (ResourcesRequester) ((Hashtable) field(ScreenManager.class, manager, "screens")).get("LoadingLevel");
			ResourceManager.getInstance().loadAndWait(loader, "/game/levels/level12.res");
			Board fresh = (Board) ResourceManager.getInstance().getResource("BOARD", Board.poolId);
			assertNotNull(fresh);
			// Zeroed so the asserted values can only come from restore.
			GameScreen.currentScore = 0;
			GameScreen.currentBallCount = 0;
			record.restore(GameScreen.instance, fresh);
			assertEquals(score, GameScreen.currentScore);
			assertEquals(2, GameScreen.currentBallCount);
			assertEquals("the fire ball keeps its doubled speed", ((Ball2) board.getBalls().elementAt(0)).damage, ((Ball2) fresh.getBalls().elementAt(0)).damage);
			assertEquals(blocks.size(), ((Vector[]) field(Board.class, fresh, "objectLists"))[2].size());
			// Saving the restored board gives back the same bytes, closing the round trip.
			assertArrayEquals(saved, new GameRecord(GameScreen.instance, fresh).toBytes());
			ResourceManager.getInstance().removePool(Board.poolId);
			Board.poolId = gamePool;
		}
	}
}
