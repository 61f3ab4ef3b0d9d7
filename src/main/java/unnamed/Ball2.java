/*
 * A bouncing ball held in fixed-point integers that either moves freely on the board or follows a
 * bat (Ship). On a free ball, each update steers speed toward speedLevels[speedIndex] and adds the
 * pull, mirror-mode turns or axis nudges. It then hands off to Ball.update, clamps the ball to the
 * board and removes it once it falls out of sight. An attached ball instead copies the bat's
 * movement. Ghost balls are paired through partner, chase it and ignore several setters. attachTo
 * and detach relaunch the ball through reset, and save and load stream its fields in one fixed
 * order before Ball's own state.
 */
package unnamed;

import app.BreakQuestMIDlet;
import app.Difficulty;
import framework.Rand;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ball2 extends Ball implements Persistable, Actor, IntHandler {
	/**
	 * Shared by every ball and indexed by speedIndex, which reset sets to 1 and setGhost to 3, so
	 * it needs at least four entries, as each speedRanges row has.
	 */
	public static int[] speedLevels;
	public static int maxSpeed;
	public static final byte[] startDamages = {20, 15, 10};
	/**
	 * The casts evaluate to 10, 7 and 5.
	 */
	private static byte[] ghostDamages = {(byte) (0.2 * 50), (byte) (0.14 * 50), (byte) (0.1 * 50)};
	
	/**
	 * Index 0 is used while colorIndex is 0 and index 1 for any other color; the ghost tables
	 * follow the same rule.
	 */
	private final static int[] radii = {3 << Units.shift, 4 << Units.shift};
	private final static int[] ghostRadii = {2 << Units.shift, 3 << Units.shift};
	private final static int[] masses = {Units.one, Units.one + Units.threeQuarters};
	private final static int[] ghostMasses = {Units.half, Units.one};
	/**
	 * Used in update as the size of the acceleration that pushes speed toward its target.
	 */
	private final static int sideOffset = 2 << Units.shift;
	private final static int halfSize = 5 << Units.shift;
	/**
	 * One row per difficulty level, handed out by getSpeedTable.
	 */
	private final static int[][] speedRanges = {
		{320, 416, 496, 160},
		{400, 480, 592, 256},
		{480, 560, 656, 384}
	};
	private final static int[] speedLimits = {512, 768, 896};
	/**
	 * Replaces a near-zero velocity component; it is built like axisThreshold but from 12 instead
	 * of 2, so a nudged component does not fall under the threshold again.
	 */
	private final static int minAxisSpeed = (12 << Units.shift << Units.shift) / Units.hundred;
	private final static int axisThreshold = (2 << Units.shift << Units.shift) / Units.hundred;

	public Vec2 previousPosition = new Vec2();
	public short damage;

	public boolean released = false;

	public Bullet carriedItem;		// a bullet that's locked on the ball

	public boolean ghost;			// a 'fake' ball that follows its partner
	public Ball2 partner;		// the ball paired with this one

	public Ship attachedBat =  null;		// reference to the bat to which we're attached
	public boolean onBat = false;				// true while resting on the bat

	private byte colorIndex = 0;
	// 0 normal, 1 fire, 2 mirror, 3 ghost
	private byte powerMode = 0;


	private byte speedIndex;						// index into speedLevels
	short baseDamage;		// damage as set on reset, restored whenever the power mode changes

	/**
	 * Bat position seen at the last update, so each frame the ball moves by exactly how far the
	 * bat moved.
	 */
	private final Vec2 attachOffset = new Vec2();
	private Sprite sprite;
	private Board board;
	/**
	 * Mirror-mode countdown; when it runs out the ball is turned and the timer redrawn.
	 */
	private int timer;
	private Vec2 aimVector = new Vec2();

	public Ball2(Board board) {
		this.board = board;
		
		ResourceManager resManager = ResourceManager.getInstance();
		Image sptImg = ((Image)resManager.getResource("BALLS",BreakQuestMIDlet.menusResourcesPoolId));
		sprite = new Sprite(sptImg,10,10);
		if (sprite == null) throw new RuntimeException("Couldn't load balls' sprites.");
	}

	/**
	 * Places the ball, restores the normal radius and mass, marks it inactive and aims it along
	 * the given vector at speedLevels[1]; both damage and baseDamage take the given value.
	 */
	public final void reset(int refX, int refY, int unitVectorX, int unitVectorY, short damage) {
		position.set(refX, refY);
		size = radii[0];
		mass = masses[0];
		active = false;

		velocity.set(Units.zero, Units.zero);
		acceleration.set(Units.zero, Units.zero);
		previousPosition.copyFrom(position);

		speedIndex = 1;
		this.damage = damage;
		baseDamage = damage;

		carriedItem = null;
		released = false;

		velocity.set(unitVectorX, unitVectorY);
		// A zero direction leaves the velocity zero.
		velocity.normalizeRough();
		velocity.scale(speedLevels[speedIndex]);
	}

	public final void update(int elapsedTime) {
		if (attachedBat == null ) {
			int currentSpeed;
			
			// Cap the current speed at maxSpeed.
			if ((currentSpeed = velocity.roughMagnitude()) > maxSpeed) {
				velocity.normalizeRough();
				velocity.scale(maxSpeed);
			}
						
			// When the speed already equals the target, acceleration keeps whatever value it had
			// from the last frame.
			if (currentSpeed < speedLevels[speedIndex]) {
				// Accelerate towards the target speed.
				acceleration.set(velocity.x, velocity.y);
				acceleration.normalizeRough();
				acceleration.scale(sideOffset);
			} else if (currentSpeed > speedLevels[speedIndex]) {
				// Slow down towards the target speed.
				acceleration.set(-velocity.x, -velocity.y);
				acceleration.normalizeRough();
				acceleration.scale(sideOffset);
			}
			// Else, the ball is moving at the same speed it should
			
			// Custom gravity
			if (GameScreen.pullingBalls) {
				if (ghost == false) {
					// Adds a downward pull that grows with the speed level; ghosts skip it.
					acceleration.y += (speedLevels[speedIndex] << 1) + Units.one;
				}
			}

			if (powerMode == 2) {
				// Mirror mode: deflect the ball by a random angle every time the timer runs out.
				timer -= ((elapsedTime * Units.thousand) >> Units.shift) >> Units.shift;
				if (timer <= 0) {
					// The new delay is 100 to 249.
					timer = 100 + Math.abs(Rand.random.nextInt()) % 150;
					
					if (Math.abs(Rand.random.nextInt()) % 2 == 0) {
						// Turns by 15 to 29, or on the other branch by 331 to 345, each branch
						// with even odds.
						Geom.rotate(velocity, 15 + Math.abs(Rand.random.nextInt()) % 15, aimVector);
					} else {
						Geom.rotate(velocity, 345 - Math.abs(Rand.random.nextInt()) % 15, aimVector);
					}
					
					velocity.copyFrom(aimVector);
				}				
			} else {
				// Keep the ball from moving along an axis.
				if (Math.abs(velocity.x) <= axisThreshold) {
					// The random draw is discarded but keeps the shared random sequence moving;
					// only one axis is nudged per frame, and always to the positive side.
					Rand.random.nextInt();
					velocity.x = minAxisSpeed;
				} else if (Math.abs(velocity.y) <= axisThreshold) {
					Rand.random.nextInt();
					velocity.y = minAxisSpeed;
				}
			}

			// Record the ball position before movement.
			previousPosition.x = position.x;
			previousPosition.y = position.y;

			// For a ghost this overwrites the whole acceleration, so the speed steering and pull
			// above have no effect; partner must be non-null.
			if (ghost) {
				// Ghost balls are pulled towards their partner.
				Vec2.difference(partner.position, position, acceleration);
			}
			
			super.update(elapsedTime);
			
			if (board != null) {
				// The lower bound reaches Units.thousand past the board so a lost ball can leave
				// the view before it is removed.
				Physics.keepInBounds(this, Board.originX, Board.boardWidth, Board.originY, Board.boardHeight + Units.thousand);
				// si la pelota todavia es visible, no hago nada mas...
				if (position.y + size + 1 < Board.boardHeight) {
					return;
				}
				// A lost real ball takes its partner and both carried lasers with it; a lost ghost
				// is left as it is here.
				if (GameScreen.keepLostBalls == false){
					if (!ghost){
						if(partner != null){
							if(partner.carriedItem != null){
								board.removeLaser(partner.carriedItem);
							}
							board.removeBall(partner);
						}
						if(carriedItem != null){
							board.removeLaser(carriedItem);
						}
						board.removeBall(this);
					}
				} else {
					// bounce
					position.y = Board.boardHeight - size - 1;
					velocity.y = -velocity.y;
				}
			} else // no board
				Physics.keepInBounds(this, Board.originX, Board.boardWidth, Board.originY, Board.boardHeight);
	  	} else {
			// Adding the bat's position and subtracting the one stored last frame moves the ball
			// by the bat's displacement; storing the new position readies the next frame.
			position.add(attachedBat.position);
			position.subtract(attachOffset);
			attachOffset.copyFrom(attachedBat.position);
			
			if (onBat) {
				position.y = attachedBat.position.y - Ship.halfSize - Units.one;
			} else if (attachedBat.straight) {
				position.y  = attachedBat.position.y + Ship.halfSize - attachedBat.hitHeight + attachedBat.speedPx - size - Units.one;		
			} else {
				Geom.placeRelative(attachedBat.tipPoint, position, (attachedBat.arcRadius << Units.shift) + size - Units.one, Units.zero);
			}
		}
	}

	public final void draw(Graphics g) {
		// When mirrored and on the bat, the sprite is drawn one unit left and one unit lower; the
		// frame index is colorIndex plus powerMode.
		if (onBat && GameScreen.mirrored) {
			Physics.drawSpriteFlipped(g, sprite, position.x - halfSize - Units.one, position.y - halfSize + Units.one, (int) colorIndex + powerMode);
		} else {
			Physics.drawSpriteFlipped(g, sprite, position.x - halfSize, position.y - halfSize, (int) colorIndex + powerMode);
		}
	}

	public final boolean tryCatchItem(Bullet bullet) {
		// Only a free ball catches, and bullet types 17 and 18 never are; a hit detaches the
		// bullet and returns true.
		if (attachedBat == null && bullet.type != 17 && bullet.type != 18) {
			if (Physics.collideBalls(this, bullet)) {
				bullet.detach();
				return true;
			}
		} 
		return false;
	}

	public final boolean canBounceOff(Ball2 b) {
		// If either is attached, don't hit other balls.
		if (attachedBat == null && b.attachedBat == null && partner != b && b.partner != this) {
			if (Physics.collideBalls(this, b)) {
				return true;
			}
		}
		return false;
	}

	public final void setColorIndex(byte colorIndex) {
		if (colorIndex == 0) {
			this.colorIndex = colorIndex;
			if (ghost) {
				size = ghostRadii[0];
				mass = ghostMasses[0];
			} else {
				size = radii[0];
				mass = masses[0];
			}
		} else {
			this.colorIndex = colorIndex;
			if (ghost) {
				size = ghostRadii[1];
				mass = ghostMasses[1];
			} else {
				size = radii[1];
				mass = masses[1];
			}
		}
	}

	public final byte getColorIndex() {
		return colorIndex;
	}

	public final void setPowerMode(byte powerMode) {
		// Ghosts ignore this, so their powerMode stays at 3 from setGhost.
		if (ghost) return;

		this.powerMode = powerMode;
		// Damage always restarts from baseDamage, so repeated calls don't stack: base 15 gives 30
		// in mode 1 and back to 15 in any other mode.
		damage = baseDamage;
		if (this.powerMode == 2) {
			timer = 100 + Math.abs(Rand.random.nextInt()) % 150;
		} else if (this.powerMode == 1) {
			// Double the damage
			damage = (short) (damage * 200 / 100);
		}
	}

	public final byte getPowerMode() {
		return powerMode;
	}

	public final void setSpeedIndex(byte speedIndex) {
		if (ghost) return;

		this.speedIndex = speedIndex;
	}

	public final byte getSpeedIndex() {
		return speedIndex;
	}

	public final void attachTo(Ship newAttachedBat) {
		if (ghost) return;
		
		attachedBat = newAttachedBat;
		// updateAttachPosition below reads attachedBat, so it must be set first.
		this.attachedBat.heldPiece = this;
		// Keep delta of offset so we can follow the bat while it moves
		attachOffset.copyFrom(attachedBat.position);

		updateAttachPosition();
	}

	public final void detach() {
		if (attachedBat != null) {
			updateAttachPosition();
			attachedBat.heldPiece = null;
		}

		attachedBat = null;
	}

	private void updateAttachPosition() {
		// reset overwrites baseDamage with the current, possibly doubled damage; saving and
		// restoring it keeps fire mode from compounding.
		short base = baseDamage;
		if (attachedBat.straight) {
			// Launch straight up, adding half of the bat's velocity.
			reset(position.x, position.y,
					Units.zero, -Units.one,
					damage);
			// Adds half the bat's velocity to the upward launch.
			velocity.translate(attachedBat.velocity.x >> 1, attachedBat.velocity.y >> 1);
		} else {
			// Aims along the line from tipPoint to the ball.
			reset(position.x,  position.y,
					position.x - attachedBat.tipPoint.x,
					position.y - attachedBat.tipPoint.y,
					damage);
		}
		baseDamage = base;
	}

	public final void attachOnBat(Ship newAttachedBat) {
		attachedBat = newAttachedBat;
		// Unlike attachTo, this registers the ball as the bat's targetPiece and does no relaunch.
		attachedBat.targetPiece = this;
		onBat = true;
		attachOffset.copyFrom(attachedBat.position);
	}

	public final void releaseFromBat() {
		if (attachedBat != null) {
			onBat = false;
			// Moves the ball to the bat's hit height; attachTo and detach then relaunch it and
			// clear heldPiece.
			position.y = attachedBat.position.y + Ship.halfSize - (attachedBat.hitHeight) - (size);
			attachTo(attachedBat);

			detach();
		} else {
			// Should never happen!
			throw new RuntimeException("Impossible!");
		}
	}

	public final void setGhost(boolean ghost) {
		this.ghost = ghost;
		if (ghost) {
			// Mode 3 shifts the sprite frame by 3; clearing ghost unlinks both sides of the pair
			// but leaves powerMode and speedIndex as they are.
			powerMode = 3;
			speedIndex = 3;
			mass = ghostMasses[colorIndex == 0 ? 0 : 1];
		} else {
			// unlink from partner
			if (partner != null) {
				partner.partner = null;
				partner = null;
			}
			mass = masses[colorIndex == 0 ? 0 : 1];
		}
	}

	/*
	 * Starting speed for the current difficulty.
	 */
	public final static short getStartDamage() {
		// Indexes by difficulty level; level 1 gives 15.
		return (short) startDamages[Difficulty.settings.getDifficulty()];
	}

	/*
	 * Start delay for the current difficulty.
	 */
	public final static short getGhostDamage() {
		return (short) ghostDamages[Difficulty.settings.getDifficulty()];
	}

	/*
	 * Speed table for the current difficulty.
	 */
	public final static int[] getSpeedTable() {
		byte level = Difficulty.settings.getDifficulty();
		return speedRanges[level];
	}

	public final static int getSpeedLimit() {
		byte level = Difficulty.settings.getDifficulty();
		return speedLimits[level];
	}

	public final void save(DataOutputStream output) throws IOException {
		output.writeShort(baseDamage);
		output.writeBoolean(released);
		output.writeBoolean(ghost);
		// Only whether a bat is attached is stored; load reconnects it to board.paddle.
		if (attachedBat == null) {
			output.writeBoolean(false);
		} else {
			output.writeBoolean(true);
		}
		output.writeBoolean(onBat);
		output.writeByte(colorIndex);
		output.writeByte(powerMode);
		output.writeByte(speedIndex);
		output.writeInt(timer);

		super.save(output);
	}

	public final void load(DataInputStream input) throws IOException {
		// reset clears the ball first; the saved short becomes both damage and baseDamage.
		reset(Units.zero, Units.zero, Units.one, Units.one, input.readShort());
		released = input.readBoolean();
		// setGhost runs before setColorIndex so the ghost radius and mass tables are chosen.
		setGhost(input.readBoolean());

		if (input.readBoolean() == true) {
			attachedBat = board.paddle;
		}
		if (input.readBoolean() == true) {
			attachOnBat(board.paddle);
		}
		setColorIndex(input.readByte());
		// Ignored for ghosts, whose powerMode stays 3.
		setPowerMode(input.readByte());
		setSpeedIndex(input.readByte());
		// Read after setPowerMode so the saved countdown replaces the one mode 2 just drew.
		timer = input.readInt();

		// Re-attach to the bat once all fields are restored.
		if (!onBat && attachedBat != null) attachTo(attachedBat);

		super.load(input);
	}

	public final byte getKind() {
		return ((byte)-1);
	}
}
