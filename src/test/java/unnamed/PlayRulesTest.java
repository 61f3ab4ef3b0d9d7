package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

import app.BreakQuestMIDlet;
import app.Difficulty;
import app.Phone;

/** The engine rules the play rests on: bounces, the laser power-up, the split of a fire ball, the mirrored layout, the music volume. */
public class PlayRulesTest {
	private static final int ONE = Units.one;

	private static Board board() throws Exception {
		return (Board) Phone.field(null, GameScreen.class, "board");
	}

	private static Vector list(Board board, int kind) throws Exception {
		// List 0 holds balls and list 2 holds blocks.
		return ((Vector[]) Phone.field(board, Board.class, "objectLists"))[kind];
	}

	private static int standing(Vector blocks) {
		int n = 0;
		for (int i = 0; i < blocks.size(); i++) {
			if (((Block) blocks.elementAt(i)).health > 0) {
				n++;
			}
		}
		return n;
	}

	private static void assertNear(String what, double expected, double actual, double tolerance) {
		assertTrue(what + ": expected " + expected + " got " + actual, Math.abs(expected - actual) <= tolerance);
	}

	/** A ball of the board that no list holds, at (x, y) px with velocity (vx, vy) in 8.8 px a step; it does no damage. */
	private static Ball2 ball(Board board, double x, double y, int vx, int vy) {
		Ball2 ball = new Ball2(board);
		ball.reset((int) (x * ONE), (int) (y * ONE), ONE, 0, (short) 0);
		ball.velocity.set(vx, vy);
		return ball;
	}

	@Test
	public void theBallBouncesOffBlocksAndThePaddleArcAsAPlayerExpects() throws Exception {
		Phone.newGame(1);
		Board board = board();
		// The board is set up and read inside this lock. The sleeps below stay outside it.
		synchronized (Phone.manager()) {
			Block block = (Block) list(board, 2).elementAt(0);
			Polygon box = block.collisionShape;
			double left = box.points[0].x / 256.0, right = box.points[1].x / 256.0, bottom = box.points[2].y / 256.0;
			// up into the bottom edge: the angle out equals the angle in
			Ball2 ball = ball(board, (left + right) / 2, bottom + 2, ONE, -2 * ONE);
			assertTrue(block.checkHit(ball));
			assertNear("vx", ONE, ball.velocity.x, 4);
			assertNear("vy", 2 * ONE, ball.velocity.y, 4);
			assertTrue("pushed out below", ball.position.y - ball.size >= box.points[2].y);
			// head-on into the corner: straight back
			ball = ball(board, right + 2, bottom + 2, -ONE, -ONE);
			assertTrue(block.checkHit(ball));
			assertTrue(ball.velocity.x > 0);
			// Equal components after the corner hit send the ball back along its path.
			assertEquals(ball.velocity.x, ball.velocity.y);
			// beyond the end of an edge the ball misses it
			ball = ball(board, right + 5, bottom + 2, -ONE, -ONE);
			// 5 px past the right edge the ball misses, and its velocity is left as it was.
			assertTrue(!block.checkHit(ball));
			assertEquals(-ONE, ball.velocity.x);

			// dropped straight down onto the paddle's arc, the ball leaves at twice the angle it lands at from the top (the rough unit normals of the engine give a few degrees)
			Ship paddle = board.paddle;
			// The ball starts half a pixel short of arcRadius + 3 from the tip.
			double tipX = paddle.tipPoint.x / 256.0, tipY = paddle.tipPoint.y / 256.0, reach = paddle.arcRadius + 3 - 0.5;
			int[] angles = { 0, 30, -30 };
			for (int i = 0; i < angles.length; i++) {
				double a = Math.toRadians(angles[i]);
				ball = ball(board, tipX + reach * Math.sin(a), tipY - reach * Math.cos(a), 0, 2 * ONE);
				paddle.collideWith(ball);
				// atan2(vx, -vy) measures degrees from straight up. A landing at 30 leaves at 60,
				// within 5.
				assertNear("angle out at " + angles[i], 2 * angles[i], Math.toDegrees(Math.atan2(ball.velocity.x, -ball.velocity.y)), 5);
			}
		}
	}

	@Test
	public void theLaserPowerUpFiresShotsThatBreakBlocks() throws Exception {
		Phone.newGame(1);
		Board board = board();
		Ship paddle = board.paddle;
		Ball2 ball = paddle.heldPiece;
		Phone.press(Phone.FIRE);
		Vector column = new Vector();
		int score;
		synchronized (Phone.manager()) {
			// the ball goes off to the right, away from the column above the paddle
			ball.velocity.set(300, -300);
			// a laser power-up falls just above the paddle
			Method drop = Board.class.getDeclaredMethod("tryAddBonus", new Class[] { byte.class, int.class, int.class });
			drop.setAccessible(true);
			// The power-up is dropped at the tip's x, 20 px above the paddle.
			assertEquals(Boolean.TRUE, drop.invoke(board, new Object[] { new Byte((byte) 12), new Integer(paddle.tipPoint.x), new Integer(paddle.position.y - 20 * ONE) }));
			Vector blocks = list(board, 2);
			for (int i = 0; i < blocks.size(); i++) {
				Block block = (Block) blocks.elementAt(i);
				// The column holds the blocks whose x span contains the paddle tip.
				if (block.collisionShape.points[0].x < paddle.tipPoint.x && paddle.tipPoint.x < block.collisionShape.points[1].x) {
					column.addElement(block);
				}
			}
			score = GameScreen.currentScore;
		}
		assertTrue(column.size() > 0);
		// Polls at most 100 × 20 ms = 2 s, outside the lock so the game can advance. A second FIRE
		// counts only once the grabber is on and the cooldown has run out.
		for (int i = 0; i < 100 && !(paddle.grabber.enabled && ((Integer) Phone.field(paddle, Ship.class, "cooldown")).intValue() <= 0); i++) {
			Thread.sleep(20);
		}
		assertTrue("the paddle catches the laser", paddle.grabber.enabled);
		Phone.press(Phone.FIRE);
		// Waits up to 2 s for the shot to clear the column.
		for (int i = 0; i < 100 && standing(column) > 0; i++) {
			Thread.sleep(20);
		}
		assertEquals("the shot breaks the blocks above the paddle", 0, standing(column));
		assertTrue(GameScreen.currentScore > score);
	}

	@Test
	public void theBallsSplitFromAFireBallHitAsHardAsIt() throws Exception {
		Phone.newGame(1);
		Board board = board();
		Ball2 ball = board.paddle.heldPiece;
		Phone.press(Phone.FIRE);
		synchronized (Phone.manager()) {
			// the fire power-up, then a ball split from it as the split power-up makes its two
			ball.setPowerMode((byte) 1);
			// (vy, -vx) is the ball's velocity turned by 90 degrees. The return value indexes the
			// ball list.
			int split = board.spawnBallAt(ball, ball.velocity.y, -ball.velocity.x);
			// The fire mode doubles the start damage. The split ball must carry the same value,
			// not the start damage.
			assertEquals(2 * Ball2.getStartDamage(), ball.damage);
			assertEquals(ball.damage, ((Ball2) list(board, 0).elementAt(split)).damage);
		}
	}

	@Test
	public void theMirroredLayoutDrawsTheSameGameTurnedAndUpStillMovesUp() throws Exception {
		Phone.newGame(1);
		Board board = board();
		Ship paddle = board.paddle;
		int[] normal = new int[208 * 208], mirrored = new int[208 * 208];
		Image image = Image.createImage(208, 208);
		Graphics g = image.getGraphics();
		int x, paddleTop;
		synchronized (Phone.manager()) {
			// Pixels; columns from here on hold the paddle, whose mirrored drawing is offset.
			paddleTop = (paddle.tipPoint.y >> Units.shift) - paddle.arcRadius;
			board.paint(g);
			image.getRGB(normal, 0, 208, 0, 0, 208, 208);
			Difficulty.settings.setMirrored((byte) 1);
			GameScreen.setMirrored(true);
			// The paddle is placed again for the mirrored layout before the second paint.
			paddle.updatePosition();
			board.paint(g);
			image.getRGB(mirrored, 0, 208, 0, 0, 208, 208);
			x = paddle.position.x;
		}
		// Up moves the paddle up the turned screen: towards smaller x, which the mirrored layout draws higher
		Phone.hold(Phone.UP);
		Phone.release(Phone.UP);
		int moved = paddle.position.x;
		synchronized (Phone.manager()) {
			Difficulty.settings.setMirrored((byte) 0);
			GameScreen.setMirrored(false);
		}
		assertTrue("Up moves the mirrored paddle up the screen", moved < x);
		// pixel for pixel turned by 180 degrees, but for the paddle (its mirrored drawing sits a few pixels apart)
		int drawn = 0;
		for (int sy = 0; sy < 208; sy++) {
			for (int sx = 0; sx < paddleTop; sx++) {
				// Turned by 180 degrees, (sx, sy) lands on (207 - sx, 207 - sy).
				assertEquals("pixel " + sx + "," + sy, normal[sy * 208 + sx], mirrored[(207 - sy) * 208 + 207 - sx]);
				if (normal[sy * 208 + sx] != normal[0]) {
					drawn++;
				}
			}
		}
		// Pixels unlike the corner are counted so that two blank images cannot pass.
		assertTrue("the blocks are drawn", drawn > 1000);
	}

	@Test
	public void theMusicPlaysAtTheSavedVolume() throws Exception {
		Phone.start();
		// the volume read from the settings at start, never changed on the Settings screen since
		Difficulty.settings.setMusicVolume((byte) 2);
		// the menu music already playing, made here: on the system class loader MidiPlayer's own lookup finds no file
		String music = (String) ((Hashtable) Phone.field(null, MidiPlayer.class, "soundTable")).get(BreakQuestMIDlet.menuMusicId);
		Player player = Manager.createPlayer(PlayRulesTest.class.getResourceAsStream(music), "audio/midi");
		player.realize();
		// The set volume must survive stop: the field is read only after it.
		Phone.setField(null, MidiPlayer.class, "currentPlayer", player);
		Phone.setField(null, MidiPlayer.class, "currentId", BreakQuestMIDlet.menuMusicId);
		// Music is on only for playMusic, then stopped, so nothing keeps playing after the test.
		BreakQuestMIDlet.musicOn = true;
		Physics.playMusic(BreakQuestMIDlet.menuMusicId);
		BreakQuestMIDlet.musicOn = false;
		MidiPlayer.stop();
		assertEquals(new Integer(40), Phone.field(null, MidiPlayer.class, "volume"));
	}
}
