/*
 * Simulates the physics-driven pieces of a Board. Each static factory builds one layout of Body
 * objects, distance constraints and Polygon outlines, selected by kindCode. An activate method can
 * turn the end of a chain into an attached part, selected by phase. Each update steps the bodies,
 * re-applies the constraints in layoutNodes and rebuilds the polygons that draw and the hit tests
 * read. hitByProjectile and hitByBullet store the hit velocity in tmpD, turn it into pushes and
 * pass damage to applyHit, which may call destroy; save and load need arrays already built by the
 * same factory and activate calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A game object made up of several {@link Body} objects held together by
 * distance constraints, with {@link Polygon} shapes for collision. The kind
 * code selects the layout of the unit; chain units can carry an attached part
 * whose layout is selected by the phase.
 */
public final class Unit implements Persistable, Actor, IntHandler {
	/** The type of this Unit. */
	private byte kindCode;

	/** The type of the part attached to the end of the node chain, or 0. */
	private byte phase;

	/** Push strength of a Ball2 hit on a kind 0 unit. */
	private static final int hitRangeA = Units.ten + Units.one;

	/** Push strength of a hit on a kind 8 unit. */
	private static final int hitRangeB = Units.ten + Units.one;

	/** Push strength of a hit on a kind 3 unit. */
	private static final int hitRangeC = Units.ten + Units.one;

	/** Push strength of a hit on a kind 5 unit. */
	private static final int turnRangeA = 3 << Units.shift;

	/** Push strength of a hit on a kind 7 unit. */
	private static final int bigRange = 10 << Units.shift;

	/** Push strength of a hit on an attached phase 1 part. */
	private static final int smallRange = 5 << Units.shift;

	/** Push strength of a hit on an attached phase 2 or 3 part. */
	private static final int alertRange = 12 << Units.shift;

	/** Push strength of a hit on an attached phase 4 part. */
	private static final int blastRadius = Units.ten;

	/** Scale of the push given to a part that breaks off. */
	private static final int pushFactor = (Units.one << Units.shift) / (3 << Units.shift);

	/** Scales the pushes caused by bullets. */
	private static final int damageScale = Units.threeQuarters;

	/** Last constructor argument of most bodies. */
	private static final int bodyWidth = Units.one;

	/** Last constructor argument of the bodies of a row. */
	private static final int shellWidth = Units.half;

	// Values given to Body.angle for each kind of unit or attached part.

	private static final int wheelWidth = Units.one;

	/**
	 * Body.angle of both bodies of a kind 8 unit, set in createWall.
	 */
	private static final int wallHeight = 6160384 / Units.hundred;

	/**
	 * Body.angle of the four bodies of a kind 3 unit.
	 */
	private static final int tankWidth = Units.one;

	/**
	 * Body.angle of the two bodies of a kind 5 unit.
	 */
	private static final int trackWidth = Units.one;

	/**
	 * Body.angle of the four bodies of a kind 7 unit.
	 */
	private static final int mineRadius = 6488064 / Units.hundred;

	/**
	 * Body.angle of the single body of a phase 1 part, set in activateTower.
	 */
	private static final int turretRadius = 6488064 / Units.hundred;

	/**
	 * Body.angle of the four bodies of a phase 2 or 3 part.
	 */
	private static final int coneRadius = 6488064 / Units.hundred;

	/**
	 * Body.angle of the six bodies of a phase 4 part.
	 */
	private static final int spokeWidth = Units.one;

	/**
	 * Body.angle of every node of a kind 1 row.
	 */
	private static final int linkWidth = Units.one;

	/**
	 * Body.angle of every node of a kind 4 fan.
	 */
	private static final int pinWidth = Units.one;

	/**
	 * Body.angle of a crane's swinging node. Inside createBeam, a parameter of the same name hides
	 * this field, so that method uses its argument instead.
	 */
	private static final int beamRadius = 6488064 / Units.hundred;

	/**
	 * Body.angle of both nodes of a kind 6 lift.
	 */
	private static final int gunWidth = Units.one;

	/** Small gap kept between the centre of a kind 3 unit and its arms. */
	private static final int lineGap = Units.one;

	/** Time for which shieldLevel stays raised when targetMode is 2. */
	private static final int maxShieldTicks = (8 << Units.shift << Units.shift) / Units.ten;

	/** How hits change shieldLevel: 1 follows the health, 2 starts a timer. */
	private byte targetMode = 0;

	/** Time left before shieldLevel falls back to 0. */
	private int shieldTimer;

	/** Frame of the skin to draw, changed by hits. */
	private byte shieldLevel = 0;

	/** Frames per unit of health, used when targetMode is 1. */
	private int armorFactor = 0;

	/** The effect spawned when this unit was destroyed; it follows the unit. */
	private BodyState targetTower;

	/** The ID of {@link #targetTower}, or -1. */
	private int targetIndex = -1;

	/** Point at which effects and the skin are placed. */
	public Vec2 position = new Vec2();

	/** Anchor point of the unit. */
	private Vec2 centre = new Vec2();

	/** Fixed end point of a fan's chain. */
	private Vec2 anchor = new Vec2();

	/** Body radius. */
	private int radius;

	/** Link length or limit for constraints. */
	private int height;

	/** Hit radius. */
	private int range;

	/** Size of the unit plus a margin. */
	public int lifeSpan = 0;

	/** Initial hit radius of an attached phase 1 part. */
	private int baseRange;

	/** The object's hit points. */
	public short health;

	/** The health this Unit started with. */
	private short maxHealth;

	/** Percent chance of a bonus drop on a damaging hit. */
	private int dropChance;

	/** The {@link Board} this Unit belongs to. */
	private Board level;

	/** Diagonal length of a four-body frame. */
	private int trackLength;

	/** Outline color. */
	private int primaryColor = 0xFF0000;

	/** Fill color. */
	private int secondaryColor = 0xFF00;

	/** Color of the lines between chain nodes. */
	private int accentColor = 0xFF0000;

	/** Distance of the phase 4 arc points from the part's centre. */
	private int armLength;

	/** Distance of the phase 4 part's centre from the chain end. */
	private int armOffset;

	/** Index of the parent's node that this Unit is attached to. */
	private int index;

	/** Side length of a four-body frame. */
	private int cutArea;

	/**
	 * Thickness of a kind 8 unit's upper band. placeUpperArm and placeLowerArm split the width
	 * height + topHeight across the axis between the bodies. With height 4 and topHeight 10, the
	 * upper band covers offsets -3 to 7 along the upper normal and the lower band covers -7 to -3,
	 * so the two bands meet along one edge.
	 */
	private int topHeight;

	/** Half the width of a lift's box. */
	private int halfWidth;

	/** Rest positions that the bodies of a mine are pulled back to. */
	private Vec2[] pivots = {new Vec2(), new Vec2(), new Vec2(), new Vec2()};

	/** The chain of linked bodies. */
	private Body[] nodes;

	/** The bodies of the unit or of its attached part. */
	private Body[] bodies;

	/** The shapes used in collision detection for this Unit. */
	private Polygon[] shapes;

	/** Whether a destroyed attached part breaks off instead of removing the Unit. */
	private boolean hasTrail;

	/** Accumulated push, applied on the next update. */
	private Vec2 shake = new Vec2();

	/** Identifier. */
	public byte id = -1;

	/**
	 * Reusable vector for the crane spring, the mine pull-back force and the split push in
	 * steerTowardPath.
	 */
	private Vec2 scratch = new Vec2();

	/**
	 * An auxiliary vector that is used in several methods to temporarily store a
	 * vector value that is part of a sequence of math operations. <br>This helps
	 * to avoid creating new vectors, which would clutter the heap.
	 */
	private Vec2 tmpA = new Vec2();

	/**
	 * An auxiliary vector that is used in several methods to temporarily store a
	 * vector value that is part of a sequence of math operations. <br>This helps
	 * to avoid creating new vectors, which would clutter the heap.
	 */
	private Vec2 tmpB = new Vec2();

	/**
	 * An auxiliary vector that is used in several methods to temporarily store a
	 * vector value that is part of a sequence of math operations. <br>This helps
	 * to avoid creating new vectors, which would clutter the heap.
	 */
	private Vec2 tmpC = new Vec2();

	/**
	 * An auxiliary vector that is used in several methods to temporarily store a
	 * vector value that is part of a sequence of math operations. <br>This helps
	 * to avoid creating new vectors, which would clutter the heap.
	 */
	private Vec2 tmpD = new Vec2();

	/**
	 * Units linked to nodes of this chain by linkChildren. destroy removes a child from here and
	 * sets childrenGone once the vector is empty, and save writes the children's ids.
	 */
	private Vector children = new Vector();

	/**
	 * The chain whose node position this unit's centre shares, set by linkChildren; destroy
	 * removes this unit from that chain's children.
	 */
	private Unit parent = null;

	/**
	 * Main skin. When set, draw uses it instead of outlines, and applyHit keeps shieldLevel below
	 * its frame count.
	 */
	private Drawable towerSkin;

	/**
	 * Skin drawn at the centre of kind 0 and 3 units; draw uses the skins only when both this and
	 * towerSkin are set.
	 */
	private Drawable cannonSkin;

	/**
	 * Sprite for a phase 1 part, chosen in activateTower when the loaded resource is not a
	 * Drawable.
	 */
	private Sprite wallSkin;

	/**
	 * Sprite drawn for a lift's box in place of its outline.
	 */
	private Sprite boxSkin;

	/**
	 * Effect name passed to Board.spawnSlotEffect on each hit that leaves the unit with health
	 * above 0.
	 */
	private String soundA;
	/**
	 * Effect name spawned when health reaches 0 or below; the returned effect is kept in
	 * targetTower.
	 */
	private String soundB;

	/**
	 * Skin positions for kinds 0 and 3. Each entry from index 1 on lies radius / 2 + range (minus
	 * lineGap for kind 3) from centre, toward an arm as built. Entry 0 is overwritten by draw as
	 * the rotated drawing position.
	 */
	private Vec2[] pathPoints;

	/**
	 * Set by destroy when the last child leaves. A fan then stops pinning its chain ends to centre
	 * and anchor, and update destroys it once node 0 is off the board by more than radius.
	 */
	private boolean childrenGone;

	/** Whether bodies[0] was replaced by a loose body. */
	private boolean bodyReset;
	/**
	 * Fixed-point scale factors for a lift's phase 1 hit radius, indexed by shieldLevel in
	 * applyHit, so the array needs an entry for every frame the skin can show.
	 */
	private int[] speedTable;

	/**
	 * Private, so units are made only through the static factories below, each of which sets
	 * kindCode and builds the arrays that update, draw and load index.
	 */
	private Unit() {
	}

	/**
	 * Shared setup for all nine factories; each passes its own sizes as radius and height.
	 * maxHealth keeps the starting health for the health-bar percentage and for the score added in
	 * destroy.
	 */
	private void setup(int xPose, int yPose, int blockSize, int patchSize, short patchGap, byte age, Board owner) {
		centre.set(xPose, yPose);
		this.radius = blockSize;
		this.height = patchSize;
		this.health = patchGap;
		this.dropChance = age;
		this.level = owner;
		maxHealth = patchGap;
	}

	public static Unit createTower(int xPos, int yPos, int towerSize, int sightRange, int targetDist, short endurance,
								   byte hardness, Board field, String imageName, String imageNameA) {
		Unit box = new Unit();
		box.kindCode = 0;
		box.phase = 0;
		box.setup(xPos, yPos, towerSize, sightRange, endurance, hardness, field);
		// The extent of the unit plus a margin of 4 << Units.shift.
		box.lifeSpan = towerSize + targetDist + (4 << Units.shift);
		box.range = targetDist;
		box.bodies = new Body[2];
		// Each body sits radius + range from centre on a level line. Example: xPos 100, towerSize
		// 10 and targetDist 5 put them at x 85 and 115, so layoutNodes' length of 2 * (radius +
		// range) = 30 already holds.
		box.bodies[0] = new Body((xPos - towerSize) - targetDist, yPos, bodyWidth);
		box.bodies[1] = new Body((xPos + towerSize) + targetDist, yPos, bodyWidth);
		box.bodies[0].angle = wheelWidth;
		box.bodies[1].angle = wheelWidth;
		// Placeholder points: placeFrontArm overwrites both arrays from bodies[0] before the
		// Polygons are built.
		Vec2[] p0 = new Vec2[4];
		p0[0] = new Vec2(0, 1);
		p0[1] = new Vec2(0, 1);
		p0[2] = new Vec2(0, 1);
		p0[3] = new Vec2(0, 1);
		Vec2[] p1 = new Vec2[4];
		p1[0] = new Vec2(20, 20);
		p1[1] = new Vec2(80, 20);
		p1[2] = new Vec2(80, 40);
		p1[3] = new Vec2(20, 40);
		box.placeFrontArm(p0);
		box.placeFrontArm(p1);
		box.shapes = new Polygon[2];
		box.shapes[0] = new Polygon(p0);
		box.shapes[1] = new Polygon(p1);
		// Replaces the second Polygon's points with the point reflection of the first, so the two
		// arms stay opposite each other.
		box.mirrorShapes();
		box.pathPoints = new Vec2[2];
		box.pathPoints[0] = new Vec2();
		box.pathPoints[1] = new Vec2();
		// The skin point toward body 1, taken while the bodies are level, is rotated by draw to
		// the current axis angle.
		Vec2.difference(box.bodies[1].position, box.bodies[0].position, box.pathPoints[1]);
		box.pathPoints[1].normalize();
		box.pathPoints[1].scale((box.radius >> 1) + box.range);
		box.pathPoints[1].add(box.centre);
		box.bodies[0].enabled = false;
		box.bodies[1].enabled = false;
		// position is the centre object itself, so effects placed at position sit on the centre.
		box.position = box.centre;

		// Skins come from the Board's resource pool, and the cast expects a Drawable for each name
		// given.
		if (imageName != null) {
			box.towerSkin =
					(Drawable) ResourceManager.getInstance().getResource(imageName, Board.poolId);
		}
		if (imageNameA != null) {
			box.cannonSkin =
					(Drawable) ResourceManager.getInstance().getResource(imageNameA, Board.poolId);
		}
		return box;
	}

	public static Unit createWall(int xPos, int yPos, int wallSize, int elevation, int eyeLevel, short durability,
								  byte hardness, Board level, String imageName, String imageNameA, String imageNameB,
								  byte armorMode) {
		Unit box = new Unit();
		box.soundA = imageNameA;
		box.soundB = imageNameB;
		// Unlike the tower, the wall's margin adds no hit range, because range is zero below.
		box.lifeSpan = wallSize + (4 << Units.shift);
		box.kindCode = 8;
		box.phase = 0;
		box.setup(xPos, yPos, wallSize, elevation, durability, hardness, level);
		box.position = box.centre;
		box.topHeight = eyeLevel;
		box.range = Units.zero;
		box.bodies = new Body[2];
		// With range zero, layoutNodes holds these bodies 2 * wallSize apart, centred on centre.
		box.bodies[0] = new Body((xPos - wallSize), yPos, bodyWidth);
		box.bodies[1] = new Body((xPos + wallSize), yPos, bodyWidth);
		box.bodies[0].angle = wallHeight;
		box.bodies[1].angle = wallHeight;
		Vec2[] p0 = new Vec2[4];
		p0[0] = new Vec2(0, 1);
		p0[1] = new Vec2(0, 1);
		p0[2] = new Vec2(0, 1);
		p0[3] = new Vec2(0, 1);
		Vec2[] p1 = new Vec2[4];
		p1[0] = new Vec2(20, 20);
		p1[1] = new Vec2(80, 20);
		p1[2] = new Vec2(80, 40);
		p1[3] = new Vec2(20, 40);
		// Upper band into p0 and lower band into p1; see topHeight for how the two bands share the
		// width.
		box.placeUpperArm(p0);
		box.placeLowerArm(p1);
		box.shapes = new Polygon[2];
		box.shapes[0] = new Polygon(p0);
		box.shapes[1] = new Polygon(p1);
		box.bodies[0].enabled = false;
		box.bodies[1].enabled = false;

		if (imageName != null) {
			box.towerSkin =
					(Drawable) ResourceManager.getInstance().getResource(imageName, Board.poolId);
			// Negative frames-per-health slope used when targetMode is 1: shieldLevel =
			// armorFactor * health + frameCount. Example: 4 frames and durability 20 give -1/5, so
			// health 20 shows frame 0, health 10 shows frame 2, and health 0 gives 4, which is
			// clamped to 3.
			box.armorFactor = -(box.towerSkin.frameCount << Units.shift << Units.shift) / (durability << Units.shift);
		}
		// Selects how hits change shieldLevel in applyHit: 1 follows health through armorFactor, 2
		// raises it for a timed period.
		box.targetMode = armorMode;
		return box;
	}

	public static Unit createTrain(int xPos, int yPos, int trainSize, int warnDist, int triggerDist, short health,
								   byte propulsionCode, Board world, String imageName, String imageNameA) {
		Unit box = new Unit();
		box.kindCode = 3;
		box.phase = 0;
		box.setup(xPos, yPos, trainSize, warnDist, health, propulsionCode, world);
		box.range = triggerDist;
		// The size is the arm reach plus the hit radius plus the same margin as the other
		// factories.
		box.lifeSpan = trainSize + triggerDist + (4 << Units.shift);
		box.bodies = new Body[4];
		box.bodies[0] = new Body(xPos, yPos, bodyWidth);
		// Body 1 starts straight along y at radius + range - lineGap, the arm length that
		// layoutNodes keeps.
		box.bodies[1] = new Body(xPos, (yPos + trainSize) + triggerDist - lineGap, bodyWidth);
		box.bodies[2] = new Body(0, 0, bodyWidth);
		box.bodies[3] = new Body(0, 0, bodyWidth);
		box.bodies[0].angle = tankWidth;
		box.bodies[1].angle = tankWidth;
		box.bodies[2].angle = tankWidth;
		box.bodies[3].angle = tankWidth;
		// Bodies 2 and 3 sit 240 and 480 from body 1 about body 0. With 360 a full turn, as draw's
		// modulo assumes, the three arms end up 120 apart at equal distance.
		Geom.rotatePoint(box.bodies[1].position, box.bodies[0].position, 240,
				box.bodies[2].position);
		Geom.rotatePoint(box.bodies[2].position, box.bodies[0].position, 240,
				box.bodies[3].position);
		for (int k = 0; k < 4; k++) {
			box.bodies[k].enabled = false;
		}
		Vec2[] p0 = new Vec2[4];
		p0[0] = new Vec2(0, 1);
		p0[1] = new Vec2(0, 1);
		p0[2] = new Vec2(0, 1);
		p0[3] = new Vec2(0, 1);
		Vec2[] p1 = new Vec2[4];
		p1[0] = new Vec2(0, 1);
		p1[1] = new Vec2(0, 1);
		p1[2] = new Vec2(0, 1);
		p1[3] = new Vec2(0, 1);
		Vec2[] p2 = new Vec2[4];
		p2[0] = new Vec2(0, 1);
		p2[1] = new Vec2(0, 1);
		p2[2] = new Vec2(0, 1);
		p2[3] = new Vec2(0, 1);
		box.placeSideArm(p0, 1);
		box.placeSideArm(p1, 2);
		box.placeSideArm(p2, 3);
		box.shapes = new Polygon[3];
		box.shapes[0] = new Polygon(p0);
		box.shapes[1] = new Polygon(p1);
		box.shapes[2] = new Polygon(p2);
		// Entry 0 is left as scratch space for draw; entries 1 to 3 each point toward the matching
		// arm body.
		box.pathPoints = new Vec2[4];
		box.pathPoints[0] = new Vec2();
		box.position = box.centre;
		for (int j = 1; j < 4; j++) {
			box.pathPoints[j] = new Vec2();
			Vec2.difference(box.bodies[j].position, box.centre, box.pathPoints[j]);
			box.pathPoints[j].normalize();
			// The skin points sit lineGap short of radius / 2 + range, matching the inset of the
			// arm arithmetic.
			box.pathPoints[j].scale((box.radius >> 1) + box.range - lineGap);
			box.pathPoints[j].add(box.centre);
		}

		if (imageName != null) {
			box.towerSkin =
					(Drawable) ResourceManager.getInstance().getResource(imageName, Board.poolId);
		}
		if (imageNameA != null) {
			box.cannonSkin =
					(Drawable) ResourceManager.getInstance().getResource(imageNameA, Board.poolId);
		}
		return box;
	}

	public static Unit createBeam(int xPos, int yPos, int beamRadius, int beamHeight, short health, byte beamEvent,
								  Board area, int colorA, int colorB, String imageName, String imageNameA,
								  String imageNameB) {
		Unit box = new Unit();
		box.soundA = imageNameA;
		box.soundB = imageNameB;
		box.kindCode = 5;
		box.phase = 0;
		// lifeSpan is computed before setup, which leaves it unchanged.
		box.lifeSpan = beamRadius + (4 << Units.shift);
		box.setup(xPos, yPos, beamRadius, beamHeight, health, beamEvent, area);
		box.primaryColor = colorA;
		box.secondaryColor = colorB;
		box.range = Units.zero;
		box.bodies = new Body[2];
		box.nodes = new Body[1];
		// nodes[0] is the guide point for body 1. update keeps it radius beyond body 0 along y,
		// and layoutNodes pulls body 1 onto it while health is above 0.
		box.nodes[0] = new Body(xPos, (yPos + beamRadius), bodyWidth);
		box.bodies[0] = new Body(xPos, yPos, bodyWidth);
		box.bodies[1] = new Body(xPos, (yPos + beamRadius), bodyWidth);
		box.bodies[0].angle = trackWidth;
		box.bodies[1].angle = trackWidth;
		// position is body 0's own vector, so effects follow body 0.
		box.position = box.bodies[0].position;
		box.pivots[0].set(xPos, yPos);
		box.pivots[1].set(xPos, (yPos + beamRadius));
		Vec2[] p0 = new Vec2[4];
		p0[0] = new Vec2(0, 1);
		p0[1] = new Vec2(0, 1);
		p0[2] = new Vec2(0, 1);
		p0[3] = new Vec2(0, 1);
		// placeBackArm builds a bar height wide and twice radius long, centred on body 0.
		box.placeBackArm(p0);
		box.shapes = new Polygon[1];
		box.shapes[0] = new Polygon(p0);

		if (imageName != null) {
			box.towerSkin =
					(Drawable) ResourceManager.getInstance().getResource(imageName, Board.poolId);
		}
		return box;
	}

	public static Unit createMine(int xPos, int yPos, int mineSize, short mineRange, byte mineYield, Board minefield,
								  String imageName, String imageNameA, String imageNameB) {
		Unit mine = new Unit();
		mine.kindCode = 7;
		mine.phase = 0;
		// A mine has zero radius and height; its size lives in trackLength, and mineRange becomes
		// its health.
		mine.setup(xPos, yPos, Units.zero, Units.zero, mineRange, mineYield, minefield);
		mine.trackLength = mineSize;
		mine.lifeSpan = mineSize + (4 << Units.shift);
		mine.position.copyFrom(mine.centre);
		mine.bodies = new Body[4];
		// Bodies form a diamond hanging from the centre. Example: mineSize 8 puts them at (0,0),
		// (4,4), (0,8) and (-4,4) relative to the centre, giving diagonals of 8 and sides of about
		// 5.66.
		mine.bodies[0] = new Body(xPos, yPos, bodyWidth);
		mine.bodies[0].enabled = false;
		mine.bodies[0].angle = mineRadius;
		// Each pivot records a body's rest spot; update pulls the body back toward it while health
		// is above 0.
		mine.pivots[0].copyFrom(mine.bodies[0].position);
		mine.bodies[1] = new Body((xPos + (mine.trackLength >> 1)), (yPos + (mine.trackLength >> 1)), bodyWidth);
		mine.bodies[1].angle = mineRadius;
		mine.bodies[1].enabled = false;
		mine.pivots[1].copyFrom(mine.bodies[1].position);
		mine.bodies[2] = new Body(xPos, (yPos + mine.trackLength), bodyWidth);
		mine.bodies[2].angle = mineRadius;
		mine.bodies[2].enabled = false;
		mine.pivots[2].copyFrom(mine.bodies[2].position);
		mine.bodies[3] = new Body((xPos - (mine.trackLength >> 1)), (yPos + (mine.trackLength >> 1)), bodyWidth);
		mine.bodies[3].angle = mineRadius;
		mine.bodies[3].enabled = false;
		mine.pivots[3].copyFrom(mine.bodies[3].position);
		// cutArea is the side length that layoutChain holds, and trackLength is the diagonal.
		mine.cutArea = Geom.distance(mine.bodies[0].position, mine.bodies[1].position);
		mine.shapes = new Polygon[1];
		Vec2[] p0 = new Vec2[4];
		p0[0] = new Vec2(0, 1);
		p0[1] = new Vec2(0, 1);
		p0[2] = new Vec2(0, 1);
		p0[3] = new Vec2(0, 1);
		mine.placeTopArm(p0);
		mine.shapes[0] = new Polygon(p0);
		mine.soundA = imageNameA;
		mine.soundB = imageNameB;

		if (imageName != null) {
			mine.towerSkin =
					(Drawable) ResourceManager.getInstance().getResource(imageName, Board.poolId);
			// With targetMode fixed at 2 below, applyHit uses the timer rather than this slope.
			mine.armorFactor = -(mine.towerSkin.frameCount << Units.shift << Units.shift) / (mineRange << Units.shift);
		}
		// Every hit on a mine raises shieldLevel to 1 for maxShieldTicks.
		mine.targetMode = 2;
		return mine;
	}

	public static Unit createRow(int xPos, int yPos, int rowSize, int segmentCount, int accentColor, Board world) {
		Unit box = new Unit();
		box.kindCode = 1;
		// The link length height is rowSize / segmentCount, because the two shifts cancel.
		// segmentCount must be at least 1. The 32767 health marks the row as undamageable until an
		// activate call sets real health.
		box.setup(xPos, yPos, rowSize, (rowSize << Units.shift) / (segmentCount << Units.shift), (short) 32767, (byte) 0,
				world);
		box.accentColor = accentColor;
		box.nodes = new Body[segmentCount];
		for (int k = 0; k < segmentCount; k++) {
			// Nodes hang at equal steps along y. Example: rowSize 40 with 4 segments gives height
			// 10 and nodes at y, y + 10, y + 20 and y + 30.
			box.nodes[k] = new Body(xPos, (yPos + ((k << Units.shift) * box.height >> Units.shift)), shellWidth);
			box.nodes[k].angle = linkWidth;
		}
		// Node 0 starts disabled; layoutNodes also pins it to centre on every update.
		box.nodes[0].enabled = false;
		return box;
	}

	public static Unit createFan(int pivotX, int pivotY, int rotorX, int rotorY, int fanLength, int fanBlades,
								 int bladeColor, Board apron) {
		Unit box = new Unit();
		box.kindCode = 4;
		// height, fanLength / fanBlades, is the link length that layoutNodes holds between nodes.
		box.setup(pivotX, pivotY, fanLength, (fanLength << Units.shift) / (fanBlades << Units.shift), (short) 32767,
				(byte) 0, apron);
		box.accentColor = bladeColor;
		box.anchor.set(rotorX, rotorY);
		box.nodes = new Body[fanBlades];
		// Nodes are first spread along x at the spacing that would reach the anchor; layoutNodes
		// then pins the ends to centre and anchor. Example: an anchor 30 away with 4 nodes gives
		// spacing 10. fanBlades must be at least 2, because fanBlades - 1 is the divisor.
		int k = (Geom.approxDistance(box.centre, box.anchor) << Units.shift) /
				((fanBlades - 1) << Units.shift);
		for (int i = 0; i < fanBlades; i++) {
			box.nodes[i] = new Body((pivotX + ((i << Units.shift) * k >> Units.shift)), pivotY, bodyWidth);
			box.nodes[i].angle = pinWidth;
		}
		return box;
	}

	public static Unit createLift(int xPos, int yPos, int crateHeight, int crateWidth, int crateThickness,
								  int accentColor, Board world, String imageName, int[] busyLevels) {
		Unit crane = new Unit();
		crane.kindCode = 6;
		// The same value serves as radius and as the link length height between the two nodes.
		crane.setup(xPos, yPos, crateHeight, crateHeight, (short) 32767, (byte) 0, world);
		crane.accentColor = accentColor;
		crane.halfWidth = crateWidth >> 1;
		crane.speedTable = busyLevels;
		crane.lifeSpan = crateHeight;
		crane.nodes = new Body[2];
		for (int j = 0; j < 2; j++) {
			// Node 1 starts crateHeight lower in y than node 0, and both nodes are disabled.
			crane.nodes[j] = new Body(xPos, (yPos - ((j << Units.shift) * crane.height >> Units.shift)), bodyWidth);
			crane.nodes[j].angle = gunWidth;
			crane.nodes[j].enabled = false;
			// Each node's force is Tuning.gravity negated; scaling by -Units.one is the negation
			// idiom used throughout this class.
			crane.nodes[j].force.copyFrom(Tuning.gravity);
			crane.nodes[j].force.scale(-Units.one);
		}
		// The box spans crateWidth centred on node 0 across x and crateThickness from node 0's y.
		// Kind 6's update branch leaves shapes as built here.
		Vec2[] p1 = new Vec2[4];
		p1[0] = new Vec2((crane.nodes[0].position.x - (crateWidth >> 1)), crane.nodes[0].position.y);
		p1[1] = new Vec2((crane.nodes[0].position.x + (crateWidth >> 1)), crane.nodes[0].position.y);
		p1[2] =
				new Vec2((crane.nodes[0].position.x + (crateWidth >> 1)), (crane.nodes[0].position.y + crateThickness));
		p1[3] =
				new Vec2((crane.nodes[0].position.x - (crateWidth >> 1)), (crane.nodes[0].position.y + crateThickness));
		crane.shapes = new Polygon[1];
		crane.shapes[0] = new Polygon(p1);

		if (imageName != null) {
			crane.boxSkin =
					(Sprite) ResourceManager.getInstance().getResource(imageName, Board.poolId);
		}
		return crane;
	}

	public static Unit createCrane(int pivotX, int pivotY, int craneArm, int craneSpeed, int accentColor, Board port) {
		Unit crane = new Unit();
		crane.kindCode = 2;
		// craneArm becomes radius, the rest length of the spring in update, and craneSpeed becomes
		// height, the spring strength.
		crane.setup(pivotX, pivotY, craneArm, craneSpeed, (short) 32767, (byte) 0, port);
		crane.accentColor = accentColor;
		crane.nodes = new Body[2];
		crane.nodes[0] = new Body(pivotX, pivotY, bodyWidth);
		crane.nodes[0].enabled = false;
		// Node 1 starts at exactly the rest length below the pivot, so the spring starts with no
		// stretch.
		crane.nodes[1] = new Body(pivotX, (pivotY + craneArm), bodyWidth);
		crane.nodes[1].angle = beamRadius;
		return crane;
	}

	public final void linkChildren(Unit[] entities, int[] ids) {
		for (int k = 0; k < entities.length; k++) {
			// Each child's centre becomes the node's own position vector, so the child follows
			// that node without any per-frame copying. ids needs an entry for each entity.
			entities[k].centre = nodes[ids[k]].position;
			entities[k].index = ids[k];
			entities[k].parent = this;
			if (entities[k].kindCode == 5) {
				// A kind 5 child's bodies and guide node are moved to the new centre with equal
				// previous positions, so they begin with no implied motion.
				entities[k].bodies[0].position.copyFrom(entities[k].centre);
				entities[k].bodies[0].previousPosition.copyFrom(entities[k].centre);
				entities[k].bodies[1].position.copyFrom(entities[k].centre);
				entities[k].bodies[1].position.y = entities[k].centre.y + entities[k].radius;
				entities[k].bodies[1].previousPosition.copyFrom(entities[k].bodies[1].position);
				entities[k].nodes[0].position.copyFrom(entities[k].bodies[1].position);
				entities[k].nodes[0].previousPosition.copyFrom(entities[k].bodies[1].position);
			}
			// Children added here are the ones whose torque a fan forwards to its nodes, and whose
			// ids save records.
			children.addElement(entities[k]);
		}
	}

	public final void activateTower(int turretReach, short health, byte hardness, Board world, String imageName,
									String imageNameA, String imageNameB, boolean ejectsDebris, byte ballMode) {
		hasTrail = ejectsDebris;
		soundA = imageNameA;
		soundB = imageNameB;
		// The part's reach and a margin are added to the chain's existing lifeSpan.
		lifeSpan += turretReach + (4 << Units.shift);
		maxHealth = health;
		bodies = new Body[1];
		// The part's body is the chain's end node itself, so the chain and the part move as one
		// until applyHit swaps in a loose body on destruction.
		bodies[0] = nodes[nodes.length - 1];
		bodies[0].angle = turretRadius;
		position = bodies[0].position;
		range = turretReach;
		baseRange = turretReach;
		nodes[nodes.length - 1].drag = turretReach;
		phase = 1;
		// These values replace the 32767 marker set by the chain factories, so the chain becomes
		// damageable through its part.
		this.health = health;
		dropChance = hardness;
		level = world;
		bodies[0].maxSpeed = bodyWidth;
		if (kindCode == 2) {
			bodies[0].maxSpeed = 3 << Units.shift;
		}
		if (imageName != null) {
			Object image =
					ResourceManager.getInstance().getResource(imageName, Board.poolId);
			// The resource type picks the drawing path: a Drawable goes to towerSkin, and anything
			// else is cast to Sprite for wallSkin. Both get the same negative frames-per-health
			// slope.
			if (image instanceof Drawable) {
				towerSkin = (Drawable) image;
				armorFactor = -(towerSkin.frameCount << Units.shift << Units.shift) / (health << Units.shift);
			} else {
				wallSkin = (Sprite) image;
				armorFactor = -(wallSkin.frameCount << Units.shift << Units.shift) / (health << Units.shift);
			}
		}
		targetMode = ballMode;
	}

	public final void activateBeam(int shockburstSize, boolean shock, short health, byte createEvent, Board minefield,
								   String imageName, String imageNameA, String imageNameB, int colorA, int colorB,
								   boolean isUnstable) {
		hasTrail = isUnstable;
		soundA = imageNameA;
		soundB = imageNameB;
		maxHealth = health;
		this.health = health;
		lifeSpan += shockburstSize + (4 << Units.shift);
		dropChance = createEvent;
		level = minefield;
		primaryColor = colorA;
		secondaryColor = colorB;
		shapes = new Polygon[1];
		trackLength = shockburstSize;
		if (shock) {
			// A true shock flag selects phase 3, whose outline is the four bodies themselves
			// through copyPivots; phase 2 uses the enclosing box from placeTopArm.
			phase = 3;
		} else {
			phase = 2;
		}
		bodies = new Body[4];
		// The part is a diamond like a mine, with side cutArea and diagonal trackLength, but its
		// top corner is the chain's end node, so it hangs from the chain.
		bodies[0] = nodes[nodes.length - 1];
		bodies[0].angle = coneRadius;
		bodies[1] = new Body((nodes[nodes.length - 1].position.x + (trackLength >> 1)),
				(nodes[nodes.length - 1].position.y + (trackLength >> 1)), bodyWidth);
		bodies[1].angle = coneRadius;
		bodies[2] = new Body(nodes[nodes.length - 1].position.x,
				(nodes[nodes.length - 1].position.y + trackLength), bodyWidth);
		bodies[2].angle = coneRadius;
		bodies[3] = new Body((nodes[nodes.length - 1].position.x - (trackLength >> 1)),
				(nodes[nodes.length - 1].position.y + (trackLength >> 1)), bodyWidth);
		bodies[3].angle = coneRadius;
		// position is set to the midpoint of bodies 0 and 2, and update recomputes it the same way
		// each frame.
		Vec2.difference(bodies[2].position, bodies[0].position, tmpA);
		tmpA.scale(Units.half);
		tmpB.copyFrom(bodies[0].position);
		tmpB.add(tmpA);
		position.copyFrom(tmpB);
		cutArea = Geom.distance(bodies[0].position, bodies[1].position);
		Vec2[] p0 = new Vec2[4];
		p0[0] = new Vec2(0, 1);
		p0[1] = new Vec2(0, 1);
		p0[2] = new Vec2(0, 1);
		p0[3] = new Vec2(0, 1);
		if (shock) {
			copyPivots(p0);
		} else {
			placeTopArm(p0);
		}
		shapes[0] = new Polygon(p0);

		if (imageName != null) {
			towerSkin =
					(Drawable) ResourceManager.getInstance().getResource(imageName, Board.poolId);
		}
	}

	public final void activateFrame(int radius, int outerRadius, short health, byte hardness, Board minefield,
									String imageName, String imageNameA, String imageNameB, boolean isUnstable,
									byte targetMode) {
		hasTrail = isUnstable;
		maxHealth = health;
		this.health = health;
		dropChance = hardness;
		level = minefield;
		lifeSpan += radius + (4 << Units.shift);
		phase = 4;
		armLength = outerRadius;
		armOffset = radius;
		soundA = imageNameA;
		soundB = imageNameB;
		shapes = new Polygon[1];
		// The ten outline points alternate between corners at even indices and arc points at odd
		// ones. The corner entries are replaced below by the bodies' own position vectors, so the
		// outline follows the bodies without copying.
		Vec2[] p0 = new Vec2[10];
		p0[0] = new Vec2(0, 1);
		p0[1] = new Vec2(0, 1);
		p0[2] = new Vec2(0, 1);
		p0[3] = new Vec2(0, 1);
		p0[4] = new Vec2(0, 1);
		p0[5] = new Vec2(0, 1);
		p0[6] = new Vec2(0, 1);
		p0[7] = new Vec2(0, 1);
		p0[8] = new Vec2(0, 1);
		p0[9] = new Vec2(0, 1);
		shapes[0] = new Polygon(p0);
		bodies = new Body[6];
		for (int j = 0; j < 6; j++) {
			bodies[j] = new Body(Units.zero, Units.zero, bodyWidth);
			bodies[j].angle = spokeWidth;
		}
		// Body 5 is the frame's centre, armOffset beyond the end node along y.
		bodies[5].position.set(nodes[nodes.length - 1].position.x, (nodes[nodes.length - 1].position.y + radius));
		position = bodies[5].position;
		// Body 0 becomes the end node itself, replacing the Body created for that slot in the
		// loop.
		bodies[0] = nodes[nodes.length - 1];
		shapes[0].points[0] = bodies[0].position;
		for (int i = 0; i < 4; i++) {
			// Each corner is the previous one rotated 288 about body 5. 288 is 360 minus 72, so
			// the five corners end up a fifth of a turn apart. i + 1 << 1 means (i + 1) * 2,
			// because + binds tighter than <<, so the corners land on indices 2 to 8.
			Geom.rotatePoint(bodies[i].position, bodies[5].position, 288, bodies[i + 1].position);
			shapes[0].points[i + 1 << 1] = bodies[i + 1].position;
		}
		// Arc points must be placed before the normals and edge lengths are computed from the full
		// outline.
		updateArcs();
		shapes[0].updateNormals();
		shapes[0].computeEdgeLengths();
		// trackLength becomes the pentagon's side and range its diagonal, as built; layoutNodes
		// holds both afterwards.
		trackLength = Geom.distance(bodies[0].position, bodies[1].position);
		range = Geom.distance(bodies[0].position, bodies[2].position);

		if (imageName != null) {
			towerSkin =
					(Drawable) ResourceManager.getInstance().getResource(imageName, Board.poolId);
			armorFactor = -(towerSkin.frameCount << Units.shift << Units.shift) / (health << Units.shift);
		}
		this.targetMode = targetMode;
	}

	/** Places the odd outline points of the phase 4 shape between its corners, at armLength from the centre. */
	private void updateArcs() {
		// Odd points 1 to 9 are placed, so point 9 closes the outline back toward point 0.
		for (int j = 1; j <= 9; j += 2) {
			// 324 is 360 minus 36, half the 72 step between corners in the same direction, so each
			// odd point starts midway in angle between its two corners. It is then set armLength
			// from the centre. Example: armOffset 10 with armLength 4 gives a five-pointed star.
			Geom.rotatePoint(shapes[0].points[j - 1], bodies[5].position, 324, shapes[0].points[j]);
			Vec2.difference(shapes[0].points[j], bodies[5].position, tmpD);
			tmpD.normalizeRough();
			tmpD.scale(armLength);
			Vec2.sum(tmpD, bodies[5].position, shapes[0].points[j]);
		}
	}

	private void placeSideArm(Vec2[] quad, int partIndex) {
		Vec2.difference(bodies[partIndex].position, centre, tmpA);
		// tmpC becomes the point range - lineGap from centre toward the arm body, which
		// layoutNodes keeps radius + range - lineGap away. Example: radius 20, range 10 and
		// lineGap 1 give a body at 29 and tmpC at 9.
		tmpA.scale(((range - lineGap) << Units.shift) / (radius + range - lineGap));
		tmpC.copyFrom(centre);
		tmpC.add(tmpA);
		Vec2.difference(bodies[partIndex].position, tmpC, tmpA);
		// tmpB is perpendicular to the arm and scaled to half of height, so the quad is height
		// wide and runs from tmpC out to the body.
		tmpB.set(-tmpA.y, tmpA.x);
		tmpB.normalizeRough();
		tmpB.scale(height >> 1);
		Vec2.sum(tmpB, tmpC, quad[1]);
		Vec2.sum(quad[1], tmpA, quad[0]);
		tmpB.scale(-Units.one);
		Vec2.sum(tmpC, tmpB, quad[2]);
		Vec2.sum(quad[2], tmpA, quad[3]);
	}

	private void placeFrontArm(Vec2[] quad) {
		Vec2.difference(bodies[0].position, centre, tmpA);
		// Works like placeSideArm without lineGap and always toward body 0. Example: radius 10 and
		// range 5 put the body 15 from centre, so the quad covers 5 to 15 along the axis.
		tmpA.scale((range << Units.shift) / (radius + range));
		tmpC.copyFrom(centre);
		tmpC.add(tmpA);
		Vec2.difference(bodies[0].position, tmpC, tmpA);
		tmpB.set(-tmpA.y, tmpA.x);
		tmpB.normalizeRough();
		tmpB.scale(height >> 1);
		Vec2.sum(tmpB, tmpC, quad[1]);
		Vec2.sum(quad[1], tmpA, quad[0]);
		tmpB.scale(-Units.one);
		Vec2.sum(tmpC, tmpB, quad[2]);
		Vec2.sum(quad[2], tmpA, quad[3]);
	}

	private void placeBackArm(Vec2[] quad) {
		// Example: body 0 at (0,0), body 1 at (0,10) and height 4 give the rectangle x -2 to 2, y
		// -10 to 10, a bar centred on body 0.
		Vec2.difference(bodies[1].position, bodies[0].position, tmpA);
		tmpB.set(tmpA.y, -tmpA.x);
		tmpB.normalizeRough();
		tmpB.scale(height >> 1);
		Vec2.sum(bodies[0].position, tmpB, quad[2]);
		tmpB.scale(-Units.one);
		Vec2.sum(bodies[0].position, tmpB, quad[1]);
		Vec2.sum(quad[1], tmpA, quad[0]);
		Vec2.sum(quad[2], tmpA, quad[3]);
		// Moving two corners back by the full body 0 to body 1 vector extends the bar to the far
		// side of body 0.
		tmpA.scale(-Units.one);
		quad[1].add(tmpA);
		quad[2].add(tmpA);
	}

	private void placeTopArm(Vec2[] quad) {
		// Builds the box around a diamond. Example: bodies (0,0), (4,4), (0,8) and (-4,4) give
		// tmpD (4,0) and corners (-4,0), (4,0), (4,8) and (-4,8).
		Vec2.difference(bodies[2].position, bodies[0].position, tmpC);
		Vec2.difference(bodies[1].position, bodies[3].position, tmpD);
		tmpD.scale(Units.half);
		Vec2.sum(bodies[0].position, tmpD, quad[1]);
		Vec2.sum(quad[1], tmpC, quad[2]);
		Vec2.difference(bodies[0].position, tmpD, quad[0]);
		Vec2.sum(quad[0], tmpC, quad[3]);
	}

	private void placeLowerArm(Vec2[] quad) {
		// tmpA ends as body 1 minus body 0, so the band runs from body 0 to body 1. It is height
		// thick and lies on the opposite side from placeUpperArm's band.
		Vec2.difference(bodies[0].position, bodies[1].position, tmpA);
		tmpB.set(tmpA.y, -tmpA.x);
		tmpB.normalizeRough();
		tmpC.copyFrom(tmpB);
		tmpC.scale((height + topHeight) >> 1);
		tmpA.scale(-Units.one);
		tmpB.scale(((height + topHeight) >> 1) - height);
		Vec2.sum(bodies[0].position, tmpB, quad[2]);
		Vec2.sum(bodies[0].position, tmpC, quad[1]);
		Vec2.sum(quad[1], tmpA, quad[0]);
		Vec2.sum(quad[2], tmpA, quad[3]);
	}

	private void placeUpperArm(Vec2[] quad) {
		// The normal here points the opposite way to placeLowerArm's, and the band between offsets
		// (height - topHeight) / 2 and (height + topHeight) / 2 is topHeight thick.
		Vec2.difference(bodies[1].position, bodies[0].position, tmpA);
		tmpB.set(tmpA.y, -tmpA.x);
		tmpB.normalizeRough();
		tmpC.copyFrom(tmpB);
		tmpB.scale((height + topHeight) >> 1);
		tmpC.scale(-Units.one);
		tmpC.scale(((height + topHeight) >> 1) - height);
		Vec2.sum(bodies[0].position, tmpB, quad[2]);
		Vec2.sum(bodies[0].position, tmpC, quad[1]);
		Vec2.sum(quad[1], tmpA, quad[0]);
		Vec2.sum(quad[2], tmpA, quad[3]);
	}

	private void copyPivots(Vec2[] target) {
		// Copies the first target.length body positions, so a phase 3 part's collision outline is
		// the diamond of its four bodies.
		for (int k = 0; k < target.length; k++) {
			target[k].copyFrom(bodies[k].position);
		}
	}

	/** Makes shapes[1] the point reflection of shapes[0] through the centre. */
	private void mirrorShapes() {
		// Each point p becomes 2 * centre - p. Example: with centre (10, 0), the point (13, 4)
		// maps to (7, -4).
		shapes[1].points[0].x = ((-shapes[0].points[0].x + (centre.x << 1)));
		shapes[1].points[0].y = ((-shapes[0].points[0].y + (centre.y << 1)));
		shapes[1].points[1].x = ((-shapes[0].points[1].x + (centre.x << 1)));
		shapes[1].points[1].y = ((-shapes[0].points[1].y + (centre.y << 1)));
		shapes[1].points[2].x = ((-shapes[0].points[2].x + (centre.x << 1)));
		shapes[1].points[2].y = ((-shapes[0].points[2].y + (centre.y << 1)));
		shapes[1].points[3].x = ((-shapes[0].points[3].x + (centre.x << 1)));
		shapes[1].points[3].y = ((-shapes[0].points[3].y + (centre.y << 1)));
	}

	private void despawnIfOffscreen(int pace) {
		// Only body 0 is tested, against the left, right and high-y edges of the board widened by
		// pace; there is no test past the low-y edge.
		if (bodies[0].position.x < Board.originX - pace ||
				bodies[0].position.x > Board.boardWidth + pace ||
				bodies[0].position.y > Board.boardHeight + pace) {
			destroy();
		}
	}

	/**
	 * Advances the Unit's bodies by the given time step and updates the Unit's
	 * internal Polygons.
	 */
	public final void update(int dt) {
		int dist;
		switch (kindCode) {
			// Both bodies are stepped, re-spaced and recentred before the outlines are rebuilt
			// from them. Normals are updated after the points because they are derived from them.
			case 0:
			case 8:
				bodies[0].step(dt);
				bodies[1].step(dt);
				layoutNodes();
				if (kindCode == 0) {
					placeFrontArm(shapes[0].points);
					mirrorShapes();
					shapes[0].updateNormals();
					shapes[1].updateNormals();
				} else {
					placeUpperArm(shapes[0].points);
					placeLowerArm(shapes[1].points);
					shapes[0].updateNormals();
					shapes[1].updateNormals();
				}
				break;
			case 1:
			case 6:
				if (nodes.length > 1) {
					// A phase 1 hit's push waits in shake and is handed to the end node's torque
					// before stepping. Clearing shake afterwards gives each push to the node once.
					// A single-node chain gets nothing, since its only node is pinned.
					nodes[nodes.length - 1].torque.copyFrom(shake);
				}
				for (int j = 0; j < nodes.length; j++) {
					nodes[j].step(dt);
				}
				layoutNodes();
				shake.set(Units.zero, Units.zero);
				break;
			case 2:
				// Crane spring: h is the stretch beyond the rest length radius, and node 1
				// accelerates by -h * height along the arm. Example: radius 20, a node 25 away and
				// height worth half of Units.one give 2.5 back toward the pivot; a node closer
				// than radius is pushed outward.
				Vec2.difference(nodes[1].position, nodes[0].position, scratch);
				dist = scratch.roughMagnitude();
				int h = dist - radius;
				scratch.normalizeRough();
				scratch.scale(-(h * height >> Units.shift));
				nodes[1].acceleration.copyFrom(scratch);
				nodes[1].torque.copyFrom(shake);
				nodes[1].step(dt);
				// Node 0 is put back on centre after the step, so only node 1 swings.
				nodes[0].position.copyFrom(centre);
				shake.set(Units.zero, Units.zero);
				break;
			case 3:
				// The centre body is stepped too, but layoutNodes puts it back on centre.
				for (int k = 0; k < 4; k++) {
					bodies[k].step(dt);
				}
				layoutNodes();
				for (int j = 0; j < 3; j++) {
					placeSideArm(shapes[j].points, j + 1);
				}
				shapes[0].updateNormals();
				shapes[1].updateNormals();
				shapes[2].updateNormals();
				break;
			case 4:
				for (int j = 0; j < nodes.length; j++) {
					nodes[j].step(dt);
				}
				// Each child's bodies[1].torque is copied to the node it hangs from, so a push on
				// a child moves the fan's chain. Every child must therefore have at least two
				// bodies.
				for (int j = 0; j < children.size(); j++) {
					nodes[((Unit) children.elementAt(j)).index].torque.copyFrom(
							((Unit) children.elementAt(j)).bodies[1].torque);
				}
				layoutNodes();
				shake.set(Units.zero, Units.zero);
				// Once the last child is gone and node 0 is off the board by more than radius, the
				// fan removes itself.
				if (childrenGone && (nodes[0].position.x < Board.originX - radius ||
						nodes[0].position.x > Board.boardWidth + radius ||
						nodes[0].position.y > Board.boardHeight + radius)) {
					destroy();
				}
				break;
			case 5:
				bodies[0].step(dt);
				bodies[1].step(dt);
				// The push is set after the step, so it is in place for the next call to step.
				bodies[1].torque.copyFrom(shake);
				// The guide node stays radius beyond body 0 along y, which is where layoutNodes
				// pulls body 1.
				nodes[0].position.set(bodies[0].position.x, (bodies[0].position.y + radius));
				layoutNodes();
				placeBackArm(shapes[0].points);
				shapes[0].updateNormals();
				shake.set(Units.zero, Units.zero);
				// applyHit does not destroy kind 5; a dead beam stays until it is two radii off
				// the board.
				if (health <= 0) {
					despawnIfOffscreen(radius << 1);
				}
				break;
			case 7:
				for (int j = 0; j < bodies.length; j++) {
					bodies[j].step(dt);
					// As with kind 5, each body's push is stored after its step, so it is used on
					// the next step.
					bodies[j].torque.copyFrom(shake);
					if (health > 0) {
						// While alive, each body's force points from the body to its rest pivot,
						// so a displaced body is drawn back. The force is not updated once health
						// is at or below 0.
						Vec2.difference(pivots[j], bodies[j].position, scratch);
						bodies[j].force.copyFrom(scratch);
					}
				}
				// position becomes the diamond's centre, the midpoint of bodies 0 and 2. Example:
				// (0,0) and (0,8) give (0,4).
				Vec2.difference(bodies[2].position, bodies[0].position, tmpA);
				tmpA.scale(Units.half);
				tmpB.copyFrom(bodies[0].position);
				tmpB.add(tmpA);
				position.copyFrom(tmpB);
				layoutNodes();
				placeTopArm(shapes[0].points);
				shapes[0].updateNormals();
				shake.set(Units.zero, Units.zero);
				if (health <= 0) {
					despawnIfOffscreen(trackLength << 1);
				}
				break;
		}
		switch (phase) {
			case 1:
				// For kinds 2 and 6, bodies[0] is stepped only after applyHit has replaced it with
				// a loose body; every other kind steps it on every update.
				if (kindCode != 2 && kindCode != 6) {
					bodies[0].step(dt);
				}
				if (hasTrail && health <= 0) {
					if (kindCode == 2 || kindCode == 6) {
						bodies[0].step(dt);
					}
					despawnIfOffscreen(range << 1);
				}
				break;
			case 2:
			case 3:
				for (int j = 0; j < bodies.length; j++) {
					bodies[j].step(dt);
				}
				// layoutNodes runs here a second time this update, re-applying the chain
				// constraints together with the part's frame.
				layoutNodes();
				Vec2.difference(bodies[2].position, bodies[0].position, tmpA);
				tmpA.scale(Units.half);
				tmpB.copyFrom(bodies[0].position);
				tmpB.add(tmpA);
				position.copyFrom(tmpB);
				if (phase == 2) {
					placeTopArm(shapes[0].points);
				} else {
					copyPivots(shapes[0].points);
				}
				shapes[0].updateNormals();
				// A broken-off part stays with the unit until its body 0 is trackLength off the
				// board; destroy then clears the phase.
				if (hasTrail && health <= 0) {
					despawnIfOffscreen(trackLength);
				}
				break;
			case 4:
				for (int j = 0; j < 6; j++) {
					bodies[j].step(dt);
				}
				layoutNodes();
				updateArcs();
				shapes[0].updateNormals();
				if (hasTrail && health <= 0) {
					despawnIfOffscreen(armOffset << 1);
				}
				break;
		}
		switch (targetMode) {
			case 2:
				if (shieldLevel != 0) {
					// The timer counts down by dt from the maxShieldTicks set in applyHit, and the
					// skin returns to frame 0 when it runs out.
					shieldTimer -= dt;
					if (shieldTimer <= 0) {
						shieldLevel = 0;
					}
				}
				break;
		}
		if (targetTower != null) {
			// The tracked effect is dropped once its id no longer equals the id recorded when it
			// was spawned; otherwise it is moved to position.
			if (targetTower.id != targetIndex) {
				targetTower = null;
				targetIndex = -1;
			} else {
				targetTower.posX = position.x;
				targetTower.posY = position.y;
			}
		}
	}

	/**
	 * Tests whether this unit has collided with the specified Unit.
	 * @param other The collision candidate.
	 * @param pace The collision radius.
	 * @return Whether this Unit happens to touch the specified Unit.
	 */
	public final boolean collidesWithUnit(Unit other, int pace) {
		// Only units of the same kind can collide, and only kinds 1 and 6 are tested; every other
		// kind returns false.
		if (kindCode != other.kindCode) {
			return false;
		}
		switch (kindCode) {
			case 1:
				// Two rows touch only when both carry an attached part, and the test is between
				// their end nodes as discs.
				if (phase != 0 && other.phase != 0 &&
						Physics.collideDiscs(nodes[nodes.length - 1], other.nodes[other.nodes.length - 1],
								pace)) {
					return true;
				}
				break;
			case 6:
				if (Physics
						.collideDiscs(nodes[nodes.length - 1], other.nodes[other.nodes.length - 1], pace)) {
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Pushes the given body along the stored hit velocity, more strongly the
	 * closer the hit point lies to the body along its axis.
	 * @param bp The hit point.
	 * @param index The index of the body that is pushed.
	 * @param breakage The strength of the push.
	 */
	private void aimAtTarget(Vec2 bp, int index, int breakage) {
		// tmpD must already hold the hit velocity, which every caller copies in first.
		Vec2.difference(bp, bodies[index].position, tmpA);
		Vec2.difference(centre, bodies[index].position, tmpB);
		tmpB.normalizeRough();
		// factor is how far the hit point lies from the body toward centre along that axis.
		int factor = Vec2.dot(tmpB, tmpA);
		int h = radius - factor;
		// f is 1 at the body and falls to 0 at radius toward centre. Example: radius 10 with a hit
		// 4 inward gives 0.6. Hits beyond the body give more than 1, and hits deeper than radius
		// give a negative value.
		int f = (h << Units.shift) / radius;
		tmpD.normalizeRough();
		tmpD.scale(f);
		tmpD.scale(breakage);
		// The push goes both to the body's torque and to shake, which the next update clears or
		// forwards.
		bodies[index].torque.copyFrom(tmpD);
		shake.copyFrom(tmpD);
	}

	/**
	 * Splits a push along the stored hit velocity between bodies 1 and 3,
	 * according to where the hit point lies between them.
	 * @param bp The hit point.
	 * @param bounceFactor The strength of the push.
	 */
	private void steerTowardPath(Vec2 bp, int bounceFactor) {
		Vec2.difference(bp, bodies[1].position, tmpA);
		Vec2.difference(bodies[3].position, bodies[1].position, tmpB);
		tmpB.normalizeRough();
		// factor is how far the hit lies from body 1 along the body 1 to body 3 diagonal, whose
		// length is trackLength.
		int factor = Vec2.dot(tmpB, tmpA);
		int h2 = trackLength - factor;
		// The push is split by position. Example: trackLength 8 with a hit 2 from body 1 gives
		// body 3 a quarter and body 1 three quarters, so the shares add up to the whole push.
		int f1 = (factor << Units.shift) / trackLength;
		int f2 = (h2 << Units.shift) / trackLength;
		tmpD.normalizeRough();
		tmpD.scale(bounceFactor);
		scratch.copyFrom(tmpD);
		tmpD.scale(f1);
		bodies[3].torque.copyFrom(tmpD);
		scratch.scale(f2);
		bodies[1].torque.copyFrom(scratch);
	}

	/**
	 * Tests whether this Unit has collided with the specified Ball2, and if
	 * collision did occur, updates the state of the unit.
	 * @param bp The Ball2 to test for collision.
	 * @return Whether this unit has hit a Ball2.
	 */
	public final boolean hitByProjectile(Ball2 bp) {
		// A dead unit ignores balls altogether.
		if (health <= 0) {
			return false;
		}
		boolean hit = false;
		switch (kindCode) {
			case 0:
				// Kind 0 deflects balls off its hit disc and arms and pushes the arms, but this
				// branch never sets hit, so no damage comes from it; kind 3 behaves the same.
				tmpD.copyFrom(bp.velocity);
				Physics.collidePointRadius(bp, centre, range);
				// These arm tests pass 2 to Physics.collideSkipping, where kind 3 uses
				// Physics.collide.
				if (Physics.collideSkipping(bp, shapes[0], 2)) {
					aimAtTarget(bp.position, 0, hitRangeA);
				}
				if (Physics.collideSkipping(bp, shapes[1], 2)) {
					aimAtTarget(bp.position, 1, hitRangeA);
				}
				break;
			case 3:
				Physics.collidePointRadius(bp, centre, range);
				tmpD.copyFrom(bp.velocity);
				if (Physics.collide(bp, shapes[0])) {
					aimAtTarget(bp.position, 1, hitRangeC);
				}
				if (Physics.collide(bp, shapes[1])) {
					aimAtTarget(bp.position, 2, hitRangeC);
				}
				if (Physics.collide(bp, shapes[2])) {
					aimAtTarget(bp.position, 3, hitRangeC);
				}
				break;
			case 5:
				tmpD.copyFrom(bp.velocity);
				// A hit on the low-y half pushes body 1 and one on the other half pushes body 0.
				if (hit = Physics.collide(bp, shapes[0])) {
					if (bp.position.y < centre.y) {
						aimAtTarget(bp.position, 1, turnRangeA);
					} else {
						aimAtTarget(bp.position, 0, turnRangeA);
					}
				}
				break;
			case 6:
				// A ball bounces off a lift's box without counting as a hit.
				Physics.collide(bp, shapes[0]);
				break;
			case 7:
				tmpD.copyFrom(bp.velocity);
				tmpC.copyFrom(bp.velocity);
				if (hit = Physics.collide(bp, shapes[0])) {
					steerTowardPath(bp.position, bigRange);
				}
				break;
			case 8:
				tmpD.copyFrom(bp.velocity);
				// A ball on the lower band is deflected and pushes body 1 without counting; only
				// the upper band can damage a wall.
				if (Physics.collide(bp, shapes[1])) {
					aimAtTarget(bp.position, 1, hitRangeB);
				} else if (hit = Physics.collide(bp, shapes[0])) {
					aimAtTarget(bp.position, 0, hitRangeB);
				}
				break;
		}
		// For a unit carrying an attached part, the part's test below replaces any hit value set
		// above.
		switch (phase) {
			case 1:
				tmpD.copyFrom(bp.velocity);
				// The phase 1 part is a disc of radius range around its body, and its push waits
				// in shake for the next update.
				if (hit = Physics.collidePointRadius(bp, bodies[0].position, range)) {
					tmpD.scale(smallRange);
					shake.copyFrom(tmpD);
				}
				break;
			case 2:
			case 3:
				tmpD.copyFrom(bp.velocity);
				tmpC.copyFrom(bp.velocity);
				if (hit = Physics.collide(bp, shapes[0])) {
					steerTowardPath(bp.position, alertRange);
				}
				break;
			case 4:
				tmpD.copyFrom(bp.velocity);
				if (hit = Physics.collide(bp, shapes[0])) {
					tmpD.scale(blastRadius);
					// A phase 4 part takes its push at body 5, its centre.
					bodies[5].torque.copyFrom(tmpD);
				}
				break;
		}
		// Damage and effects come only through applyHit, and only when hit is set.
		if (hit) {
			applyHit(bp, null);
		}
		return hit;
	}

	/**
	 * Tests whether this Unit has collided with the specified Bullet, and if
	 * collision did occur, updates the state of the unit.
	 * @param b The Bullet to test for collision.
	 * @return Whether this unit has hit a Bullet.
	 */
	public final boolean hitByBullet(Bullet b) {
		if (health <= 0) {
			return false;
		}
		// Bullets of type 17 or 18 without an owner pass through every unit.
		if (b.owner == null &&
				(b.type == 17 || b.type == 18)) {
			return false;
		}
		boolean hit = false;
		switch (kindCode) {
			case 0:
				tmpD.copyFrom(b.velocity);
				// Unlike a ball, a bullet counts as a hit anywhere within range of the centre,
				// even without touching an arm.
				hit = Geom.distanceTo(b.position, centre) <= range;
				if (Polygon.contains(b.position, shapes[0])) {
					// Bullet pushes are the ball strengths scaled by damageScale in fixed point.
					aimAtTarget(b.position, 0, (hitRangeA * damageScale) >> Units.shift);
					hit = true;
				}
				if (Polygon.contains(b.position, shapes[1])) {
					aimAtTarget(b.position, 1, (hitRangeA * damageScale) >> Units.shift);
					hit = true;
				}
				break;
			case 3:
				tmpD.copyFrom(b.velocity);
				hit = Geom.distanceTo(b.position, centre) <= range;
				if (Polygon.contains(b.position, shapes[0])) {
					aimAtTarget(b.position, 1, (hitRangeC * damageScale) >> Units.shift);
					hit = true;
				}
				if (Polygon.contains(b.position, shapes[1])) {
					aimAtTarget(b.position, 2, (hitRangeC * damageScale) >> Units.shift);
					hit = true;
				}
				if (Polygon.contains(b.position, shapes[2])) {
					aimAtTarget(b.position, 3, (hitRangeC * damageScale) >> Units.shift);
					hit = true;
				}
				break;
			case 5:
				tmpD.copyFrom(b.velocity);
				if (hit = Polygon.contains(b.position, shapes[0])) {
					if (b.position.y < centre.y) {
						aimAtTarget(b.position, 1, (turnRangeA * damageScale) >> Units.shift);
					} else {
						aimAtTarget(b.position, 0, (turnRangeA * damageScale) >> Units.shift);
					}
				}
				break;
			case 6:
				// A bullet inside the box is detached without counting as a hit, unless it is type
				// 18 and the lift holds the 32767 marker.
				if (Polygon.contains(b.position, shapes[0]) && health > 0 && (b.type != 18 || health != 32767)) {
					b.detach();
				}
				break;
			case 7:
				tmpD.copyFrom(b.velocity);
				tmpC.copyFrom(b.velocity);
				if (hit = Polygon.contains(b.position, shapes[0])) {
					steerTowardPath(b.position, (bigRange * damageScale) >> Units.shift);
				}
				break;
			case 8:
				tmpD.copyFrom(b.velocity);
				// A bullet in the lower band pushes body 1 and is detached without counting as a
				// hit, so no damage; only the upper band can damage a wall.
				if (Polygon.contains(b.position, shapes[1])) {
					aimAtTarget(b.position, 1, (hitRangeB * damageScale) >> Units.shift);
					if (health > 0 && (b.type != 18 || health != 32767)) {
						b.detach();
					}
				} else if (hit = Polygon.contains(b.position, shapes[0])) {
					aimAtTarget(b.position, 0, (hitRangeB * damageScale) >> Units.shift);
				}
				break;
		}
		switch (phase) {
			case 1:
				tmpD.copyFrom(b.velocity);
				// The phase 1 test is a plain distance check against range, which a lift rescales
				// through speedTable.
				hit = Geom.distanceTo(b.position, bodies[0].position) <= range;
				if (hit) {
					tmpD.scale((smallRange * damageScale) >> Units.shift);
					shake.copyFrom(tmpD);
				}
				break;
			case 2:
			case 3:
				tmpD.copyFrom(b.velocity);
				tmpC.copyFrom(b.velocity);
				if (hit = Polygon.contains(b.position, shapes[0])) {
					steerTowardPath(b.position, (alertRange * damageScale) >> Units.shift);
				}
				break;
			case 4:
				tmpD.copyFrom(b.velocity);
				if (hit = Polygon.contains(b.position, shapes[0])) {
					tmpD.scale((blastRadius * damageScale) >> Units.shift);
					bodies[5].torque.copyFrom(tmpD);
				}
				break;
		}
		if (hit) {
			applyHit(null, b);
			// A bullet is detached only if the unit survived. Type 18 passes through a unit that
			// holds the 32767 marker.
			if (health > 0) {
				if (b.type != 18 || health != 32767) {
					b.detach();
				}
			}
		}
		return hit;
	}

	private void applyHit(Ball2 ball, Bullet b) {
		// Callers pass exactly one of the two, and the damage comes from that one.
		short damage = 0;
		if (ball == null) {
			damage = b.damage;
		} else {
			damage = ball.damage;
		}
		// 32767 marks an undamageable unit, whose health never changes.
		if (health != 32767) {
			health -= damage;
		}
		// shieldLevel changes only when there is a skin to pick a frame from: any towerSkin, or a
		// wallSkin on a phase 1 part.
		if (towerSkin != null || phase == 1 && wallSkin != null) {
			switch (targetMode) {
				case 1:
					// A zero slope keeps frame 0. Otherwise the frame is armorFactor * health +
					// frameCount in fixed point; see armorFactor for a worked case.
					if (armorFactor == 0) {
						shieldLevel = 0;
					} else {
						if (towerSkin != null) {
							shieldLevel = (byte) (((armorFactor * (health << Units.shift)) >> Units.shift)
									+ (towerSkin.frameCount << Units.shift) >> Units.shift);
						} else if (wallSkin != null) {
							shieldLevel = (byte) (((armorFactor * (health << Units.shift)) >> Units.shift)
									+ (wallSkin.frameCount << Units.shift) >> Units.shift);
						}
					}
					break;
				case 2:
					// A hit on a raised shield does not restart the timer; only the first hit of a
					// period sets it.
					if (shieldLevel == 0) {
						shieldTimer = maxShieldTicks;
						shieldLevel = 1;
					}
					break;
			}
			// The frame is clamped to the skin's range before the lift reads speedTable with it.
			if (shieldLevel < 0) {
				shieldLevel = 0;
			} else if (towerSkin != null && shieldLevel >= towerSkin.frameCount) {
				shieldLevel = (byte) (towerSkin.frameCount - 1);
			} else if (wallSkin != null && shieldLevel >= wallSkin.frameCount) {
				shieldLevel = (byte) (wallSkin.frameCount - 1);
			}
			if (kindCode == 6 && phase == 1) {
				// Example: speedTable[2] worth half of Units.one halves a lift part's hit radius
				// from baseRange once frame 2 shows.
				range = (baseRange * speedTable[shieldLevel]) >> Units.shift;
			}
		}
		// A hit that leaves the unit alive plays soundA at position.
		if (level != null && health > 0) {
			level.spawnSlotEffect(soundA, position.x, position.y, false);
		}
		boolean destroyed = (health <= 0);
		if (destroyed) {
			if (level != null) {
				// The death effect is tracked, and update keeps moving it to position until its id
				// changes.
				targetTower = level.spawnSlotEffect(soundB, position.x, position.y, false);
				if (targetTower != null) {
					targetIndex = targetTower.id;
				}
			}
			// The condition reduces to: the kind is neither 5 nor 7, and either there is no
			// attached part or the part does not break off. Kinds 5 and 7 and breakable parts stay
			// with health at or below 0 until update's off-board check calls destroy.
			if (phase == 0 && kindCode != 5 && kindCode != 7 || (!hasTrail) &&
					kindCode != 5 && kindCode != 7) {
				destroy();
			} else {
				switch (phase) {
					case 1:
					case 2:
					case 3:
					case 4:
						// The part's body 0 was the chain's end node. A new Body at that spot
						// takes its place, so the part leaves while the chain keeps its node.
						bodies[0] =
								new Body(nodes[nodes.length - 1].position.x, nodes[nodes.length - 1].position.y,
										bodyWidth);
						// Recorded so that load recreates a loose body instead of reading into the
						// chain node.
						bodyReset = true;
						if (ball != null) {
							tmpA.copyFrom(tmpD);
						} else if (b != null) {
							tmpA.copyFrom(tmpD);
						}
						// pushFactor is a third of Units.one, so the loose body leaves with a
						// third of the push the hit test left in tmpD.
						tmpA.scale(pushFactor);
						bodies[0].torque.copyFrom(tmpA);
						break;
				}
				switch (kindCode) {
					case 5:
					case 7:
						// A mine's bodies are enabled on death, and its pivot pull stops once
						// health is at or below 0.
						if (kindCode == 7) {
							for (int j = 0; j < bodies.length; j++) {
								bodies[j].enabled = true;
							}
						}
						// A ball's push is reversed for these kinds, while a bullet's push is used
						// as it stands.
						if (ball != null) {
							tmpA.copyFrom(tmpD);
							tmpA.scale(-Units.one);
						} else if (b != null) {
							tmpA.copyFrom(tmpD);
						}
						tmpA.scale(pushFactor);
						bodies[0].torque.copyFrom(tmpA);
						break;
				}
			}
		}
		if (damage > 0) {
			// dropChance acts as a percentage: with 25, the test passes when the remainder is
			// below 25, about a quarter of damaging hits. Chains drop at their end node, other
			// units at centre.
			if (Math.abs(framework.Rand.random.nextInt()) % 100 < dropChance) {
				if (nodes != null) {
					if (level != null) {
						level.tryRandomBonus(nodes[nodes.length - 1].position.x,
								nodes[nodes.length - 1].position.y);
					}
				} else if (level != null) {
					level.tryRandomBonus(centre.x, centre.y);
				}
			}
		}
		if (health != 32767) {
			if (health >= 0) {
				// Example: health 30 of maxHealth 120 gives 25; values outside 0 to 100 are
				// clamped before Board.showHealth.
				byte vol = (byte) ((int) (100 * health) / maxHealth);
				if (vol < 0) {
					vol = 0;
				} else if (vol > 100) {
					vol = 100;
				}
				Board.showHealth(vol);
			}
		}
	}

	private void destroy() {
		// health is zeroed first, so every caller leaves the unit dead. The starting health is
		// added to the score unless it is the 32767 marker.
		health = 0;
		if (maxHealth != 32767)
			GameScreen.addScore(maxHealth);
		// A still-active death effect is registered and released here rather than followed
		// further.
		if (targetTower != null && targetTower.isActive()) {
			targetTower.register();
			targetTower = null;
			targetIndex = -1;
		}
		// A breakable part, or any lift, leaves the unit in place: the phase goes back to 0 and
		// two board counters drop by one. level must be set here, as in the removal branch.
		if (phase != 0 && hasTrail || kindCode == 6) {
			phase = 0;
			level.blockTotal--;
			level.remainingPoints--;
			// A lift gets the 32767 marker back, after which applyHit no longer subtracts damage
			// and isActive returns false.
			if (kindCode == 6) {
				health = 32767;
			}
		} else {
			if (this.parent != null) {
				Unit parent = this.parent;
				// Removing the last child sets the parent's childrenGone, which frees a fan's ends
				// in layoutNodes.
				parent.children.removeElement(this);
				if (parent.children.isEmpty()) {
					parent.childrenGone = true;
				}
			}
			// Every other unit leaves the board through removeEnemy.
			level.removeEnemy(this);
		}
	}

	/** Keeps the four bodies of a frame at their side and diagonal lengths. */
	private void layoutChain() {
		// A single pass: four sides at cutArea, then both diagonals at trackLength, which keeps
		// the diamond from folding.
		for (int i = 0; i <= 0; i++) {
			for (int j = 0; j < 4; j++) {
				Geom.constrain(bodies[j].position, bodies[(j + 1) % 4].position, cutArea, Units.half);
			}
			Geom.constrain(bodies[0].position, bodies[2].position, trackLength, Units.half);
			Geom.constrain(bodies[1].position, bodies[3].position, trackLength, Units.half);
		}
	}

	/**
	 * Applies the distance constraints that hold the Unit's Body objects
	 * together.
	 */
	private void layoutNodes() {
		switch (kindCode) {
			case 0:
			case 8:
				for (int iteration = 0;
					 iteration <= 0; iteration++) {
					// A single pass sets the distance to 2 * (radius + range), passing body 0's
					// maxSpeed as the last argument.
					Geom.constrain(bodies[0].position, bodies[1].position, ((radius + range) << 1),
							bodies[0].maxSpeed);
				}

				// The pair is then shifted so its midpoint is centre. Example: bodies at x 80 and
				// 112 with centre 100 have midpoint 96, so both move by 4 to 84 and 116.
				int midX = (bodies[0].position.x + bodies[1].position.x) >> 1;
				int midY = (bodies[0].position.y + bodies[1].position.y) >> 1;

				int shiftX = centre.x - midX;
				int shiftY = centre.y - midY;

				bodies[0].position.translate(shiftX, shiftY);
				// Shifting the previous positions by the same amount moves the pair without
				// changing the difference between position and previousPosition.
				bodies[0].previousPosition.translate(shiftX, shiftY);
				bodies[1].position.translate(shiftX, shiftY);
				bodies[1].previousPosition.translate(shiftX, shiftY);

				break;
			case 1:
			case 6:
				for (int iteration = 0;
					 iteration <= 0; iteration++) {
					// Node 0 is pinned to centre, which linkChildren may have made a parent node's
					// position. Its previous position is matched afterwards.
					nodes[0].position.copyFrom(centre);
					if (nodes.length > 1) {
						// The first link passes Units.zero as the last argument, while the links
						// further out pass Units.half.
						Geom.constrain(nodes[0].position, nodes[1].position, height, Units.zero);
					}
					nodes[0].previousPosition.copyFrom(nodes[0].position);
					for (int i = 2; i < nodes.length; i++) {
						Geom.constrain(nodes[i - 1].position, nodes[i].position, height, Units.half);
					}
				}

				break;
			case 3:
				bodies[0].position.copyFrom(centre);
				// k is the target distance between neighbouring arm bodies: the arm length R =
				// radius + range - lineGap divided by a fixed constant.
				int k = ((radius + range - lineGap) << Units.shift) / (37814272 / Units.thousand);
				// Three passes pull each arm body to R from body 0 and to k from the next arm (j %
				// 3 + 1 wraps 3 back to 1). Body 0 is put back on centre after each arm, so only
				// the arms shift.
				for (int iteration = 0; iteration < 3; iteration++) {
					for (int j = 1; j < 4; j++) {
						Geom.moveToward(bodies[j].position, bodies[0].position, radius + range - lineGap, Units.half);
						Geom.moveToward(bodies[j].position, bodies[j % 3 + 1].position, k, Units.half);
						bodies[0].position.copyFrom(centre);
					}
				}

				break;
			case 4:
				for (int iteration = 0;
					 iteration <= 0; iteration++) {
					// While children remain, node 0 is pinned to centre and the last node to
					// anchor, with matched previous positions. After childrenGone, both ends move
					// and only the link lengths hold.
					if (!childrenGone) {
						nodes[0].position.copyFrom(centre);
					}
					Geom.constrain(nodes[0].position, nodes[1].position, height, Units.zero);
					if (!childrenGone) {
						nodes[0].previousPosition.copyFrom(nodes[0].position);
					}
					// The middle links start from node 2, because the first and last links are
					// constrained separately with Units.zero.
					for (int i = 2; i < nodes.length - 1; i++) {
						Geom.constrain(nodes[i - 1].position, nodes[i].position, height, Units.half);
					}
					if (!childrenGone) {
						nodes[nodes.length - 1].position.copyFrom(anchor);
					}
					Geom.constrain(nodes[nodes.length - 1].position, nodes[nodes.length - 2].position, height,
							Units.zero);
					if (!childrenGone) {
						nodes[nodes.length - 1].previousPosition.copyFrom(nodes[nodes.length - 1].position);
					}
				}

				break;
			case 5:
				for (int j = 0;
					 j <= 0; j++) {
					// Body 1 is kept radius from body 0. While alive, body 0 is pinned to centre
					// and body 1 is pulled toward nodes[0] with a target length of zero; after
					// death the pair is held only at length radius.
					Geom.constrain(bodies[0].position, bodies[1].position, radius, Units.half);
					if (health > 0) {
						bodies[0].position.copyFrom(centre);
						Geom.constrain(nodes[0].position, bodies[1].position, Units.zero, 589824 / Units.ten);
					}
				}

				break;
			case 7:
				// The mine's diamond uses the same side and diagonal rules as a phase 2 or 3 part.
				layoutChain();
				break;
		}
		switch (phase) {
			case 2:
			case 3:
				layoutChain();
				break;
			case 4:
				for (int iteration = 0;
					 iteration <= 0; iteration++) {
					// Five sides at trackLength and five spokes to body 5 at armOffset, followed
					// by the five diagonals (0-2, 0-3, 1-3, 1-4 and 2-4) at range, keep the
					// pentagon rigid.
					for (int j = 0; j < 5; j++) {
						Geom.constrain(bodies[j].position, bodies[(j + 1) % 5].position, trackLength,
								Units.half);
						Geom.constrain(bodies[j].position, bodies[5].position, armOffset, Units.half);
					}
					for (int j = 0; j < 2; j++) {
						Geom.constrain(bodies[j].position, bodies[j + 2].position, range, Units.half);
						Geom.constrain(bodies[j].position, bodies[j + 3].position, range, Units.half);
					}
					Geom.constrain(bodies[2].position, bodies[4].position, range, Units.half);
				}
				break;
		}
	}

	/**
	 * Renders this Unit using the specified Graphics object.
	 * @param g The Graphics object to be used for drawing.
	 */
	public final void draw(Graphics g) {
		// 255 is only a default; each branch that draws outlines or lines sets its own color
		// first.
		g.setColor(255);
		switch (kindCode) {
			case 0:
				if (towerSkin != null && cannonSkin != null) {
					// rotZ is the angle of the body 0 to body 1 axis, which turns all three skins.
					short rotZ = (short) Geom.angleOf(bodies[1].position.y - bodies[0].position.y,
							bodies[1].position.x - bodies[0].position.x);
					// pathPoints[1] was built toward body 1 while the bodies were level. Rotating
					// it about centre by the current angle gives the first arm skin's spot in
					// pathPoints[0].
					Geom.rotatePoint(pathPoints[1], centre, rotZ, pathPoints[0]);
					Physics.drawDrawable(g, towerSkin, pathPoints[0].x, pathPoints[0].y, rotZ, 0, true);
					// Reflecting through centre (2c - p) gives the opposite arm's spot, matching
					// what mirrorShapes does for the outlines.
					pathPoints[0].x = ((-pathPoints[0].x + (centre.x << 1)));
					pathPoints[0].y = ((-pathPoints[0].y + (centre.y << 1)));
					Physics.drawDrawable(g, towerSkin, pathPoints[0].x, pathPoints[0].y, rotZ, 0, true);
					Physics.drawDrawable(g, cannonSkin, centre.x, centre.y, rotZ, 0, true);
				} else {
					// Screen axes are turned relative to world axes. Unmirrored, world y gives
					// screen x and world x is subtracted from 208 for screen y; mirrored, the
					// subtraction moves to the other axis. Both subtract range to reach the arc's
					// corner.
					int x = 0, y = 0;
					if (!GameScreen.mirrored) {
						x = (centre.y - range) >> Units.shift;
						y = (208 - (centre.x >> Units.shift)) -
								(range >> Units.shift);
					} else {
						x = (208 - (centre.y >> Units.shift)) -
								(range >> Units.shift);
						y = (centre.x >> Units.shift) - (range >> Units.shift);
					}
					g.setColor(primaryColor);
					// (range * (2 << shift)) >> shift >> shift is 2 * range >> shift, the diameter
					// in pixels; kind 3's branch computes the same as (range << 1) >> shift.
					g.drawArc(x, y, (range * (2 << Units.shift)) >>
							Units.shift >> Units.shift,
							((((2 << Units.shift) * range)) >> Units.shift) >> Units.shift, 0, 360);
					Physics.drawPolygon(g, shapes[0], GameScreen.mirrored);
					Physics.drawPolygon(g, shapes[1], GameScreen.mirrored);
				}
				break;
			case 1:
			case 6:
				g.setColor(accentColor);
				for (int i = 0; i < nodes.length - 1; i++) {
					// Each link is a line between neighbouring nodes, mapped with the same axis
					// turn as the arcs; the mirrored mapping uses 207 and subtracts 1.
					if (!GameScreen.mirrored) {
						g.drawLine(nodes[i].position.y >> Units.shift,
								208 - (nodes[i].position.x >> Units.shift),
								nodes[i + 1].position.y >> Units.shift,
								208 - (nodes[i + 1].position.x >> Units.shift));
					} else {
						g.drawLine(207 - (nodes[i].position.y >> Units.shift),
								(nodes[i].position.x >> Units.shift) - 1,
								207 - (nodes[i + 1].position.y >> Units.shift),
								(nodes[i + 1].position.x >> Units.shift) - 1);
					}
				}
				if (kindCode == 6) {
					// Without a sprite, the lift's box outline is drawn; the sprite is placed
					// halfWidth to the low-x side of node 0.
					if (boxSkin == null) {
						g.setColor(primaryColor);
						Physics.drawPolygon(g, shapes[0], GameScreen.mirrored);

					} else {
						Physics.drawSpriteFlipped(g, boxSkin, nodes[0].position.x - halfWidth - 1,
								nodes[0].position.y - 1, 0);
					}
				}
				break;
			case 2:
				g.setColor(accentColor);
				// The crane's arm line is hidden once health is at or below 0.
				if (health > 0) {
					if (!GameScreen.mirrored) {
						g.drawLine(nodes[0].position.y >> Units.shift,
								208 - (nodes[0].position.x >> Units.shift),
								nodes[1].position.y >> Units.shift,
								208 - (nodes[1].position.x >> Units.shift));
					} else {
						g.drawLine(207 - (nodes[0].position.y >> Units.shift),
								(nodes[0].position.x >> Units.shift) - 1,
								207 - (nodes[1].position.y >> Units.shift),
								(nodes[1].position.x >> Units.shift) - 1);
					}
				}
				break;
			case 3:
				if (towerSkin != null && cannonSkin != null) {
					for (int o = 1; o < 4; o++) {
						short rotZ = (short) Geom.angleOf(bodies[o].position.y - bodies[0].position.y,
								bodies[o].position.x - bodies[0].position.x);
						// Each arm skin is placed by rotating its pathPoints entry about centre by
						// the arm's angle plus 90 and a further 120 for each arm after the first,
						// wrapped below 360.
						Geom.rotatePoint(pathPoints[o], centre, (rotZ + 90 +
										(120 * (o - 1))) %
										360, pathPoints[0]);
						Physics.drawDrawable(g, towerSkin, pathPoints[0].x, pathPoints[0].y, rotZ, 0, true);
					}

					short rotZ = (short) Geom.angleOf(bodies[1].position.y - bodies[0].position.y,
							bodies[1].position.x - bodies[0].position.x);
					Physics.drawDrawable(g, cannonSkin, centre.x, centre.y, rotZ, 0, true);

				} else {

					int x = 0, y = 0;

					if (!GameScreen.mirrored) {
						x = (centre.y - range) >> Units.shift;
						y = (208 - (centre.x >> Units.shift)) -
								(range >> Units.shift);
					} else {
						x = 208 - (centre.y >> Units.shift) -
								(range >> Units.shift);
						y = (centre.x - range) >> Units.shift;
					}

					g.setColor(primaryColor);

					g.drawArc(x, y, (range << 1) >> Units.shift, (range << 1) >> Units.shift, 0, 360);

					Physics.drawPolygon(g, shapes[0], GameScreen.mirrored);
					Physics.drawPolygon(g, shapes[1], GameScreen.mirrored);
					Physics.drawPolygon(g, shapes[2], GameScreen.mirrored);
				}
				break;
			case 4:
				g.setColor(accentColor);
				for (int i = 0; i < nodes.length - 1; i++) {
					if (!GameScreen.mirrored) {
						g.drawLine(nodes[i].position.y >> Units.shift,
								208 - (nodes[i].position.x >> Units.shift),
								nodes[i + 1].position.y >> Units.shift,
								208 - (nodes[i + 1].position.x >> Units.shift));
					} else {
						g.drawLine(208 - (nodes[i].position.y >> Units.shift),
								nodes[i].position.x >> Units.shift,
								208 - (nodes[i + 1].position.y >> Units.shift),
								nodes[i + 1].position.x >> Units.shift);
					}
				}
				break;
			case 5:
				if (towerSkin == null) {
					// A color of -65281 switches off that layer, so the fill and the outline can
					// each be left out.
					if (secondaryColor != -65281) {
						g.setColor(secondaryColor);
						Physics.fillPolygon(g, shapes[0], GameScreen.mirrored);
					}
					if (primaryColor != -65281) {
						g.setColor(primaryColor);
						Physics.drawPolygon(g, shapes[0], GameScreen.mirrored);
					}
				} else {
					short rotZ = (short) Geom.angleOf(bodies[0].position.y - bodies[1].position.y,
							bodies[0].position.x - bodies[1].position.x);
					Physics.drawDrawable(g, towerSkin, bodies[0].position.x, bodies[0].position.y,
							rotZ, 0, true);
				}
				break;
			case 7:
				if (towerSkin == null) {
					g.setColor(primaryColor);
					Physics.drawPolygon(g, shapes[0], GameScreen.mirrored);
				} else {
					// The skin turns with the body 2 to body 0 diagonal and shows shieldLevel as
					// its frame.
					short rotZ = (short) Geom.angleOf(bodies[0].position.y - bodies[2].position.y,
							bodies[0].position.x - bodies[2].position.x);
					Vec2.difference(bodies[2].position, bodies[0].position, tmpA);
					// Dividing by 2 << Units.shift halves tmpA, so the skin is drawn at the
					// diamond's centre.
					tmpA.divide(2 << Units.shift);
					tmpA.add(bodies[0].position);
					Physics.drawDrawable(g, towerSkin, tmpA.x, tmpA.y, rotZ, shieldLevel, true);
				}
				break;
			case 8:
				if (towerSkin == null) {
					if (secondaryColor != -65281) {
						g.setColor(secondaryColor);
						Physics.fillPolygon(g, shapes[0], GameScreen.mirrored);
						Physics.fillPolygon(g, shapes[1], GameScreen.mirrored);
					}
					if (primaryColor != -65281) {
						g.setColor(primaryColor);
						Physics.drawPolygon(g, shapes[0], GameScreen.mirrored);
						Physics.drawPolygon(g, shapes[1], GameScreen.mirrored);
					}
				} else {
					short rotZ = (short) Geom.angleOf(bodies[0].position.y - bodies[1].position.y,
							bodies[0].position.x - bodies[1].position.x);
					Physics.drawDrawable(g, towerSkin, centre.x, centre.y, rotZ, shieldLevel, true);
				}
				break;
		}
		switch (phase) {
			case 1:
				if (towerSkin != null) {
					// The part's skin turns with the last chain link, from the end node toward the
					// node before it.
					short rotZ = (short) Geom.angleOf(nodes[nodes.length - 2].position.y - nodes[nodes.length -
									1].position.y,
							nodes[nodes.length - 2].position.x - nodes[nodes.length - 1].position.x);

					Physics.drawDrawable(g, towerSkin, bodies[0].position.x, bodies[0].position.y, rotZ,
							shieldLevel, true);
				} else if (wallSkin != null) {
					// The sprite's corner is offset by baseRange toward lower x and y from body 0,
					// whatever range currently is.
					Physics.drawSpriteFlipped(g, wallSkin, bodies[0].position.x - baseRange,
							bodies[0].position.y - baseRange, shieldLevel);
				} else {
					g.setColor(primaryColor);
					int startX = 0, startY = 0;
					if (!GameScreen.mirrored) {
						startX = (bodies[0].position.y >> Units.shift) -
								(range >> Units.shift);
						startY = (208 - (bodies[0].position.x >> Units.shift)) -
								(range >> Units.shift);
					} else {
						startX = (208 - (bodies[0].position.y >> Units.shift)) -
								(range >> Units.shift);
						startY = (bodies[0].position.x >> Units.shift) - (range >> Units.shift);
					}
					// The fallback circle uses the current range, so a lift's circle shrinks or
					// grows with speedTable.
					g.drawArc(startX, startY, (range << 1) >> Units.shift, (range << 1) >> Units.shift,
							0, 360);
				}
				break;
			case 2:
			case 3:
				if (towerSkin == null) {
					if (secondaryColor != -65281) {
						g.setColor(secondaryColor);
						Physics.fillPolygon(g, shapes[0], GameScreen.mirrored);
					}
					if (primaryColor != -65281) {
						g.setColor(primaryColor);
						Physics.drawPolygon(g, shapes[0], GameScreen.mirrored);

					}
				} else {
					short rotZ = (short) Geom.angleOf(bodies[0].position.y - bodies[2].position.y,
							bodies[0].position.x - bodies[2].position.x);
					Vec2.difference(bodies[2].position, bodies[0].position, tmpA);
					tmpA.divide(2 << Units.shift);
					tmpA.add(bodies[0].position);
					Physics.drawDrawable(g, towerSkin, tmpA.x, tmpA.y, rotZ, 0, true);
				}
				break;
			case 4:
				if (towerSkin == null) {
					g.setColor(primaryColor);
					Physics.drawPolygon(g, shapes[0], GameScreen.mirrored);
				} else {
					short rotZ = (short) Geom.angleOf(bodies[0].position.y - bodies[5].position.y,
							bodies[0].position.x - bodies[5].position.x);
					Physics.drawDrawable(g, towerSkin, bodies[5].position.x, bodies[5].position.y, rotZ,
							shieldLevel, true);
				}
				break;
		}
	}

	/**
	 * Saves this object to the specified output stream.
	 * @param o The <tt>DataOutputStream</tt> to which data will be written.
	 * @exception IOException If an I/O error occurs.
	 */
	public final void save(DataOutputStream o)
			throws IOException {
		// Only mutable state is written. Layout fields set by the factories, such as kindCode,
		// radius and range, are not, so load must target a unit built the same way.
		o.writeShort(health);
		o.writeByte(phase);
		if (nodes == null) {
			o.writeByte(0);
		} else {
			o.writeByte(nodes.length);
			for (int k = 0; k < nodes.length; k++) {
				nodes[k].write(o);
			}
		}
		// bodyReset is written before the bodies, so load can replace bodies[0] before reading
		// into it.
		o.writeBoolean(bodyReset);
		if (bodies == null) {
			o.writeByte(0);
		} else {
			o.writeByte(bodies.length);
			for (int k = 0; k < bodies.length; k++) {
				bodies[k].write(o);
			}
		}
		if (shapes == null) {
			o.writeByte(0);
		} else {
			o.writeByte(shapes.length);
			for (int k = 0; k < shapes.length; k++) {
				Polygon p = shapes[k];
				// Each array is prefixed with its length as a byte, followed by every element.
				o.writeByte(p.points.length);
				for (int j = 0; j < p.points.length; j++) {
					Physics.writeVec(o, p.points[j]);
				}
				o.writeByte(p.edgeLengths.length);
				for (int j = 0; j < p.edgeLengths.length; j++) {
					o.writeInt(p.edgeLengths[j]);
				}
				o.writeByte(p.edges.length);
				for (int j = 0; j < p.edges.length; j++) {
					Physics.writeVec(o, p.edges[j]);
				}
				o.writeByte(p.normals.length);
				for (int j = 0; j < p.normals.length; j++) {
					Physics.writeVec(o, p.normals[j]);
				}
			}
		}
		Physics.writeVec(o, shake);
		o.writeBoolean(childrenGone);
		if (children != null) {
			// The child count and each id are written as bytes, and load keeps only the children
			// whose ids appear here.
			byte ckCount = (byte) children.size();
			o.writeByte(ckCount);
			for (int k = 0; k < ckCount; k++) {
				o.writeByte(((Unit) children.elementAt(k)).id);
			}
		} else {
			// -1 marks a missing vector, and load then skips the child list.
			o.writeByte(-1);
		}
		o.writeInt(targetIndex);
		o.writeInt(shieldTimer);
		o.writeByte(shieldLevel);
	}

	/**
	 * Loads this object from the specified input stream.
	 * @param in The DataInputStream from which data will be read.
	 * @exception IOException If an I/O error occurs.
	 */
	public final void load(DataInputStream in)
			throws IOException {
		// Fields are read in exactly the order save writes them.
		health = in.readShort();
		phase = in.readByte();
		// The counts serve only as loop bounds: values are read into the existing nodes, bodies
		// and shapes, which must be at least that long.
		byte length = in.readByte();
		for (int k = 0; k < length; k++) {
			nodes[k].read(in);
		}
		bodyReset = in.readBoolean();
		// For a part that had broken off, bodies[0] is swapped for a fresh Body before reading, so
		// the loaded state lands in a loose body and not in the chain's end node.
		if (bodyReset && bodies != null && bodies.length > 0) {
			bodies[0] = new Body();
		}
		length = in.readByte();
		for (int k = 0; k < length; k++) {
			bodies[k].read(in);
		}
		length = in.readByte();
		for (int k = 0; k < length; k++) {
			Polygon p = shapes[k];
			byte len = in.readByte();
			for (int j = 0; j < len; j++) {
				Physics.readVec(in, p.points[j]);
			}
			len = in.readByte();
			for (int j = 0; j < len; j++) {
				p.edgeLengths[j] = in.readInt();
			}
			len = in.readByte();
			for (int j = 0; j < len; j++) {
				Physics.readVec(in, p.edges[j]);
			}
			len = in.readByte();
			for (int j = 0; j < len; j++) {
				Physics.readVec(in, p.normals[j]);
			}
		}
		Physics.readVec(in, shake);
		childrenGone = in.readBoolean();
		// Children whose ids are missing from the saved list are dropped and none are added, so
		// the vector can only shrink on load.
		length = in.readByte();
		if (length != -1) {
			byte[] ckIds = new byte[length];
			for (int k = 0; k < length; k++) {
				ckIds[k] = in.readByte();
			}
			length = (byte) children.size();
			for (int k = length - 1; k >= 0; k--) {
				if (!Physics.containsByte(ckIds, ((Unit) children.elementAt(k)).id)) {
					children.removeElementAt(k);
				}
			}
		}
		targetIndex = in.readInt();
		shieldTimer = in.readInt();
		shieldLevel = in.readByte();
		// The tracked effect is looked up again on the board by its saved id rather than restored
		// from the stream.
		if (level != null) {
			targetTower = level.getEffectByID(targetIndex);
		}
	}

	/**
	 * Returns the identifier of this Unit.
	 * @return The identifier of this Unit.
	 */
	public final byte getKind() {
		// Returns the id field that save writes for children and that load matches them by, not
		// kindCode.
		return id;
	}

	public final boolean isActive() {
		// Units holding the 32767 marker report inactive, except kind 4 fans, which report active
		// despite it.
		if (health == 32767 && kindCode != 4) {
			return false;
		}
		return true;
	}
}
