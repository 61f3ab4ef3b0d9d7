/*
 * Loads all thirty level pools through ResourceManager, with a Requester that hands unknown
 * resources to the game's own LoadingLevel screen, then checks each Board against the header of
 * its board file. boardFile finds the file name in the pool text, on the line after
 * BREAKQUEST_BOARD, and the test reads the header fields directly to compare the block count,
 * laser count and bonus mask with what Board.load set up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import app.BreakQuestMIDlet;
import app.Phone;
import framework.ScreenManager;

/** Board.load of the shipped boards, through the level pools as LevelLoadingState loads them. */
public class BoardTest {
	/** Loads pools for the game's own LevelLoadingState and keeps the first error it is told. */
	static final class Requester implements ResourcesRequester {
		private final ResourcesRequester loader;
		/**
		 * Stays -1 until loading reports progress; each report overwrites it, so after loadAndWait
		 * it names the pool just loaded.
		 */
		short poolId = -1;
		String error;

		Requester(ResourcesRequester loader) {
			this.loader = loader;
		}

		public void onResourcesLoadingProgress(short id, short progress, String message) {
			poolId = id;
			// Negative progress marks an error; only the first message is kept. It is never reset,
			// so an error stays for the levels after it and fails them too.
			if (progress < 0 && error == null) {
				error = message;
			}
		}

		public Object loadUnknownResource(short poolId, String name, String type, String file, String args) {
			// Resource types ResourceManager does not build itself go to the game's loader.
			return loader.loadUnknownResource(poolId, name, type, file, args);
		}
	}

	private static Object field(Class c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The file the level pool names for BOARD. */
	private static String boardFile(String pool) throws Exception {
		InputStream in = BoardTest.class.getResourceAsStream(pool);
		StringBuffer text = new StringBuffer();
		// Each byte becomes one char, so only single-byte text reads correctly; lines split on
		// either line ending.
		for (int c; (c = in.read()) != -1;) {
			text.append((char) c);
		}
		in.close();
		String[] lines = text.toString().split("\r?\n");
		// The loop stops one line early so the line after a match always exists.
		for (int i = 0; i < lines.length - 1; i++) {
			if (lines[i].equals("BREAKQUEST_BOARD")) {
				return lines[i + 1];
			}
		}
		throw new AssertionError(pool + " has no BREAKQUEST_BOARD");
	}

	@Test
	public void everyLevelPoolLoadsItsBoard() throws Exception {
		// the screens, "LoadingLevel" among them, are made once a language is chosen
		Phone.start();
		Phone.press(Phone.FIRE);
		Phone.waitFor("Confirmation");
		Hashtable screens = (Hashtable) field(ScreenManager.class, Display.getDisplay(BreakQuestMIDlet.midlet).getCurrent(), "screens");
		Requester requester = new Requester((ResourcesRequester) screens.get("LoadingLevel"));
		for (int level = 1; level <= 30; level++) {
			String pool = "/game/levels/level" + level + ".res";
			ResourceManager.getInstance().loadAndWait(requester, pool);
			assertNull(pool, requester.error);
			Board board = (Board) ResourceManager.getInstance().getResource("BOARD", requester.poolId);
			assertNotNull(pool, board);

			// the header of the file: DATA.md 4.1
			String file = boardFile(pool);
			DataInputStream in = new DataInputStream(BoardTest.class.getResourceAsStream(file));
			byte blockTotal = in.readByte();
			in.skipBytes(8);
			// The header's length varies: an int follows the short unless the short is -1, and
			// after the laser count a zero byte means an int follows while any other value starts
			// text ending at '\n'.
			if (in.readShort() != -1) {
				in.readInt();
			}
			byte laserCount = in.readByte();
			if (in.readByte() == 0) {
				in.readInt();
			} else {
				while (in.readByte() != '\n') {
				}
			}
			in.skipBytes(14);
			long bonusMask = in.readLong();
			in.close();

			// Board.load counts the blocks to clear itself; the file must say as many
			assertEquals(pool + " blocks to clear", blockTotal, board.blockTotal);
			assertTrue(pool + " lasers", laserCount > 0);
			// freeLasers holds one entry per laser the file declares.
			assertEquals(pool + " lasers", laserCount, ((Vector) field(Board.class, board, "freeLasers")).size());
			assertTrue(pool + " bonuses", bonusMask != 0);
			assertEquals(pool + " bonuses", bonusMask, ((Long) field(Board.class, board, "bonusMask")).longValue());
			// The board is disposed before the next level's pool loads.
			board.dispose();
		}
	}
}
