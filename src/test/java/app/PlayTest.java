/*
 * Plays BreakQuest through the headless Phone helper as a player would: starting a game from the
 * menus, moving the paddle, breaking blocks, clearing a level, pausing and saving. The helpers
 * read the running Board from GameScreen's static board field and its objectLists by reflection;
 * as the tests use them, list 0 holds the balls and list 2 the blocks. Changes to the live game,
 * such as destroying blocks or turning the ball, are made while holding the ScreenManager's lock
 * so they land between two frames. All tests share one emulator per JVM, so each starts from
 * whatever screen an earlier test left and navigates from there.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import framework.BaseScreen;
import unnamed.Ball2;
import unnamed.Block;
import unnamed.Board;
import unnamed.GameScreen;

/** The jobs of a player: a new game, playing, the end of a level, pausing and saving. */
public class PlayTest {
	/**
	 * Re-read after every level load, because loading a level replaces the board this static field
	 * holds.
	 */
	private static Board board() throws Exception {
		return (Board) Phone.field(null, GameScreen.class, "board");
	}

	/**
	 * The field holds the board's own Vectors, so the returned list follows blocks destroyed or
	 * balls added later.
	 */
	private static Vector list(Board board, int kind) throws Exception {
		return ((Vector[]) Phone.field(board, Board.class, "objectLists"))[kind];
	}

	/** Blocks still standing. */
	private static int standing(Board board) throws Exception {
		// Destroyed blocks are only counted out by their health, so a count of standing blocks
		// needs the check below rather than the list size.
		Vector blocks = list(board, 2);
		int n = 0;
		for (int i = 0; i < blocks.size(); i++) {
			if (((Block) blocks.elementAt(i)).health > 0) {
				n++;
			}
		}
		return n;
	}

	/** The centre of a block's shape. */
	private static int[] centre(Block block) {
		// Midpoint of the bounding box, halved by a shift: min.x 10 and max.x 31 give 20, since
		// the shift rounds down.
		return new int[] { (block.collisionShape.min.x + block.collisionShape.max.x) >> 1, (block.collisionShape.min.y + block.collisionShape.max.y) >> 1 };
	}

	/** Of the standing blocks, the one nearest to the ball. */
	private static Block nearest(Board board, Ball2 ball) throws Exception {
		Vector blocks = list(board, 2);
		Block best = null;
		// Squared distances are kept in long, so fixed-point coordinates across the board cannot
		// overflow the sum.
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < blocks.size(); i++) {
			Block block = (Block) blocks.elementAt(i);
			long dx = centre(block)[0] - ball.position.x, dy = centre(block)[1] - ball.position.y;
			// Only standing blocks compete; the strict comparison keeps the earlier block on a
			// tie, and the result is null when none stand.
			if (block.health > 0 && dx * dx + dy * dy < bestDistance) {
				best = block;
				bestDistance = dx * dx + dy * dy;
			}
		}
		return best;
	}

	/** Turns the ball's velocity towards the block, keeping its speed. */
	private static void aim(Ball2 ball, Block block) {
		double dx = centre(block)[0] - ball.position.x, dy = centre(block)[1] - ball.position.y;
		// Speed is the velocity's length: velocity (3,4) gives 5; a block straight above at dx 0,
		// dy -10 then gives velocity (0,-5). The int casts truncate, so the new speed can be
		// slightly lower.
		double speed = Math.sqrt((double) ball.velocity.x * ball.velocity.x + (double) ball.velocity.y * ball.velocity.y);
		double length = Math.sqrt(dx * dx + dy * dy);
		ball.velocity.set((int) (dx * speed / length), (int) (dy * speed / length));
	}

	/** Records the screens shown from its start until the named one shows again after another (up to 10 s). */
	private static final class Screens extends Thread {
		private final String name;
		private final StringBuffer seen = new StringBuffer();

		Screens(String name) {
			this.name = name;
			start();
		}

		public void run() {
			String last = null;
			int count = 0;
			long end = System.currentTimeMillis() + 10000;
			try {
				// The stop needs a count above one, so when the named screen is already showing at
				// the start it waits until that screen returns after another.
				while (!(count > 1 && name.equals(last)) && System.currentTimeMillis() < end) {
					String now = Phone.screenName();
					// Only changes are noted, so a screen seen on many polls counts once; a null
					// name, for a screen not registered under a name, is skipped.
					if (now != null && !now.equals(last)) {
						seen.append(now).append(' ');
						last = now;
						count++;
					}
					Thread.sleep(2);
				}
			} catch (Exception e) {
				// The exception text goes into the record so the assertion on seen() reports it.
				seen.append(e);
			}
		}

		String seen() throws InterruptedException {
			// The join waits until the named screen returns or the 10 s run out, and makes the
			// buffer written on the polling thread visible here.
			join();
			return seen.toString().trim();
		}
	}

	/** Fires the ball held on the paddle; returns it. */
	private static Ball2 launch(Board board) throws Exception {
		// The held ball is fetched before FIRE, because launching detaches it from the paddle.
		Ball2 ball = board.paddle.heldPiece;
		assertNotNull("a ball is held on the paddle", ball);
		Phone.press(Phone.FIRE);
		assertTrue("FIRE launches the ball", ball.attachedBat == null);
		return ball;
	}

	@Test
	public void newGameFromTheMainMenuLoadsLevelOneAndRuns() throws Exception {
		Phone.start();
		// The start depends on where earlier tests left the emulator: a fresh start shows
		// Language, and a running game is left with SOFT_RIGHT.
		if ("Language".equals(Phone.screenName())) {
			Phone.press(Phone.SOFT_LEFT);
			Phone.waitFor("Confirmation");
			Phone.press(Phone.SOFT_LEFT);
		} else if ("Game".equals(Phone.screenName())) {
			Phone.press(Phone.SOFT_RIGHT);
		}
		Phone.waitFor("MainMenu");
		// A single saved game makes "continue" the first menu item, so "new game" is one step down
		// and asks before overwriting it.
		if (BaseScreen.exists("SavedGame") && BaseScreen.size("SavedGame") == 1) {
			// "continue" is selected: down to "new game", then confirm starting over the saved game
			Phone.press(Phone.DOWN);
			Phone.press(Phone.SOFT_LEFT);
			Phone.waitFor("Confirmation");
		}
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("ChooseLevel");
		Screens screens = new Screens("Game");
		// selectedLevel counts from zero, so 0 is level 1; the loop stops there or after 30
		// presses.
		for (int i = 0; i < 30 && ((Integer) Phone.field(null, LevelSelectMenu.class, "selectedLevel")).intValue() > 0; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("ChooseLevel LoadingLevel Game", screens.seen());
		// running turns true after the Game screen shows, so the level's statics are checked only
		// once it is set.
		while (!GameScreen.running) {
			Thread.sleep(20);
		}
		assertEquals(1, GameScreen.levelNumber);
		assertEquals(3, GameScreen.currentBallCount);
		assertEquals(0, GameScreen.currentScore);
		Board board = board();
		assertTrue(board.blockTotal > 0);
		assertEquals(board.blockTotal, standing(board));
		assertEquals("a ball held on the arc and one resting on the paddle", 2, list(board, 0).size());
	}

	@Test
	public void thePaddleMovesAndTheBallBreaksABlock() throws Exception {
		Phone.newGame(1);
		Board board = board();
		int x = board.paddle.position.x;
		Phone.hold(Phone.UP);
		Phone.release(Phone.UP);
		// On this board, x runs up the screen, so UP raises position.x.
		assertTrue("Up moves the paddle up the screen", board.paddle.position.x > x);
		x = board.paddle.position.x;
		Phone.hold(Phone.DOWN);
		Phone.release(Phone.DOWN);
		assertTrue("Down moves it back", board.paddle.position.x < x);

		Ball2 ball = launch(board);
		int score = GameScreen.currentScore, blocks = board.blockTotal;
		Block target;
		// Choosing the block and turning the ball under the lock keeps a frame from moving the
		// ball in between.
		synchronized (Phone.manager()) {
			target = nearest(board, ball);
			aim(ball, target);
		}
		// Waits up to 150 × 20 ms = 3 s for the ball to reach the block.
		for (int i = 0; i < 150 && target.health > 0; i++) {
			Thread.sleep(20);
		}
		assertTrue("the ball breaks the block", target.health <= 0);
		assertEquals(blocks - 1, board.blockTotal);
		assertTrue("the score rises", GameScreen.currentScore > score);
	}

	@Test
	public void clearingTheBlocksUnlocksAndLoadsTheNextLevel() throws Exception {
		Phone.newGame(1);
		Board board = board();
		Ball2 ball = launch(board);
		// Started while Game shows, so it records until Game returns after LoadingLevel.
		Screens screens = new Screens("Game");
		synchronized (Phone.manager()) {
			Block last = nearest(board, ball);
			Vector blocks = list(board, 2);
			for (int i = 0; i < blocks.size(); i++) {
				Block block = (Block) blocks.elementAt(i);
				// Every standing block but the nearest is destroyed, leaving one block for the
				// ball to break and end the level.
				if (block != last && block.health > 0) {
					block.destroy();
				}
			}
			assertEquals(1, board.blockTotal);
			aim(ball, last);
		}
		// ended becomes true when the last block breaks; the next level loads only after a further
		// pause, shortened below.
		for (int i = 0; i < 150 && !board.ended; i++) {
			Thread.sleep(20);
		}
		assertTrue("the last block breaks", board.ended);
		synchronized (Phone.manager()) {
			// as on a slow phone: the pause after the last block runs out within a frame that comes 100 ms late (five physics steps)
			Phone.setField(board, Board.class, "timer", new Integer(1));
			Thread.sleep(100);
		}
		assertEquals("Game LoadingLevel Game", screens.seen());
		assertEquals(2, GameScreen.levelNumber);
		// Unlocked levels count from zero too, so 1 here means level 2 is open.
		assertEquals("level 2 is unlocked", 1, Difficulty.settings.getUnlockedLevel());
		// Reading the store back shows the unlock was written to the record store, not only kept
		// in memory.
		GameSettings saved = (GameSettings) BaseScreen.readList("settings", GameSettings.class).elementAt(0);
		assertEquals("and saved", 1, saved.getUnlockedLevel());
	}

	@Test
	public void hashPausesAndTheSoftKeySavesAGameThatContinues() throws Exception {
		Phone.newGame(2);
		Board board = board();
		// One block fewer and five balls make the saved game differ from a fresh level 2, so the
		// restore below proves it came from the record.
		synchronized (Phone.manager()) {
			((Block) list(board, 2).elementAt(0)).destroy();
			GameScreen.currentBallCount = 5;
		}
		Phone.press(Phone.HASH);
		assertTrue("# pauses", ((Boolean) Phone.field(null, GameScreen.class, "paused")).booleanValue());
		int x = board.paddle.position.x;
		Phone.hold(Phone.UP);
		Phone.release(Phone.UP);
		// While paused, the paddle ignores the keys.
		assertEquals("the paused paddle stays", x, board.paddle.position.x);
		Phone.press(Phone.HASH);
		assertTrue("# resumes", !((Boolean) Phone.field(null, GameScreen.class, "paused")).booleanValue());
		Phone.hold(Phone.UP);
		Phone.release(Phone.UP);
		assertTrue(board.paddle.position.x > x);

		// Paused again so the score, blocks and paddle noted next cannot change before SOFT_RIGHT
		// saves the game and leaves for the main menu.
		Phone.press(Phone.HASH);
		int score = GameScreen.currentScore, blocks = standing(board);
		x = board.paddle.position.x;
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("MainMenu");
		assertEquals(1, BaseScreen.size("SavedGame"));
		// as after a restart, the game's statics forget the game
		GameScreen.currentScore = 0;
		GameScreen.currentBallCount = 3;
		// With the saved game present, SOFT_LEFT takes the selected "continue" item.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("Game");
		while (!GameScreen.running) {
			Thread.sleep(20);
		}
		board = board();
		assertEquals(2, GameScreen.levelNumber);
		assertEquals(score, GameScreen.currentScore);
		assertEquals(5, GameScreen.currentBallCount);
		assertEquals(blocks, standing(board));
		assertEquals(blocks, board.blockTotal);
		assertEquals(x, board.paddle.position.x);
	}
}
