/*
 * A pickup that falls from where it is reset, drifting sideways as it drops, and applies an effect
 * picked by its type number once the ship catches it. While moving, update advances it and tells
 * the board when it falls past the bottom, and collide tests it against the ship each frame. On a
 * hit, types 0 to 6 become timed effects: they are counted in Board.activeBonusCounts and
 * registered with the board, and update counts their timer down and undoes the effect when it
 * expires. Other types act at once, and save and load keep the same field order.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Powerup extends Ball implements Persistable, Actor, IntHandler {
	public byte type;
	public boolean timed;
	private int width;
	private int height;
	private short timer;
	private Sprite sprite;
	/**
	 * Starting fall speed, picked by difficulty index in reset; an index outside 0 to 2 would
	 * throw.
	 */
	private int[] yLimits = { 192, 256, 320 };
	private Board world;
	private final Vec2 point = new Vec2();;
	private int elapsed = 0;
	/**
	 * The first drift flip comes after 500 units, and each later flip after 900.
	 */
	private short threshold = 500;
	/**
	 * True while falling; collide clears it on a hit, and update then runs the effect timer
	 * instead of moving.
	 */
	private boolean moving;
	public boolean lost;

	public Powerup(Board board) {
		world = board;
		mass = Units.one;
		active = false;
		sprite = (Sprite) ResourceManager.getInstance().getResource("POWERUPS", BreakQuestMIDlet.commonResourcesPoolId);
		if (sprite == null)
			throw new RuntimeException("Couldn't load powerups' sprite.");
		width = (sprite.width << Units.shift);
		height = (sprite.height << Units.shift);
	}

	public final void reset(byte pType, int x, int y) {
		position.set(x, y);
		acceleration.set(Units.zero, Units.zero);
		type = pType;
		timed = isTimedType(type);
		moving = true;
		lost = false;
		elapsed = 0;
		threshold = 500;
		velocity.set(Units.zero, yLimits[app.Difficulty.settings.getDifficulty()]);
		// Even types start drifting towards positive x and odd types towards negative x.
		if ((type % 2) == 0)
			acceleration.set(Units.one, Units.zero);
		else
			acceleration.set(-Units.one, Units.zero);
	}

	public final void update(int elapsedMs) {
		if (moving) {
			// Position is the centre, so this fires once the top edge has passed the board's
			// bottom.
			if (position.y - (height >> 1) > Board.boardHeight)
				world.loseBonus(this);
			
			// falling: sideways drift flips direction each time the threshold passes
			elapsed += (((Units.thousand * elapsedMs) >> Units.shift) >> Units.shift);
			if (elapsed > threshold) {
				acceleration.x = -acceleration.x;
				elapsed = 0;
				threshold = 900;
			}
			super.update(elapsedMs);
		} else {
			final Ship ship = world.paddle;
			final Vector balls = world.getBalls();
			timer -= ((((elapsedMs * Units.thousand) >> Units.shift) >> Units.shift));
			if (timer <= 0) {
				// timed effect expired; undo it only when no other of this type is still running
				if (Board.activeBonusCounts[type] == 1) {
					Ball2 ball;
					int i, size;
					switch (type) {
					case 0:
						ship.setDrunk(false);
						break;
					case 1:
						for (i = 0, size = balls.size(); i < size; ++i)
							if ((ball = (Ball2) (balls.elementAt(i))).getPowerMode() == 2)
								ball.setPowerMode((byte) 0);
						break;
					case 2:
						ship.setTurnMedium();
						break;
					case 3:
						ship.setTurnMedium();
						break;
					case 4:
						ship.setFrozen(false);
						break;
					case 5:
						ship.setBumperOn(true);
						break;
					case 6:
						ship.slippery = false;
						break;
					}
				}
				world.removeActiveBonus(this);
				// The guard keeps the count from going negative after case 2 or 3 in collide has
				// zeroed it.
				if (Board.activeBonusCounts[type] > 0)
					--Board.activeBonusCounts[type];
			}
		}
	}

	public final void draw(Graphics g) {
		Physics.drawSpriteFlipped(g, sprite, position.x - (width >> 1), position.y - (height >> 1), type);
	}

	/**
	 * Box test against the ship's square of halfSize, checking horizontal overlap and only the
	 * pickup's bottom edge against the ship's top.
	 */
	private boolean overlaps(final Ship ship) {
		if (position.x - (width >> 1) <= ship.position.x + Ship.halfSize && position.x + (width >> 1) >= ship.position.x - Ship.halfSize) {
			if (position.y + (height >> 1) >= ship.position.y - Ship.halfSize)
				return true;
		}
		return false;
	}

	public final void collide(Ship ship, Vector balls) {
		if (lost)
			return;

		boolean hit = false;

		// Nothing can hit until the bottom edge is within Units.two of the ship's hit line. Then a
		// bumperless ship uses the box test, a straight bumper uses its width and speed-adjusted
		// line, and a curved bumper uses distance to tipPoint within arcRadius plus half the
		// pickup width.
		if (position.y + (height >> 1) >= ship.position.y + Ship.halfSize - ship.hitHeight - Units.two) {
			if (!ship.bumperOn)
				hit = overlaps(ship);
			else {
				if (ship.straight) {
					if (position.y - (height >> 1) <= ship.position.y + Ship.halfSize - ship.hitHeight + ship.speedPx) {
						if (position.x - (width >> 1) <= ship.position.x + (ship.width >> 1) && position.x + (width >> 1) >= ship.position.x - (ship.width >> 1))
							if (position.y + (height >> 1) >= ship.position.y + Ship.halfSize - ship.hitHeight + ship.speedPx)
								hit = true;
					} else
						hit = overlaps(ship);
				} else {
					if (position.y - (height >> 1) > ship.position.y + Ship.halfSize - ship.hitHeight + ship.speedPx)
						hit = overlaps(ship);
					else if (Geom.distanceTo(position, ship.tipPoint) <= (ship.arcRadius << Units.shift) + (width >> 1))
						hit = true;
				}
			}
		}
		if (hit) {
			moving = false;
			Ball2 ball;
			boolean handled = true;
			switch (type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				// Each catch adds one to its type's count, so overlapping pickups of a type extend
				// the effect only until the last one expires.
				++Board.activeBonusCounts[type];
				world.addActiveBonus(this);
				switch (type) {
				case 0:
					ship.setDrunk(true);
					timer = (short) 3000;
					break;
				case 1:
					for (int i = 0, size = balls.size(); i < size; ++i) {
						ball = (Ball2) (balls.elementAt(i));
						if (!ball.onBat)
							ball.setPowerMode((byte) 2);
					}
					timer = (short) 7000;
					break;
				case 2:
					ship.setTurnFast();
					// Fast and slow turning cancel each other; zeroing the other count stops its
					// expiry from resetting the turn to medium.
					Board.activeBonusCounts[3] = 0;
					timer = (short) 4000;
					break;
				case 3:
					ship.setTurnSlow();
					Board.activeBonusCounts[2] = 0;
					timer = (short) 4000;
					break;
				case 4:
					ship.setFrozen(true);
					timer = (short) 1700;
					break;
				case 5:
					ship.dropHeld();
					if (Grabber.canGrab(ship.grabber.held))
						ship.requestAction((byte) -1);
					ship.setBumperOn(false);
					timer = (short) 5000;
					break;
				case 6:
					ship.slippery = true;
					timer = (short) 4000;
					break;
				}
				// On difficulty 2 every timed effect lasts twice as long, e.g. 7000 becomes 14000,
				// which still fits in a short.
				if (app.Difficulty.settings.getDifficulty() == 2)
					timer <<= 1;
				break;
			case 7:
				GameScreen.instance.addStars((byte) 1);
				break;
			case 8:
				GameScreen.instance.addStars((byte) 2);
				break;
			case 9:
				GameScreen.instance.addStars((byte) -1);
				break;
			case 10:
				GameScreen.instance.addStars((byte) -2);
				break;
			case 11:
				GameScreen.instance.addStars((byte) -4);
				break;
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				// Weapon types pass to the ship, and whether it accepted them is reported through
				// handled.
				handled = ship.requestAction(type);
				break;
			case 19:
				ship.decreaseSize();
				break;
			case 20:
				ship.increaseSize();
				break;
			case 21:
				ship.previousShipClass();
				break;
			case 22:
				ship.nextShipClass();
				break;
			case 23:
				ship.decreaseSpeed();
				break;
			case 24:
				ship.increaseSpeed();
				break;
			case 25:
				ship.minSpeed();
				break;
			case 26:
				ship.maxSpeed();
				break;
			case 27:
				ship.setStraight(true);
				break;
			case 28:
				for (int i = 0, size = balls.size(); i < size; ++i) {
					ball = ((Ball2) (balls.elementAt(i)));
					if (!ball.ghost && !ball.onBat)
						ball.setColorIndex((byte) 0);
				}
				break;
			case 29:
				for (int i = 0, size = balls.size(); i < size; ++i) {
					ball = ((Ball2) (balls.elementAt(i)));
					if (!ball.ghost && !ball.onBat)
						ball.setColorIndex((byte) 4);
				}
				break;
			case 30:
				for (int i = 0, size = balls.size(); i < size; ++i) {
					ball = ((Ball2) (balls.elementAt(i)));
					if (!ball.onBat)
						ball.setPowerMode((byte) 1);
				}
				break;
			case 31:
				// Picks the last ball that is neither a ghost nor on the bat; with none, the
				// pickup is reported as not handled.
				ball = null;
				Ball2 temp;
				for (int i = 0, size = balls.size(); i < size; ++i) {
					temp = (Ball2) (balls.elementAt(i));
					if (!temp.ghost && !temp.onBat)
						ball = temp;
				}
				if (ball == null) {
					handled = false;
					break;
				}
				// Two balls spawn with the chosen ball's velocity rotated by 5 to 44 and by 316 to
				// 355, one to each side of it.
				Geom.rotate(ball.velocity, 5 + Math.abs(framework.Rand.random.nextInt()) % 40, point);
				world.spawnBallAt(ball, point.x, point.y);
				Geom.rotate(ball.velocity, 355 - Math.abs(framework.Rand.random.nextInt()) % 40, point);
				world.spawnBallAt(ball, point.x, point.y);
				break;
			case 32:
				for (int i = 0, size = balls.size(); i < size; ++i) {
					ball = ((Ball2) (balls.elementAt(i)));
					if (!ball.onBat)
						ball.setSpeedIndex((byte) 0);
				}
				break;
			case 33:
				for (int i = 0, size = balls.size(); i < size; ++i) {
					ball = ((Ball2) (balls.elementAt(i)));
					if (!ball.onBat)
						ball.setSpeedIndex((byte) 2);
				}
				break;
			case 34:
				world.spawnGhostBall();
				break;
			case 35:
				world.resetBlockers();
				break;
			case 36:
				ship.setAction(type);
				break;
			case 37:
				ship.releaseHeld();
				break;
			case 38:
				ship.jumpRandom();
				break;
			case 39:
				++GameScreen.currentBallCount;
				break;
			case 40:
				GameScreen.toggleMirror(!GameScreen.mirrored);
			}
			// Runs for every hit, with handled telling whether the effect took place.
			world.showBonusMessage(this, handled);
		}
	}

	/**
	 * Must match the timed case group 0 to 6 in collide and update.
	 */
	public static boolean isTimedType(byte type) {
		if (type >= 0 && type < 7)
			return true;
		return false;
	}

	public static short getBlockerHealth() {
		return BLOCKER_HEALTH[app.Difficulty.settings.getDifficulty()];
	}

	/**
	 * Blocker health per difficulty index, built from Ball2.startDamages.
	 */
	private static final short[] BLOCKER_HEALTH = { (short) (3 * Ball2.startDamages[0]), (short) (2 * Ball2.startDamages[1]), (short) Ball2.startDamages[2] };

	/**
	 * Gives 12 plus 0 to 4, so only types 12 to 16 of the weapon range 12 to 18.
	 */
	public static byte randomWeaponType() {
		return (byte) (12 + (Math.abs(framework.Rand.random.nextInt()) % 5));
	}

	/**
	 * Indexed first by language, then by type.
	 */
	public final StringBuffer getDescription() {
		return app.Config.descriptions[app.GameSettings.language][type];
	}

	/**
	 * Field order must match load; lost and the fixed sizes are not written.
	 */
	public final void save(DataOutputStream out) throws IOException {
		out.writeByte(type);
		out.writeBoolean(timed);
		out.writeShort(timer);
		out.writeInt(elapsed);
		out.writeShort(threshold);
		out.writeBoolean(moving);
		super.save(out);
	}

	public final void load(DataInputStream in) throws IOException {
		type = in.readByte();
		timed = in.readBoolean();
		timer = in.readShort();
		elapsed = in.readInt();
		threshold = in.readShort();
		moving = in.readBoolean();
		super.load(in);
	}

	public final byte getKind() {
		return -1;
	}
}
