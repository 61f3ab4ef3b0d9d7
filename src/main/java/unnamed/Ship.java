/*
 * Models the player's paddle as a Ball that slides along x on a fixed home row, with every
 * coordinate in Units fixed point. Ship class, size level and speed index select entries in the
 * static tables. recalculate and recalculateSpeed derive the width, the hit depth and the radius
 * of the curved bumper from those entries. Each frame, update applies the frozen or drunk effect,
 * moves the ship, clamps it to the board and calls updatePosition. updatePosition produces the
 * rotated screen coordinates, the arc's box and tipPoint, which draw and collideWith then use. The
 * current action (36 hold, 17 or 18 grab) decides what happens to a ball that hits the bumper.
 */
package unnamed;

import app.BreakQuestMIDlet;
import app.Difficulty;

import framework.Rand;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Ship extends Ball implements Persistable, Actor, IntHandler {
	/**
	 * Half the body extent, 10 px in fixed point; it places the front face and is the body
	 * circle's radius when the bumper is off.
	 */
	public static final int halfSize = 10 << Units.shift;
	/**
	 * Not assigned in this class; startTurnLeft and startTurnRight index it by turnMode (0 to 2),
	 * so it needs three entries before any turn.
	 */
	public static int[] rotationSpeeds;
	private static final int height = 2 << Units.shift;
	/**
	 * Bumper width in fixed point, indexed [shipClass][sizeLevel]; a higher class is 5 px wider,
	 * and a higher size level is 4 px narrower.
	 */
	private static final int[][] widths = {
		{ 35 << Units.shift, 31 << Units.shift, 27 << Units.shift },
		{ 40 << Units.shift, 36 << Units.shift, 32 << Units.shift },
		{ 45 << Units.shift, 41 << Units.shift, 37 << Units.shift }
	};
	/**
	 * Depth from the back of the ship to its front face, indexed [shipClass][sizeLevel]; hitHeight
	 * adds the arc depth speedPx to it.
	 */
	private static final int[][] heights = {
		{ 18 << Units.shift, 22 << Units.shift, 23 << Units.shift },
		{ 18 << Units.shift, 24 << Units.shift, 26 << Units.shift },
		{ 18 << Units.shift, 25 << Units.shift, 28 << Units.shift }
	};
	/**
	 * Arc depth in pixels for each speedIndex; it sets speedPx and is the sagitta from which the
	 * bumper circle's radius is derived.
	 */
	private static final int[] velocities = { 6, 8, 10, 12, 14, 16 };
	/**
	 * Pixel offsets of the feeler sprites, [shipClass][sizeLevel], applied with opposite signs in
	 * the mirrored and normal layouts.
	 */
	private static final int[][] tipOffsets = {
		{ -6, -3, -2 },
		{ -6, -5, -5 },
		{ -6, -6, -7 }
	};
	private static final int[][] sideOffsets = {
		{ 7, 7, 7 },
		{ 4, 4, 4 },
		{ 1, 2, 2 }
	};
	/**
	 * Start angle of the bumper arc for each class, size and speed index, filled by initArcs.
	 */
	private static final int[][][] arcStarts = new int[3][3][velocities.length];
	/**
	 * One row per difficulty, returned by getTurnSpeeds; values are fixed point, so (7 << shift) +
	 * half is 7.5.
	 */
	private static final int[][] turnSpeeds = {
		{ 2 << Units.shift, 4 << Units.shift, (7 << Units.shift) + Units.half },
		{ 3 << Units.shift, (4 << Units.shift) + Units.half, 8 << Units.shift },
		{ (3 << Units.shift) + Units.half, (5 << Units.shift) + Units.half, 9 << Units.shift }
	};

	public int width;
	public int hitHeight;
	public int speedPx;
	public boolean straight = false;
	public boolean slippery = false;

	private byte colorIndex = 0;
	private byte sizeLevel = 0;
	public byte shipClass = 1;
	private int drawX, drawY, homeY, spriteX, spriteY, feelersX, feelersTopY, feelersBottomY, bodyFrame, topFrame, bottomFrame;
	/**
	 * speedIndex 2 starts at an arc depth of 10 px; action -1 means no action.
	 */
	private byte turnMode, action, speedIndex = 2;
	private int angleStep = 4 << Units.shift;
	/**
	 * Centre of the bumper's circle in world coordinates, set by updatePosition and used as the
	 * collision centre.
	 */
	public Vec2 tipPoint = new Vec2();
	private Body trail;
	public int arcRadius;
	private Sprite shipSprite, feelerSprite;
	private Polygon feelers;
	private Board arena;
	private boolean drunk = false, frozen = false, reversed;
	public boolean bumperOn = true;
	private int wanderTimer;
	private int homeX;
	public Ball2 heldPiece = null;
	public Ball2 targetPiece = null;
	public final Grabber grabber;
	private int cooldown;
	/**
	 * Passed to the feeler polygon collision: 0 in straight mode, 1 otherwise.
	 */
	private int moveScale = 1;
	private int arcX, arcY, arcSize, arcStart, arcSweep;
	private int color;

	public Ship(int x, int y, byte colorIndex, int color, Board arena) {
		// x is offset by half a unit so the ship starts at a pixel centre, where update keeps it.
		super(x + Units.half, y, 18 << Units.shift, height);

		homeY = position.y;
		active = false;
		this.colorIndex = colorIndex;
		this.color = color;

		this.arena = arena;

		this.grabber = new Grabber(arena);

		trail = new Body(x, y, Units.one);

		turnMode = 1;
		action = -1;

		speedPx = velocities[speedIndex] << Units.shift;
		width = widths[shipClass][sizeLevel];
		hitHeight = heights[shipClass][0] + speedPx;

		shipSprite = (Sprite)ResourceManager.getInstance().getResource("SHIPS", BreakQuestMIDlet.commonResourcesPoolId);
		feelerSprite = (Sprite)ResourceManager.getInstance().getResource("FEELERS", BreakQuestMIDlet.commonResourcesPoolId);
		if (shipSprite == null || feelerSprite == null) {
			throw new RuntimeException("Couldn't load ship's sprites.");
		}

		// Must follow the creation of trail, because initArcs sets trail.drag.
		initArcs();

		// Screen axes are swapped against the world: screen x follows world y and screen y runs
		// opposite to world x; the mirrored layout flips screen x instead.
		if (GameScreen.mirrored) {
			drawX = 208 - (((position.y + halfSize - heights[shipClass][sizeLevel]) >> Units.shift));
			drawY = 1 + ((position.x - (widths[shipClass][sizeLevel] >> 1)) >> Units.shift);
		} else {
			drawX = ((position.y + halfSize - heights[shipClass][sizeLevel]) >> Units.shift) - 1;
			drawY = 209 - ((position.x + (widths[shipClass][sizeLevel] >> 1)) >> Units.shift);
		}

		// Eight-point outline: the front face across the full bumper width, 3 px down its sides,
		// then in along the hull and around the back of the body.
		Vec2[] points = new Vec2[8];
		points[0] = new Vec2(position.x - (widths[shipClass][sizeLevel] >> 1), position.y + halfSize - heights[shipClass][sizeLevel]);
		points[1] = new Vec2(points[0].x + widths[shipClass][sizeLevel], points[0].y);
		points[2] = new Vec2(points[1].x, points[1].y + (3 << Units.shift));
		points[3] = new Vec2(position.x + halfSize - (1 * Units.one), position.y - halfSize + (5 << Units.shift));
		points[4] = new Vec2(points[3].x - (2 * Units.one), position.y + halfSize + (4 << Units.shift));
		points[5] = new Vec2(position.x - halfSize + (3 << Units.shift), points[4].y);
		points[6] = new Vec2(points[5].x - (1 * Units.one), points[3].y);
		points[7] = new Vec2(points[0].x, points[2].y);
		feelers = new Polygon(points);
	}


	/**
	 * Moves the existing points in place; edges, normals and bounds are rebuilt only by
	 * recalculate.
	 */
	private void updateFeelers() {
		feelers.points[0].set(position.x - (widths[shipClass][sizeLevel] >> 1), position.y + halfSize - heights[shipClass][sizeLevel]);
		feelers.points[1].set(feelers.points[0].x + widths[shipClass][sizeLevel], feelers.points[0].y);
		feelers.points[2].set(feelers.points[1].x, feelers.points[1].y + (3 << Units.shift));
		feelers.points[3].set(position.x + halfSize - (1 * Units.one), position.y - halfSize + (5 << Units.shift));
		feelers.points[4].set(feelers.points[3].x - (2 * Units.one), position.y + halfSize + (4 << Units.shift));
		feelers.points[5].set(position.x - halfSize + (3 << Units.shift), feelers.points[4].y);
		feelers.points[6].set(feelers.points[5].x - (1 * Units.one), feelers.points[3].y);
		feelers.points[7].set(feelers.points[0].x, feelers.points[2].y);
	}


	public final void update(int dt) {
		// The random offset is (0..4) − 3, so a frozen ship shakes between −3 and +1 px on each
		// axis around where it was frozen.
		if (frozen) {
			// shake around the home position
			position.x = homeX + (((Math.abs(Rand.random.nextInt()) % 5) - 3) << Units.shift);
			position.y = homeY + (((Math.abs(Rand.random.nextInt()) % 5) - 3) << Units.shift);
		} else if (drunk) {
			// Scales dt by 1000 and drops the fractional bits, so wanderTimer counts thousandths
			// of dt's unit.
			wanderTimer -= ((dt * Units.thousand) >> Units.shift) >> Units.shift;
			if (wanderTimer <= Units.zero) {
				reversed = !reversed;
				// Reversed spells last 125 to 374 of those units, normal spells 250 to 749.
				if (reversed) {
					wanderTimer = 125 + (Math.abs(Rand.random.nextInt()) % 250);
				} else {
					wanderTimer = 250 + (Math.abs(Rand.random.nextInt()) % 500);
				}
			}
			// drift up and down around the home row
			if (position.y > homeY + (3 << Units.shift)) {
				// Reverses at ±3 px from the home row; inside that band velocity.y keeps the
				// direction that a turn gave it.
				velocity.y = -Units.one;
			} else if (position.y < homeY - (3 << Units.shift)) {
				velocity.y = Units.one;
			}
		} else {
			// With no effect active, the ship is pinned exactly to its home row.
			velocity.y = Units.zero;
			position.y = homeY;
		}

		super.update(dt);

		int halfWidth = width >> 1;
		// Reaching either board edge stops the ship even when it is slippery.
		if (position.x - halfWidth <= Board.originX) {
			position.x = Board.originX + halfWidth + Units.two;
			stopMoving(true);
		} else if (position.x + halfWidth >= Board.boardWidth) {
			position.x = Board.boardWidth - halfWidth - Units.one;
			stopMoving(true);
		}

		// Snaps x to its pixel centre: 1000 (3.9 px) becomes 3·256 + 128 = 896.
		position.x = ((position.x >> Units.shift) << Units.shift) + Units.half;

		updatePosition();
		// Counts down the cooldown that dropHeld sets.
		if (cooldown > 0) {
			cooldown -= dt;
		}
	}


	public final void updatePosition() {
		if (GameScreen.mirrored) {
			spriteX = 207 - ((position.y + halfSize) >> Units.shift);
			spriteY = ((position.x - halfSize) >> Units.shift) - 1;

			feelersTopY = spriteY - 16 + sideOffsets[shipClass][sizeLevel];
			feelersBottomY = spriteY + 20 - sideOffsets[shipClass][sizeLevel];
			feelersX = spriteX + 20 - tipOffsets[shipClass][sizeLevel] - 12;

			drawX = 207 - ((position.y + halfSize - heights[shipClass][sizeLevel]) >> Units.shift);
			drawY = ((position.x - (widths[shipClass][sizeLevel] >> 1)) >> Units.shift) - 1;
			// The arc box holds the whole circle, 2·arcRadius on a side, placed so the circle
			// bulges velocities[speedIndex] px past the front face.
			arcSize = arcRadius << 1;
			arcX = drawX + velocities[speedIndex] - arcSize;
			// Because + binds tighter than >>, this is widths >> 9, the half width in whole
			// pixels.
			arcY = (widths[shipClass][sizeLevel] >> Units.shift + 1) + drawY - arcRadius;
			// Maps the box centre back to world coordinates, so tipPoint is the circle's centre,
			// not the tip of the arc.
			tipPoint.set(((arcY + (arcSize >> 1)) << Units.shift), ((208 - arcX - (arcSize >> 1)) << Units.shift));
			trail.position.copyFrom(tipPoint);

			arcStart = arcStarts[shipClass][sizeLevel][speedIndex];
			// drawArc takes degrees; the arc runs from arcStart through arcSweep, symmetric about
			// the ship's axis.
			arcSweep = -arcStarts[shipClass][sizeLevel][speedIndex] << 1;
			bodyFrame = 3;
			topFrame = 3;
			bottomFrame = 2;
		} else {
			spriteX = (position.y - halfSize) >> Units.shift;
			spriteY = 208 - ((position.x + halfSize) >> Units.shift);

			feelersX = spriteX + tipOffsets[shipClass][sizeLevel] - 3;
			feelersTopY = spriteY + 20 - sideOffsets[shipClass][sizeLevel];
			feelersBottomY = spriteY - 16 + sideOffsets[shipClass][sizeLevel];

			drawX = ((position.y + halfSize - heights[shipClass][sizeLevel]) >> Units.shift) - 1;
			drawY = 209 - ((position.x + (widths[shipClass][sizeLevel] >> 1)) >> Units.shift);
			arcSize = arcRadius << 1;
			arcX = drawX - velocities[speedIndex];
			arcY = drawY + (widths[shipClass][sizeLevel] >> Units.shift + 1) - arcRadius;
			tipPoint.set(((208 - arcY - (arcSize >> 1)) << Units.shift), ((arcX + (arcSize >> 1)) << Units.shift));
			trail.position.copyFrom(tipPoint);

			// The normal layout faces the other way, so the arc is centred on 180 degrees.
			arcStart = 180 - arcStarts[shipClass][sizeLevel][speedIndex];
			arcSweep = arcStarts[shipClass][sizeLevel][speedIndex] << 1;
			bodyFrame = 0;
			topFrame = 0;
			bottomFrame = 1;
		}

		updateFeelers();
	}


	public final void draw(Graphics g) {
		if (bumperOn) {
			if (!straight) {
				g.setColor(color);
				g.drawArc(arcX, arcY, arcSize, arcSize, arcStart, arcSweep);
			} else if (sizeLevel > 0) {
				g.setColor(color);
				g.drawLine(drawX, drawY, drawX, drawY + (width >> Units.shift) - 1);
			}
			
			feelerSprite.draw(g, feelersX, feelersTopY, sizeLevel, topFrame);
			feelerSprite.draw(g, feelersX, feelersBottomY, sizeLevel, bottomFrame);
		}
		shipSprite.draw(g, spriteX, spriteY, colorIndex, bodyFrame);
	}


	/**
	 * Sets speed and acceleration toward negative x, and reversed swaps both. Under drunk, a ship
	 * with no vertical drift starts drifting in a random direction.
	 */
	public final void startTurnLeft() {
		velocity.x = -rotationSpeeds[turnMode];
		acceleration.x = -angleStep;
		if (reversed) {
			velocity.x = -velocity.x;
			acceleration.x = -acceleration.x;
		}
		if (drunk) {
			if (velocity.y == 0) {
				velocity.y = Math.abs(Rand.random.nextInt()) % 2 == 0 ? Units.one : -Units.one;
			}
		}
	}


	public final void startTurnRight() {
		velocity.x = rotationSpeeds[turnMode];
		acceleration.x = angleStep;
		if (reversed) {
			velocity.x = -velocity.x;
			acceleration.x = -acceleration.x;
		}
		if (drunk) {
			if (velocity.y == 0) {
				velocity.y = Math.abs(Rand.random.nextInt()) % 2 == 0 ? Units.one : -Units.one;
			}
		}
	}


	/**
	 * A slippery ship keeps sliding unless force is set, as it is at the board edges.
	 */
	private void stopMoving(boolean force) {
		if (force || !slippery) {
			velocity.set(Units.zero, Units.zero);
			acceleration.set(Units.zero, Units.zero);
		}
	}


	public final void stop() {
		stopMoving(false);
	}


	public final void increaseSize() {
		if (sizeLevel < 2) {
			sizeLevel++;
			recalculate();
		}
	}


	public final void decreaseSize() {
		// While straight, size level 1 is the minimum.
		if ((!straight && sizeLevel > 0) || (straight && sizeLevel > 1)) {
			sizeLevel--;
			recalculate();
		}
	}


	public final void increaseSpeed() {
		// In straight mode, raising the speed returns to the curved bumper at the lowest arc
		// depth.
		if (straight) {
			speedIndex = 0;
			setStraight(false);
		} else if (speedIndex < velocities.length - 1) {
			speedIndex++;
		}
		recalculateSpeed();
	}


	public final void decreaseSpeed() {
		if (!straight && speedIndex > 0) {
			speedIndex--;
			recalculateSpeed();
		}
	}


	public final void nextShipClass() {
		if (shipClass < 2) {
			shipClass++;
			recalculate();
		}
	}


	public final void previousShipClass() {
		if (shipClass > 0) {
			shipClass--;
			recalculate();
		}
	}


	public final void maxSpeed() {
		speedIndex = (byte)(velocities.length - 1);
		recalculateSpeed();
		setStraight(false);
	}


	public final void minSpeed() {
		speedIndex = 0;
		recalculateSpeed();
		setStraight(false);
	}


	/**
	 * hitHeight uses the current speedPx, so any caller that also changes speed must run
	 * recalculateSpeed afterwards.
	 */
	private void recalculate() {
		width = widths[shipClass][sizeLevel];
		hitHeight = heights[shipClass][sizeLevel] + speedPx;
		// Radius of the circle through both bumper ends with depth v is (4v² + w²)/(8v) in whole
		// pixels; with w = 40 and v = 10 this gives (400 + 1600)/80 = 25.
		arcRadius = (4 * velocities[speedIndex] * velocities[speedIndex] + ((widths[shipClass][sizeLevel] >> Units.shift) * (widths[shipClass][sizeLevel] >> Units.shift))) / (8 * velocities[speedIndex]);
		trail.drag = arcRadius;
		updateFeelers();
		// The polygon's shape changed, so its edges, lengths, normals and bounds are rebuilt here.
		feelers.computeEdges();
		feelers.computeEdgeLengths();
		feelers.computeNormals();
		feelers.computeBounds();
	}


	/**
	 * The feeler polygon does not depend on speed, so it is left untouched.
	 */
	private void recalculateSpeed() {
		speedPx = velocities[speedIndex] << Units.shift;
		hitHeight = heights[shipClass][sizeLevel] + speedPx;
		arcRadius = (4 * velocities[speedIndex] * velocities[speedIndex] + ((widths[shipClass][sizeLevel] >> Units.shift) * (widths[shipClass][sizeLevel] >> Units.shift))) / (8 * velocities[speedIndex]);
		trail.drag = arcRadius;
	}


	public final void setTurnMedium() {
		turnMode = 1;
	}


	public final void setTurnFast() {
		turnMode = 2;
	}


	public final void setTurnSlow() {
		turnMode = 0;
	}


	public final void jumpRandom() {
		// The sum is shifted as a whole, because + binds before <<. The jump is at least 70 px and
		// heads toward the other half of the board. Half the span in pixels must exceed 70 px, or
		// the modulus has no positive divisor.
		int offset = 70 + (Math.abs(Rand.random.nextInt()) % (((((Board.boardWidth - Board.originX) >> 1) >> Units.shift) - 70))) << Units.shift;
		if (position.x >= (Board.boardWidth - Board.originX) >> 1) {
			offset = -offset;
		}

		position.x += offset;
	}


	public final void collideWith(Ball2 b) {
		// Balls already attached to a bat are ignored.
		if (b.attachedBat != null) {
			return;
		}

		int halfWidth = width >> 1;
		// A quick reject test: the ball must overlap the ship's width and reach the line that lies
		// hitHeight in front of the back of the ship.
		if (!(b.position.x - b.size <= position.x + halfWidth &&
				b.position.x + b.size >= position.x - halfWidth &&
				b.position.y + b.size + Units.one >= position.y + halfSize - hitHeight)) {
			return;
		}

		boolean hit = false;

		if (bumperOn) {
			// The curved bumper is tested as a circle around tipPoint, and only for balls at or
			// ahead of the front face.
			if (!straight && b.position.y <= position.y + halfSize - heights[shipClass][sizeLevel]) {
				hit = Physics.collidePointRadius(b, tipPoint, arcRadius << Units.shift);
			}
		}

		// Action 36 holds the ball when nothing is already held; actions 17 and 18 hand it to the
		// grabber.
		if (hit && !b.ghost && action == 36 && heldPiece == null) {
			b.attachTo(this);
		} else if (hit && !b.released && !b.ghost && (action == 17 || action == 18)) {
			grabber.grab(arena, this, b);
		} else if (!hit) {
			if (bumperOn) {
				// Feelers are tested when the arc missed or the bumper is straight. Holding or
				// grabbing here still needs the ball ahead of the front face, because hitHeight −
				// speedPx is the face depth.
				hit = hit || Physics.collideSkipping(b, feelers, moveScale);
				if (hit && !b.ghost && action == 36 && heldPiece == null &&
						b.position.y < position.y + halfSize - hitHeight + speedPx &&
						b.position.x <= position.x + halfWidth && b.position.x >= position.x - halfWidth) {
					b.attachTo(this);
				} else if (hit && !b.released && !b.ghost && (action == 17 || action == 18) && b.position.y < position.y + halfSize - hitHeight + speedPx) {
					grabber.grab(arena, this, b);
				}
			} else {
				// With the bumper off, only a circle of radius halfSize around the ship collides.
				hit = Physics.collidePointRadius(b, position, halfSize);
			}
		}
		if (hit) {
			// Adds half the ship's velocity to the ball: (v·128) >> 8.
			b.velocity.translate((velocity.x * Units.half) >> Units.shift, (velocity.y * Units.half) >> Units.shift);
		}
	}


	/**
	 * Fills arcStarts for all three classes and three sizes, then sets arcRadius for the current
	 * settings.
	 */
	private void initArcs() {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < widths.length; j++) {
				int a = (widths[i][j] >> Units.shift) * (widths[i][j] >> Units.shift);
				int h = -(widths[i][j] >> 1);
				for (int k = 0; k < velocities.length; k++) {
					int r = (4 * velocities[k] * velocities[k] + (a)) / (8 * velocities[k]);
					// Passes the negative half width and the centre-to-chord distance r − v, both
					// in fixed point; with w = 40 and v = 10 these are −20 px and 15 px.
					arcStarts[i][j][k] = Geom.arcStart(h, r - velocities[k] << Units.shift);
				}
			}
		}

		arcRadius = (4 * velocities[speedIndex] * velocities[speedIndex] + ((widths[shipClass][sizeLevel] >> Units.shift) * (widths[shipClass][sizeLevel] >> Units.shift))) / (8 * velocities[speedIndex]);
		trail.drag = arcRadius;
	}


	/**
	 * Turning drunk off also clears the reversed controls and returns the ship to its home row.
	 */
	public final void setDrunk(boolean drunk) {
		this.drunk = drunk;
		if (drunk) {
			wanderTimer = 250 + (Math.abs(Rand.random.nextInt()) % 500);
			return;
		}
		reversed = false;
		position.y = homeY;
	}


	/**
	 * Freezing records the current x as the centre of the shake.
	 */
	public final void setFrozen(boolean frozen) {
		this.frozen = frozen;
		if (frozen) {
			homeX = position.x;
			return;
		}
		position.y = homeY;
	}


	public final void setBumperOn(boolean bumperOn) {
		this.bumperOn = bumperOn;
	}


	public static int[] getTurnSpeeds() {
		return turnSpeeds[Difficulty.settings.getDifficulty()];
	}


	/**
	 * Leaving hold (36) first detaches any held piece; entering 36 clears the grabber's last
	 * action.
	 */
	public final void setAction(byte action) {
		if (this.action == action) {
			return;
		}

		releaseHeld();
		this.action = action;

		if (this.action == 36) {
			grabber.lastAction = -1;
		}
	}


	public final void releaseHeld() {
		if (action == 36) {
			action = -1;
			if (heldPiece != null) {
				heldPiece.detach();
				heldPiece = null;
			}
		}
	}


	/**
	 * Dropping starts a one-unit cooldown, counted down by dt in update; attemptGrab does nothing
	 * until it ends.
	 */
	public final void dropHeld() {
		if (heldPiece != null) {
			heldPiece.detach();
			heldPiece = null;
			cooldown = Units.one;

			if (grabber.enabled) {
				grabber.holding = false;
			}
		}
	}


	/**
	 * Actions 12 to 16 fire the grabber with no target; afterwards any held piece is dropped.
	 */
	public final void attemptGrab() {
		if (!GameScreen.running) {
			return;
		}

		if (heldPiece == null && cooldown <= 0) {
			switch (action) {
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					grabber.grab(arena, this, null);
			}
		}
	
		dropHeld();
	}


	public final void enableHook() {
		if (grabber.enabled) {
			grabber.holding = true;
		}
	}


	/**
	 * With the bumper off, actions that Grabber.isBlocked flags are refused and false is returned;
	 * otherwise both the ship and the grabber take the action.
	 */
	public final boolean requestAction(byte action) {
		if (bumperOn || !Grabber.isBlocked(action)) {
			setAction(action);
			grabber.setAction(action);
			return true;
		}
		
		return false;
	}
	
	
	public final void cancelAction() {
		requestAction((byte)-1);
	}


	/**
	 * Straight mode passes 0 to the polygon collision and needs size level 1 or more to have a
	 * line to draw.
	 */
	public final void setStraight(boolean straight) {
		this.straight = straight;
		if (straight) {
			moveScale = 0;
			if (sizeLevel == 0) {
				increaseSize();
			}
		} else {
			moveScale = 1;
		}
	}


	public final void releaseTarget() {
		// Frees the targeted piece only while it is still attached to a bat and nothing is held.
		if (targetPiece != null && heldPiece == null && targetPiece.attachedBat != null) {
			targetPiece.releaseFromBat();
			targetPiece = null;
		}
	}


	public final void reset() {
		sizeLevel = 0;
		speedIndex = 2;
		moveScale = 1;
		byte level = Difficulty.settings.getDifficulty();
		// Difficulty 0 gets class 2, the widest.
		if (level == 0) {
			shipClass = 2;
		} else {
			shipClass = 1;
		}

		bumperOn = true;
		setStraight(false);
		setFrozen(false);
		setDrunk(false);
		turnMode = 1;
		slippery = false;

		// recalculateSpeed must follow recalculate so that hitHeight uses the new speedPx.
		recalculate();
		recalculateSpeed();

		setAction((byte)-1);
		grabber.lastAction = -1;
	}


	public final boolean isHolding() {
		return action == 36;
	}


	public final byte getKind() {
		return -1; 
	}


	/**
	 * Field order must match load exactly; grabber data is written only when the action is not
	 * hold (36).
	 */
	public final void save(DataOutputStream s) throws IOException {
		super.save(s);

		s.writeInt(homeY);
		s.writeInt(homeX);
		s.writeByte(speedIndex);
		s.writeByte(shipClass);
		s.writeByte(sizeLevel);
		s.writeInt(wanderTimer);
		s.writeBoolean(reversed);
		s.writeBoolean(bumperOn);
		s.writeBoolean(frozen);
		s.writeBoolean(drunk);
		s.writeBoolean(straight);
		s.writeBoolean(slippery);
		s.writeByte(action);
		s.writeByte(turnMode);
		if (action != 36) {
			s.writeByte(grabber.lastAction);
			grabber.save(s);
		}
		s.writeInt(cooldown);
		s.writeInt(moveScale);
	}


	public final void load(DataInputStream s) throws IOException {
		super.load(s);

		homeY = s.readInt();
		homeX = s.readInt();
		speedIndex = s.readByte();
		shipClass = s.readByte();
		sizeLevel = s.readByte();
		wanderTimer = s.readInt();
		reversed = s.readBoolean();
		bumperOn = s.readBoolean();
		setFrozen(s.readBoolean());
		// setDrunk(true) draws a new wanderTimer, so the saved value is restored afterwards.
		int wander = wanderTimer;
		setDrunk(s.readBoolean());
		wanderTimer = wander;
		setStraight(s.readBoolean());
		slippery = s.readBoolean();
		setAction(s.readByte());
		turnMode = s.readByte();

		recalculate();
		recalculateSpeed();

		updateFeelers();

		// Uses the same condition as save, so grabber data is read only when it was written; the
		// saved grabber action is re-applied first.
		if (action != 36) {
			requestAction(s.readByte());
			grabber.load(s);
		}

		cooldown = s.readInt();
		moveScale = s.readInt();
	}
}
