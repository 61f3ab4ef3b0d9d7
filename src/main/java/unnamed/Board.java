/*
 * Board holds one level of a ball-and-paddle game. `load` reads a binary level description, builds
 * pooled balls, lasers and bonuses plus static blocks, enemies, tile maps, walls and specials, and
 * files them by slot in `objectLists` and `drawLists`, with `updateOrder` and `drawOrder` listing
 * the slots that exist. Each `update` tick advances every object, resolves collisions of balls and
 * lasers against targets, then flushes the `removed*` queues so that nothing leaves a list while
 * it is being iterated, and finally checks for a win or a lost ball. `paint` draws the background,
 * blocks, cached layer image, the other lists, the paddle, effects and text. `save` and `restore`
 * stream the mutable state in one fixed order that both methods must keep in step.
 */
package unnamed;

import app.BreakQuestMIDlet;
import app.Config;
import app.Difficulty;
import app.GameSettings;
import framework.Rand;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

public final class Board {
	public static final int originX = Units.zero;
	/**
	 * The board is 208 pixels square, kept in fixed point by shifting left by `Units.shift`. The
	 * drawing code uses the unshifted 208 directly.
	 */
	public static final int boardWidth = 208 << Units.shift;
	public static final int originY = Units.zero;
	public static final int boardHeight = 208 << Units.shift;

	/**
	 * `Units.one` plus 35 over `Units.hundred`, shifted twice so the division keeps its fraction
	 * bits; `update` adds `Units.half` to this to set the end-of-level delay.
	 */
	private static final int resetTicks = Units.one + (35 << Units.shift << Units.shift) / Units.hundred;

	// number of parameters for each attachment type
	private static final byte[] paramCounts = {0, 9, 11, 10, 1};
	/**
	 * Interval between forced weapon drops while the limit timer runs. `limitCounter` starts at
	 * half of it, so the first drop comes after half an interval.
	 */
	private static final int timerTicks = 14 << Units.shift;
	/**
	 * Seven static counters shared by every board; `load` zeroes them and `save`/`restore` stream
	 * them as raw bytes.
	 */
	public static final byte[] activeBonusCounts = new byte[7];

	/**
	 * Resource pool of the current level, or -1 when none; `dispose` removes that pool.
	 */
	public static short poolId = -1;

	public Ship paddle;
	/**
	 * Number of ghost balls inside `objectLists[0]`. Subtracting it from the list size gives the
	 * real ball count used for the six-ball cap and for detecting a lost ball.
	 */
	private byte ghostBalls = 0;
	/**
	 * Recycled `Ball2` objects: `spawnBall` takes from the end and the removal flush in `update`
	 * puts them back.
	 */
	private Vector freeBalls;
	/**
	 * Shared pool of 13 `Powerup` objects that feeds both the falling list (`objectLists[5]`) and
	 * the active list (`objectLists[4]`).
	 */
	private Vector freeBonuses;
	/**
	 * Recycled `Bullet` objects; `fireLaser` takes from the end and returns nothing when the pool
	 * is empty.
	 */
	private Vector freeLasers;
	/**
	 * Each `SimpleAnimation` appears here at most once, because `spawnSlotEffect` checks
	 * `contains`; its particles live inside the animation.
	 */
	private Vector effects;

	/**
	 * Bit n set means bonus type n may drop; `tryRandomBonus` picks a random set bit.
	 */
	private long bonusMask;
	/**
	 * Number of set bits in `bonusMask`, the range of the random pick.
	 */
	private byte bonusKinds;
	/**
	 * True when the level file stores zero for this flag; it gates the enemy-versus-enemy
	 * collision pass in `update`.
	 */
	private boolean autoSpawn;

	// lists and arrays:
	private Vector[] objectLists;
	/**
	 * Indices of the non-null `objectLists` slots in ascending order, sized exactly from the
	 * counts gathered in `load`.
	 */
	private byte[] updateOrder;
	/**
	 * Slot 0 holds tile maps and exists only here. The other slots alias `objectLists`: 1 walls, 2
	 * static blocks, 3 enemies, 4 specials, 5 falling bonuses, 6 lasers, 7 balls. Because
	 * `drawOrder` is ascending, balls are drawn last.
	 */
	private Vector[] drawLists;
	private byte[] drawOrder;
	/**
	 * Deferred removal queue, emptied at the end of `update`; the other `removed*` vectors work
	 * the same way for their own list.
	 */
	private Vector removedBalls;
	private Vector removedFallingBonuses;
	private Vector removedActiveBonuses;
	private Vector removedBlocks;
	private Vector removedEnemies;
	private Vector removedWalls;
	private Vector removedLanes;
	private Vector removedLasers;
	private Vector removedSpecials;
	/**
	 * Five bottom-row blocks held outside `objectLists`. `update` and `paint` handle them
	 * directly, and only while their health is above zero.
	 */
	private Block[] blockers;

	// finish marker line:
	private short markerX = -1;
	/**
	 * Read from the file only when `markerX` is not -1.
	 */
	private int markerColor = 0;
	/**
	 * Left x of the current message, computed to centre its text on pixel 104.
	 */
	private short messageX;
	/**
	 * Vertical text position taken from the level file.
	 */
	public short messageY;

	public int backgroundColor = 0;
	public TiledLayer tiledBackground;
	public Image backgroundImage;
	private int imageWidth;
	private int imageHeight;
	/**
	 * 0 selects a solid colour, 1 a tiled layer and 2 a single image; any other value draws no
	 * background.
	 */
	public byte backgroundType = 0;

	// info concerning level:
	public byte blockTotal;
	/**
	 * Points left to destroy. A tile map counts its `remaining` cells here but only one unit in
	 * `blockTotal`. The limit timer starts once this falls to `difficultyLimit`.
	 */
	public short remainingPoints;
	/**
	 * Current in-game message. `paint` compares it by reference with `Config.levelMessages` to
	 * decide whether to add the banner line.
	 */
	private StringBuffer message;
	private StringBuffer gameOverText;
	/**
	 * Set only when the last ball is lost; a win leaves it false.
	 */
	private boolean gameOver;

	/**
	 * A 40 by 40 overlay buffer (1600 ints), allocated when the level ends and drawn over the
	 * board by `Physics.drawPalette`.
	 */
	private int[] pixelBuffer;
	/**
	 * Countdown after the level ends; when it crosses zero, `update` hands over to `GameScreen`.
	 */
	private int timer;
	private int messageTimer;
	private boolean hasLimitTimer;
	/**
	 * Time until the next forced bonus drop while the limit timer is active.
	 */
	private int limitCounter = timerTicks >> 1;
	/**
	 * The type-39 bonus may drop at most once per board; this flag is saved with the state.
	 */
	private boolean usedRandomBonus;
	public boolean ended;

	/**
	 * Set from the difficulty in `load`: 3, 2 or 1 for difficulty 0, 1 or 2.
	 */
	private byte difficultyLimit;

	/**
	 * Font for the end-of-level text, taken from the menu resource pool rather than the level
	 * pool.
	 */
	private Sprite titleFont = (Sprite) ResourceManager.getInstance().getResource("FONT_NORMAL", BreakQuestMIDlet.menusResourcesPoolId);
	private Sprite messageFont;

	/**
	 * True when the static sprite blocks are pre-rendered into `layerImage` and drawn as one
	 * image.
	 */
	public static boolean hasDominantLayer;
	public static Image layerImage;
	/**
	 * `layerLeft` and `layerTop` are the smallest board x and y, in pixels, covered by sprite
	 * blocks.
	 */
	public static int layerLeft;
	public static int layerTop;
	/**
	 * The layer image is stored rotated: `layerHeight` spans board x and `layerWidth` spans board
	 * y, matching how `paint` places it at (`layerTop`, 208 - `layerLeft` - `layerHeight`).
	 */
	public static int layerHeight;
	public static int layerWidth;

	/**
	 * Builds a board from a level file. The order of the reads fixes the file layout: header
	 * counts, marker, lasers, background, ship and colours, bonus flags, then each object group in
	 * turn. After reading, it counts the destroyable objects again and measures the static-block
	 * layer.
	 */
	public static Board load(String filename, short poolId) {
		Board board = new Board();
		// The pool id is stored before any level resource is fetched, and `dispose` uses it later
		// to release the whole pool.
		Board.poolId = poolId;
		board.messageFont = (Sprite) ResourceManager.getInstance().getResource("FONT_INGAME", poolId);

		// The counters are static and outlive the previous board, so they are cleared for each
		// level.
		for (int j = 0; j < activeBonusCounts.length; ++j)
			activeBonusCounts[j] = 0;

		// begin file reading:
		ResourceReader reader = null;

		try {
			reader = new ResourceReader(filename);

			// read global level parameters:
			board.blockTotal = reader.readByte();
			// Header counts for the three static block kinds (sprite, framed, animated), then
			// enemies, the two tile map kinds, walls and specials.
			byte staticBlocks1 = reader.readByte();
			byte staticBlocks2 = reader.readByte();
			byte staticBlocks3 = reader.readByte();
			byte enemyCount = reader.readByte();
			byte bgTiles1 = reader.readByte();
			byte bgTiles2 = reader.readByte();
			byte wallCount = reader.readByte();
			byte specials = reader.readByte();

			// marker (for end of level):
			board.markerX = reader.readShort();

			if (board.markerX != -1) {
				board.markerColor = reader.readInt();
			}

			byte laserCount = reader.readByte();

			// background:
			board.backgroundType = reader.readByte();

			// The cached layer needs at least 15 sprite blocks, no tile maps and a colour or tiled
			// background. For example, 20 sprite blocks with background type 1 enable it, while 14
			// sprite blocks disable it.
			hasDominantLayer = !(staticBlocks1 < 15
					|| bgTiles2 != 0
					|| bgTiles1 != 0
					|| board.backgroundType > 1);

			board.backgroundColor = 0;

			// Type 0 reads a colour int, type 1 the name of a tile image and any other type the
			// name of a full image, all fetched from this level's pool.
			if (board.backgroundType == 0)
				board.backgroundColor = reader.readInt();
			else if (board.backgroundType == 1) {
				String name = reader.readLine();
				Image backgroundTiles = (Image) ResourceManager.getInstance().getResource(name, poolId);
				// One extra tile covers the remainder: 16-pixel tiles give 208/16+1 = 14 cells,
				// 224 pixels. `fillCells` puts tile 1, the image's first tile, in every cell.
				int tiledWidth = (208 / backgroundTiles.getWidth()) + 1;
				int tiledHeight = (208 / backgroundTiles.getHeight()) + 1;
				board.tiledBackground = new TiledLayer(tiledWidth, tiledHeight, backgroundTiles, backgroundTiles.getWidth(), backgroundTiles.getHeight());
				board.tiledBackground.fillCells(0, 0, tiledWidth, tiledHeight, 1);
			} else {
				String backgroundName = reader.readLine();

				board.backgroundImage = (Image) ResourceManager.getInstance().getResource(backgroundName, poolId);
				board.imageWidth = board.backgroundImage.getWidth();
				board.imageHeight = board.backgroundImage.getHeight();
			}

			int shipClass = reader.readInt();
			// The bar colours go straight into `GameScreen`'s static fields.
			GameScreen.barOutlineColor = reader.readInt();
			GameScreen.barFillColor = reader.readInt();
			board.messageY = reader.readShort();

			board.bonusMask = reader.readLong();
			board.autoSpawn = reader.readByte() == 0;
			board.hasLimitTimer = reader.readByte() != 0;

			// Object slots: 0 balls, 1 lasers, 2 static blocks, 3 walls, 4 active bonuses, 5
			// falling bonuses, 6 enemies, 7 specials. A slot stays null when the level has none of
			// that kind, and every later loop checks for null.
			board.objectLists = new Vector[8];
			board.drawLists = new Vector[8];

			Ship.rotationSpeeds = Ship.getTurnSpeeds();
			// The paddle starts at pixel (104, 190), horizontally centred on the 208-pixel board.
			board.paddle = new Ship(104 << Units.shift, 190 << Units.shift, Difficulty.settings.getDifficulty(), shipClass, board);

			// These counts end up as the lengths of `updateOrder` and `drawOrder`, so each
			// optional group below must raise them by exactly the number of slots it fills.
			byte updateCount = 1; // ball is always updated...
			byte drawCount = 1; // ... and drawn

			Ball2.speedLevels = Ball2.getSpeedTable();
			Ball2.maxSpeed = Ball2.getSpeedLimit();

			// balls:
			board.freeBalls = new Vector(9);

			// Nine balls cover the cap of six real balls plus up to three ghosts.
			for (int j = 0; j < 9; ++j) {
				board.freeBalls.addElement(new Ball2(board));
			}

			board.objectLists[0] = new Vector(9);
			board.removedBalls = new Vector(6);

			// lasers:
			if (laserCount > 0) {
				board.freeLasers = new Vector(laserCount);

				for (int j = 0; j < laserCount; ++j) {
					board.freeLasers.addElement(new Bullet(board));
				}

				board.objectLists[1] = new Vector(laserCount);
				board.removedLasers = new Vector(laserCount >> 1);
				// Slot 0 (balls) plus slot 1 (lasers) gives 2 for both counts.
				updateCount = drawCount = 2;
			}

			// All three static kinds share `objectLists[2]`, and each block's `kind` is its index
			// there. Group order therefore decides the indices that `linkDominant`, walls and
			// saved states refer to.
			if (staticBlocks1 > 0 || staticBlocks2 > 0 || staticBlocks3 > 0) {
				board.objectLists[2] = new Vector(staticBlocks1 + staticBlocks2 + staticBlocks3);
				board.removedBlocks = new Vector(9);
				++updateCount;
				++drawCount;

				if (staticBlocks1 > 0) readBlockGroup(reader, board, (byte) 0);

				if (staticBlocks2 > 0) readBlockGroup(reader, board, (byte) 1);

				if (staticBlocks3 > 0) readBlockGroup(reader, board, (byte) 2);
			}

			if (enemyCount > 0) {
				board.objectLists[6] = new Vector(enemyCount);
				board.removedEnemies = new Vector(5);
				++updateCount;
				++drawCount;
				readBlockGroup(reader, board, (byte) 3);
			}

			// Tile maps are only drawn from a list; `update` runs their collisions itself, so only
			// `drawCount` grows.
			if (bgTiles1 > 0 || bgTiles2 > 0) {
				board.drawLists[0] = new Vector(bgTiles1 + bgTiles2);
				board.removedLanes = new Vector(9);
				++drawCount;

				if (bgTiles1 > 0) readBlockGroup(reader, board, (byte) 4);

				if (bgTiles2 > 0) readBlockGroup(reader, board, (byte) 5);
			}

			// Walls are read after the static blocks because `readWallGroup` looks blocks up by
			// index in `objectLists[2]`.
			if (wallCount > 0) {
				board.objectLists[3] = new Vector(wallCount);
				board.removedWalls = new Vector(9);
				++updateCount;
				++drawCount;
				readWallGroup(reader, board);
			}

			if (specials > 0) {
				board.objectLists[7] = new Vector(specials);
				board.removedSpecials = new Vector(9);
				++updateCount;
				++drawCount;
				readBlockGroup(reader, board, (byte) 6);
			}

			board.bonusKinds = Physics.bitCount(board.bonusMask);

			// Thirteen pooled bonuses match the caps in `tryAddBonus`: 3 falling plus 10 active.
			if (board.bonusMask != 0) {
				board.freeBonuses = new Vector(13);

				for (int j = 0; j < 13; ++j) {
					board.freeBonuses.addElement(new Powerup(board));
				}

				board.objectLists[4] = new Vector(13);
				board.removedActiveBonuses = new Vector(10);
				board.objectLists[5] = new Vector(3);
				board.removedFallingBonuses = new Vector(3);
				// Active and falling bonuses are both updated, but only the falling list is drawn.
				updateCount += 2;
				++drawCount;
			}

			// Draw slots share the same `Vector` instances as the object lists, so removals in
			// `update` show up in drawing too.
			board.drawLists[2] = board.objectLists[2];
			board.drawLists[1] = board.objectLists[3];
			board.drawLists[5] = board.objectLists[5];
			board.drawLists[3] = board.objectLists[6];
			board.drawLists[4] = board.objectLists[7];
			board.drawLists[7] = board.objectLists[0];
			board.drawLists[6] = board.objectLists[1];
			board.updateOrder = new byte[updateCount];
			board.drawOrder = new byte[drawCount];

			updateCount = 0;

			// Update order is balls, lasers, blocks, walls, active bonuses, falling bonuses,
			// enemies, specials, with absent slots skipped.
			for (byte j = 0; j < 8; ++j)
				if (board.objectLists[j] != null) board.updateOrder[updateCount++] = j;

			drawCount = 0;

			// Draw order is tile maps, walls, blocks, enemies, specials, falling bonuses, lasers,
			// balls.
			for (byte j = 0; j < 8; ++j) {
				if (board.drawLists[j] != null) board.drawOrder[drawCount++] = j;
			}

			// Blockers are created after the file is read and live outside the slot lists.
			board.initBlockers();
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure becomes an unchecked exception, so `load` never returns a half-built
			// board.
			throw new RuntimeException("IOException while reading board file: " + e.getMessage() + ".");
		} finally {
			if (reader != null) reader.close();
		}

		board.effects = new Vector();

		// Difficulties other than 0, 1 and 2 abort loading.
		switch (Difficulty.settings.getDifficulty()) {
			case 0:
				board.difficultyLimit = 3;
				break;
			case 1:
				board.difficultyLimit = 2;
				break;
			case 2:
				board.difficultyLimit = 1;
				break;
			default:
				throw new RuntimeException("Impossible!");
		}

		// recount the blocks to destroy:
		board.remainingPoints = (short) board.blockTotal;

		// Each map was counted once in `blockTotal`; here that unit is swapped for its cell count.
		// For example, a total of 10 with one map holding 6 cells gives 10 - 1 + 6 = 15.
		if (board.drawLists[0] != null) {
			int count = board.drawLists[0].size();
			board.remainingPoints -= count;

			for (int j = 0; j < count; ++j) {
				board.remainingPoints += ((TileMap) board.drawLists[0].elementAt(j)).remaining;
			}
		}

		// The recount uses the built lists: every wall, static blocks only when health is not
		// 32767, not silent and auto-removed, active enemies and every special. Tile maps are
		// added after the snapshot below.
		int totalBlocks1 = 0;

		if (board.drawLists[1] != null) totalBlocks1 += board.drawLists[1].size();

		if (board.drawLists[2] != null) {
			for (int j = 0; j < board.drawLists[2].size(); ++j) {
				if (((Block) board.drawLists[2].elementAt(j)).health != 32767 && !((Block) board.drawLists[2].elementAt(j)).silent
						&& ((Block) board.drawLists[2].elementAt(j)).autoRemove) ++totalBlocks1;
			}
		}

		if (board.drawLists[3] != null) {
			for (int j = 0; j < board.drawLists[3].size(); ++j) {
				if (((Unit) board.drawLists[3].elementAt(j)).isActive()) ++totalBlocks1;
			}
		}

		if (board.drawLists[4] != null) totalBlocks1 += board.drawLists[4].size();

		// `totalPoints` takes the object count before maps are added, because maps contribute
		// their cells instead of one unit.
		int totalPoints = totalBlocks1;

		if (board.drawLists[0] != null) {
			totalBlocks1 += board.drawLists[0].size();

			for (int j = 0; j < board.drawLists[0].size(); ++j) {
				totalPoints += ((TileMap) board.drawLists[0].elementAt(j)).remaining;
			}
		}

		// A mismatch with the header is only logged; the counted values replace the header values
		// just below.
		if (totalBlocks1 != board.blockTotal || totalPoints != board.remainingPoints) {
			System.out.println("ALERT Niezgodno\ufffd\ufffd liczby klock\ufffdw do zniszczenia " + totalBlocks1 + " " + totalPoints + " | " + board.blockTotal + " " + board.remainingPoints);
		}

		board.blockTotal = (byte) totalBlocks1;
		board.remainingPoints = (short) totalPoints;

		// find layer boundaries:
		if (hasDominantLayer) {
			// The bounds start at the opposite extremes so that the first sprite block sets them.
			layerLeft = 208;
			int rightMost = 0;
			layerTop = 208;
			int bottomMost = 0;

			if (board.drawLists[2] != null) {
				for (int j = 0; j < board.drawLists[2].size(); ++j) {
					Block b;

					if ((b = (Block) board.drawLists[2].elementAt(j)).hasSprite) {
						int blockX = b.posX >> Units.shift;
						int blockY = b.posY >> Units.shift;
						int height = b.sprite.height;
						int width = b.sprite.width;
						layerLeft = blockX < layerLeft ? blockX : layerLeft;
						// A sprite's width extends board x and its height extends board y.
						rightMost = blockX + width > rightMost ? blockX + width : rightMost;
						layerTop = blockY < layerTop ? blockY : layerTop;
						bottomMost = blockY + height > bottomMost ? blockY + height : bottomMost;
					}
				}

				// The second pass stores each block's offset from the layer origin; `drawRegion`
				// uses these to place and clip blocks.
				for (int j = 0; j < board.drawLists[2].size(); ++j) {
					Block b;

					if ((b = (Block) board.drawLists[2].elementAt(j)).hasSprite) {
						b.layerX = (b.posX >> Units.shift) - layerLeft;
						b.layerY = (b.posY >> Units.shift) - layerTop;
					}
				}
			}

			// With blocks spanning x 10..110 and y 20..60, `layerHeight` is 101 and `layerWidth`
			// is 41, giving an image 41 wide and 101 tall.
			layerHeight = rightMost - layerLeft + 1;
			layerWidth = bottomMost - layerTop + 1;

			// With no sprite blocks, `rightMost` stays 0 and `layerLeft` stays 208, so the extent
			// is negative and the layer is turned off.
			if (layerHeight <= 0 || layerWidth <= 0) hasDominantLayer = false;
			else layerImage = Image.createImage(layerWidth, layerHeight);
		}

		return board;
	}

	/**
	 * Reads `count` groups of one object type. A group's shared parameters fill the scratch arrays
	 * first; then each of its `rows` objects reads `cols` more parameters and is built from the
	 * arrays. Slots that a later object does not set keep their earlier values, including parent
	 * links and attachments.
	 */
	private static void readBlockGroup(ResourceReader r, Board b, byte type) throws IOException {
		// Scratch slots 0–14, filled by the parameter codes in `readBlockParam`.
		int[] ints = new int[15];
		String[] strs = new String[3];
		int[][] parents = new int[2][];
		int[][][] offsetMasks = new int[1][][];
		// attachment properties:
		int[] parentInts = new int[12];
		String[] parentStrs = new String[3];
		int[][] parentParents = new int[2][];

		byte count = r.readByte();

		for (int j = 0; j < count; ++j) {
			byte enemySubType = -1;

			// Only enemy groups carry a sub-type byte, and it comes before the parameter count.
			if (type == 3) enemySubType = r.readByte(); // enemy sub type comes first

			// read shared properties:
			byte paramCount = r.readByte();

			for (int k = 0; k < paramCount; ++k) {
				readBlockParam(r, r.readByte(), ints, strs, parents, offsetMasks, parentInts, parentStrs, parentParents);
			}

			// `rows` is the number of objects in the group and `cols` the number of parameter
			// entries per object.
			byte rows = r.readByte();
			byte cols = r.readByte();

			for (int k = 0; k < rows; ++k) {
				// read per-object properties:
				for (int l = 0; l < cols; ++l)
					readBlockParam(r, r.readByte(), ints, strs, parents, offsetMasks, parentInts, parentStrs, parentParents);

				Block staticBlock;
				Unit enemy;

				// create the object:
				switch (type) {
					case 0:
						staticBlock = Block.createSpriteBlock((byte) ints[0],
								ints[1] << Units.shift, ints[2] << Units.shift,
								ints[3] << Units.shift, ints[4] << Units.shift,
								(short) ints[5], ints[6],
								(byte) ints[7], (byte) ints[8], b, strs[0], strs[1], strs[2],
								(short) ints[9], (byte) ints[10], (short) ints[14]
						);

						// Blocks of trigger type 3 also take a delay and two thresholds from slots
						// 11–13.
						if (ints[8] == 3) {
							staticBlock.delayRemaining = (short) ints[11];
							staticBlock.triggerThreshold = (short) ints[12];
							staticBlock.resetThreshold = (short) ints[13];
						}

						// Linking happens before the block is added, so a block can only link to
						// blocks already in the list.
						linkDominant(staticBlock, parents, b);
						// The list index becomes the block's `kind`, which `save` writes as its
						// id.
						staticBlock.kind = (byte) b.objectLists[2].size();
						b.objectLists[2].addElement(staticBlock);
						break;
					case 1:
						Block b2 = Block.createFramed((byte) ints[0],
								ints[1] << Units.shift, ints[2] << Units.shift,
								ints[3] << Units.shift, ints[4] << Units.shift,
								(short) ints[5], ints[6],
								(byte) ints[7], (byte) ints[8], b, ints[9],
								ints[10], parents[0], strs[1], strs[2]
						);
						linkDominant(b2, parents, b);
						b2.kind = (byte) b.objectLists[2].size();
						b.objectLists[2].addElement(b2);
						break;
					case 2:
						// Animated blocks are never linked to a dominant block.
						staticBlock = Block.createAnimatedBlock((byte) ints[0],
								ints[1] << Units.shift, ints[2] << Units.shift,
								ints[3] << Units.shift, ints[4] << Units.shift,
								(short) ints[5], ints[6],
								(byte) ints[7], (byte) ints[8], b, strs[0], (short) ints[9],
								ints[10] << Units.shift, (byte) ints[11], strs[1], strs[2]
						);
						staticBlock.kind = (byte) b.objectLists[2].size();
						b.objectLists[2].addElement(staticBlock);
						break;
					case 3:
						switch (enemySubType) {
							case 0:
								enemy = Unit.createTower(ints[1] << Units.shift,
										ints[2] << Units.shift, ints[3] << Units.shift,
										ints[4] << Units.shift, ints[8] << Units.shift,
										(short) ints[5], (byte) ints[7], b, strs[0], strs[1]);
								break;
							case 1:
								enemy = Unit.createTrain(ints[1] << Units.shift, ints[2] << Units.shift,
										ints[3] << Units.shift, ints[4] << Units.shift, ints[8] << Units.shift,
										(short) ints[5], (byte) ints[7], b, strs[0], strs[1]);
								break;
							case 2:
								enemy = Unit.createWall(ints[1] << Units.shift,
										ints[2] << Units.shift, ints[3] << Units.shift,
										ints[10] << Units.shift, ints[11] << Units.shift,
										(short) ints[5], (byte) ints[7], b, strs[0], strs[1], strs[2],
										(byte) ints[0]);
								break;
							case 3:
								enemy = Unit.createRow(ints[1] << Units.shift, ints[2] << Units.shift,
										ints[3] << Units.shift, ints[7], ints[9], b);
								break;
							case 4: {
									int range;

									// 255 selects the default range
									if (ints[3] == 255) {
										// The default is the 208-pixel board extent scaled by
										// `Units.one` plus 16 over `Units.hundred`; the final
										// shift drops the extra fraction bits that the
										// multiplication adds.
										range = (Units.one + (16 << Units.shift << Units.shift) / Units.hundred)
												* (208 << Units.shift) >> Units.shift;
									} else {
										range = ints[3] << Units.shift;
									}

									enemy = Unit.createFan(ints[1] << Units.shift, ints[2] << Units.shift, ints[11] << Units.shift, ints[12] << Units.shift, range,
											ints[7], ints[9], b);
									break;
								}
							case 5:
								enemy = Unit.createCrane(ints[1] << Units.shift, ints[2] << Units.shift, ints[3] << Units.shift, ints[6], ints[9], b);
								break;
							case 6:
								enemy = Unit.createMine(ints[1] << Units.shift,
										ints[2] << Units.shift, ints[3] << Units.shift,
										(short) ints[5], (byte) ints[7], b, strs[0], strs[1], strs[2]
								);
								break;
							case 7:
								enemy = Unit.createLift(ints[1] << Units.shift,
										ints[2] << Units.shift, ints[3] << Units.shift,
										ints[10] << Units.shift, ints[11] << Units.shift, ints[6], b, strs[0], parents[0]);
								break;
							case 8:
								enemy = Unit.createBeam(ints[1] << Units.shift,
										ints[2] << Units.shift, ints[3] << Units.shift,
										ints[4] << Units.shift, (short) ints[5],
										(byte) ints[7], b, ints[10], ints[9], strs[0], strs[1], strs[2]);
								break;
							default:
								throw new RuntimeException("Not implemented!");
						}

						// The attachment is applied before the enemy is added, so linked children
						// must be enemies loaded earlier.
						applyEnemyAttachment(enemy, b, parentInts, parentStrs, parentParents);
						// An enemy's id is its index in `objectLists[6]`, which
						// `applyEnemyAttachment` and the saved state use.
						enemy.id = (byte) b.objectLists[6].size();
						b.objectLists[6].addElement(enemy);
						break;
					case 4: {
							TileMap tileMap = TileMap.createWithSprite(
									ints[1] << Units.shift, ints[2] << Units.shift, (byte) ints[0],
									(byte) ints[5], ints[3] << Units.shift,
									ints[4] << Units.shift, ints[6],
									(short) ints[8], (byte) ints[7], b, strs[0], offsetMasks[0], strs[2],
									(byte) ints[12]
							);
							tileMap.kind = (byte) b.drawLists[0].size();
							b.drawLists[0].addElement(tileMap);
							break;
						}
					case 5: {
							TileMap tileMap = TileMap.createWithColors(
									ints[1] << Units.shift, ints[2] << Units.shift, (byte) ints[0],
									(byte) ints[5], ints[3] << Units.shift,
									ints[4] << Units.shift, ints[6],
									(short) ints[8], (byte) ints[7], b, ints[10] << Units.shift, ints[11] << Units.shift,
									offsetMasks[0], ints[9], strs[2], (byte) ints[12]
							);
							tileMap.kind = (byte) b.drawLists[0].size();
							b.drawLists[0].addElement(tileMap);
							break;
						}
					case 6:
						// Specials receive the finish marker x in fixed point.
						Creature special = new Creature(ints[1] << Units.shift, ints[2] << Units.shift
								, (short) ints[5], (byte) ints[7], strs[0], b.markerX << Units.shift, b, strs[1], strs[2]);
						special.kind = (byte) b.objectLists[7].size();
						b.objectLists[7].addElement(special);
						break;
					default:
						throw new RuntimeException("Opeation not implemented!");
				}
			}
		}
	}

	// read block parameter:
	private static void readBlockParam(ResourceReader r, byte paramType, int[] ints, String[] strs, int[][] parents, int[][][] offsetMasks, int[] parentInts, String[] parentStrs, int[][] parentParents) throws IOException {
		// Each code fills one scratch slot. Several codes write the same slot with different
		// widths (for example 12, 14, 26 and 30 all write `ints[9]`), so the file chooses the
		// encoding. An unknown code throws.
		switch (paramType) {
			case 0:
				ints[0] = r.readByte();
				break;
			case 1:
				ints[1] = r.readShort();
				break;
			case 2:
				ints[2] = r.readShort();
				break;
			case 3:
				// Read unsigned, so values run 0–255, and 255 can reach the fan's default-range
				// check.
				ints[3] = r.readUnsignedByte();
				break;
			case 4:
				ints[4] = r.readUnsignedByte();
				break;
			case 5:
				ints[5] = r.readShort();
				break;
			case 6:
				ints[6] = r.readInt();
				break;
			case 7:
				ints[7] = r.readUnsignedByte();
				break;
			case 8:
				ints[8] = r.readByte();
				break;
			case 9:
				strs[0] = r.readLine();
				break;
			case 10:
				strs[1] = r.readLine();
				break;
			case 11:
				strs[2] = r.readLine();
				break;
			case 12:
				ints[9] = r.readShort();
				break;
			case 13:
				ints[10] = r.readByte();
				break;
			case 14:
				ints[9] = r.readInt();
				break;
			case 15:
				ints[10] = r.readInt();
				break;
			case 16:
				// A length-prefixed list of ints, passed to framed blocks and lifts.
				parents[0] = new int[r.readByte()];

				for (int j = 0; j < parents[0].length; ++j)
					parents[0][j] = r.readInt();

				break;
			case 17:
				ints[11] = r.readShort();
				break;
			case 18:
				ints[12] = r.readShort();
				break;
			case 19:
				ints[13] = r.readShort();
				break;
			case 20:
				ints[0] = r.readByte();
				break;
			case 21:
				ints[5] = r.readByte();
				break;
			case 22:
				ints[6] = r.readInt();
				break;
			case 23:
				ints[8] = r.readShort();
				break;
			case 24:
				readGrid(r, offsetMasks, (byte) 0);
				break;
			case 25:
				readGrid(r, offsetMasks, (byte) 1);
				break;
			case 26:
				ints[9] = r.readInt();
				break;
			case 27:
				ints[10] = r.readByte();
				break;
			case 28:
				ints[11] = r.readByte();
				break;
			case 29: // link to dominant block
				// Link record: [0] is the link mode, where 0 means none and skips the rest; [1] is
				// the index of the dominant block; [2] and [3] go to `linkTo`.
				parents[1] = new int[4];
				parents[1][0] = r.readByte();

				if (parents[1][0] != 0) {
					parents[1][1] = r.readByte();
					parents[1][2] = r.readByte();
					parents[1][3] = r.readByte();
				}

				break;
			case 30:
				ints[9] = r.readShort();
				break;
			case 31:
				ints[10] = r.readShort();
				break;
			case 32: // enemy attachment
				// The attachment type (0–4) indexes `paramCounts`, which says how many code/value
				// pairs follow.
				parentInts[0] = r.readByte();

				for (int j = 0; j < paramCounts[parentInts[0]]; ++j) {
					switch (r.readByte()) {
						case 1:
							parentInts[1] = r.readByte();
							break;
						case 2:
							parentInts[2] = r.readShort();
							break;
						case 3:
							parentInts[3] = r.readByte();
							break;
						case 4:
							parentStrs[0] = r.readLine();
							break;
						case 5:
							parentStrs[1] = r.readLine();
							break;
						case 6:
							parentStrs[2] = r.readLine();
							break;
						case 7:
							parentInts[4] = r.readShort();
							break;
						case 8:
							parentInts[5] = r.readInt();
							break;
						case 9:
							parentInts[6] = r.readInt();
							break;
						case 10:
							parentInts[7] = r.readByte();
							break;
						case 11:
							parentInts[5] = r.readByte();
							break;
						case 12:
							parentInts[8] = r.readByte();
							break;
						case 13: {
								byte count2 = r.readByte();
								// `parentParents[0]` holds the count followed by the child
								// indices, and `parentParents[1]` one byte per child. For example,
								// count 2 gives [2, a, b] and [x, y].
								parentParents[0] = new int[count2 + 1];
								parentParents[1] = new int[count2];

								parentParents[0][0] = count2;

								for (int k = 0; k < count2; ++k) {
									parentParents[0][k + 1] = r.readByte();
									parentParents[1][k] = r.readByte();
								}

								break;
							}
						case 14:
							parentInts[9] = r.readByte();
							break;
						default:
							throw new RuntimeException("Unknown attachment param name!");
					}
				}

				break;
			case 33:
				ints[14] = r.readShort();
				break;
			case 34:
				ints[12] = r.readByte();
				break;
			default:
				throw new RuntimeException("Unknown static block param number: " + paramType + ".");
		}
	}

	// reads a rows x cols grid of bytes (mode 0) or ints
	private static void readGrid(ResourceReader r, int[][][] grid, byte mode) throws IOException {
		byte rows = r.readByte();
		byte cols = r.readByte();
		// Always writes slot 0 of the given array; mode 0 reads one byte per cell and any other
		// mode one int per cell.
		grid[0] = new int[rows][];

		for (int j = 0; j < rows; ++j) {
			grid[0][j] = new int[cols];

			for (int k = 0; k < cols; ++k) {
				if (mode == 0) grid[0][j][k] = r.readByte();
				else grid[0][j][k] = r.readInt();
			}
		}
	}

	// link block to its dominant block
	private static void linkDominant(Block block, int[][] parents, Board b) {
		// A block is linked only when a link record was read and its mode is non-zero. The
		// dominant block must already sit in `objectLists[2]`.
		if (parents[1] != null && parents[1][0] != 0) { // block has dominant block
			if (parents[1][1] >= b.objectLists[2].size())
				throw new RuntimeException(
						"Couldn't obtain reference to dominant static block. Dominant block must be created before you reference it.");

			block.linkTo((Block) b.objectLists[2].elementAt(parents[1][1]), (byte) parents[1][0], (byte) parents[1][2], (byte) parents[1][3]
			);
		}
	}

	/**
	 * Applies the attachment stored in the scratch arrays. Types 1–3 turn on a tower, beam or
	 * frame behaviour, type 4 links existing enemies as children, and type 0 leaves the enemy
	 * unchanged.
	 */
	private static void applyEnemyAttachment(Unit enemy, Board b, int[] ints, String[] strs, int[][] parentParents) {
		switch (ints[0]) {
			case 0:
				return;
			case 1:
				enemy.activateTower(ints[1] << Units.shift,
						(short) ints[2], (byte) ints[3], b, strs[0],
						strs[1], strs[2], ints[8] != 0, (byte) ints[9]
				);
				return;
			case 2:
				enemy.activateBeam(ints[1] << Units.shift, ints[7] != 0, (short) ints[2], (byte) ints[3], b, strs[0],
						strs[1], strs[2], ints[5], ints[6], ints[8] != 0
				);
				return;
			case 3:
				enemy.activateFrame(ints[1] << Units.shift, ints[5] << Units.shift
						, (short) ints[2], (byte) ints[3], b, strs[0],
						strs[1], strs[2], ints[8] != 0, (byte) ints[9]
				);
				return;
			case 4: // linked enemies
				// The children are looked up by index in `objectLists[6]`, so they must have been
				// loaded before the parent.
				Unit[] children = new Unit[parentParents[0][0]];

				for (int j = 0; j < children.length; ++j)
					children[j] = (Unit) b.objectLists[6].elementAt(parentParents[0][j + 1]);
				if (children.length > 0) enemy.linkChildren(children, parentParents[1]);

				return;
			default:
				throw new RuntimeException("Unknown attachment type!");
		}
	}

	/**
	 * Each wall record holds a type id, then indices of static blocks already in `objectLists[2]`.
	 * Type 0 adds one byte per block; type 1 adds direction, distance, optional coil points with
	 * element names, and a solid flag.
	 */
	private static void readWallGroup(ResourceReader r, Board b) throws IOException {
		Block[] blocks;
		// Type 0 copies one byte per block into this array, so those walls hold at most ten
		// blocks.
		byte[] ints = new byte[10];

		byte count = r.readByte();

		for (int j = 0; j < count; ++j) {
			byte id = r.readByte();
			byte isize = r.readByte();
			blocks = new Block[isize];

			for (int k = 0; k < isize; ++k) // read indices
				blocks[k] = (Block) b.objectLists[2].elementAt(r.readByte());

			Wall wall;

			switch (id) {
				case 0:
					for (int k = 0; k < isize; ++k)
						ints[k] = r.readByte();

					wall = Wall.create(blocks, ints, b);
					wall.index = (byte) b.objectLists[3].size();
					b.objectLists[3].addElement(wall);
					break;
				case 1:
					byte dir = r.readByte();
					short d = r.readShort();

					byte elemSize = r.readByte();
					Vec2[] coil = null;
					String[] elems = null;

					if (elemSize > 0) {
						coil = new Vec2[elemSize];
						elems = new String[elemSize];

						for (int k = 0; k < elemSize; ++k)
							coil[k] = new Vec2(r.readShort() << Units.shift, r.readShort() << Units.shift);

						for (int k = 0; k < elemSize; ++k)
							elems[k] = r.readLine();
					}

					wall = Wall.create(blocks, dir, d, coil, elems, b);
					wall.solid = r.readByte() != 0;
					wall.index = (byte) b.objectLists[3].size();
					b.objectLists[3].addElement(wall);
					break;
				default:
					// An unknown type consumes only the id and the indices.
					break;
			}
		}
	}

	/**
	 * Five 24×7-pixel blockers at pixel y 196. Their x is 15(j+1)+24j, giving 15, 54, 93, 132 and
	 * 171. They start with zero health, so they stay inactive until `resetBlockers`.
	 */
	private void initBlockers() {
		blockers = new Block[5];

		for (byte j = 0; j < blockers.length; ++j) {
			int x = (((j + 1) * 15) + j * 24) << Units.shift;
			int y = 196 << Units.shift;

			int width = 24 << Units.shift;
			int height = 7 << Units.shift;

			blockers[j] = Block.createSpriteBlock(
					(byte) 0, x, y, width, height, Powerup.getBlockerHealth(), Units.one, (byte) 0, (byte) 0,
					this,
					"BLOCKER", null, null,
					(short) 0, (byte) 1, (short) 0);
			// Silent, not auto-removed blockers are left out of the destroyable-block count.
			blockers[j].silent = true;
			blockers[j].autoRemove = false;
			blockers[j].health = 0;
		}
	}

	/**
	 * Takes the last pooled ball, resets it and appends it. It returns the new index, or -1 when
	 * six real balls already exist.
	 */
	private int spawnBall(byte powerMode, byte colorIndex, byte speedIndex, int x, int y, int velx, int vely, short speed) {
		if (objectLists[0].size() - ghostBalls >= 6) return -1;

		int freeIndex = freeBalls.size() - 1;
		Ball2 newBall = (Ball2) freeBalls.elementAt(freeIndex);
		freeBalls.removeElementAt(freeIndex);

		newBall.reset(x, y, velx, vely, speed);
		newBall.setPowerMode(powerMode);
		newBall.setColorIndex(colorIndex);
		newBall.setSpeedIndex(speedIndex);
		newBall.setGhost(false);

		objectLists[0].addElement(newBall);
		return objectLists[0].size() - 1;
	}

	/**
	 * The new ball copies power, colour, speed level, position and base damage from `b`, but gets
	 * the given velocity.
	 */
	public final int spawnBallAt(Ball2 b, int velX, int velY) {
		return spawnBall(b.getPowerMode(), b.getColorIndex(), b.getSpeedIndex(), b.position.x, b.position.y, velX, velY, b.baseDamage);
	}

	public final void spawnGhostBall() {
		// Needs fewer than three ghosts and at least one ball. The ghost pairs with the first real
		// ball that has no partner and is not on the bat.
		if (ghostBalls < 3 && objectLists[0].size() > 0) {
			Ball2 b = null;
			int total = objectLists[0].size();

			for (int j = 0; j < total; ++j) {
				Ball2 candidate;

				if (!(candidate = (Ball2) objectLists[0].elementAt(j)).ghost && candidate.partner == null && !candidate.onBat) {
					b = candidate;
					break;
				}
			}

			if (b == null) return;

			int freeIndex = freeBalls.size() - 1;
			Ball2 newBall = (Ball2) freeBalls.elementAt(freeIndex);
			freeBalls.removeElementAt(freeIndex);
			// The ghost starts where its partner is, with velocity (`Units.one`, 0) and ghost
			// damage.
			newBall.reset(b.position.x, b.position.y, Units.one, Units.zero, Ball2.getGhostDamage());

			newBall.setGhost(true);
			newBall.setColorIndex(Math.abs(Rand.random.nextInt()) % 2 == 0 ? (byte) 0 : (byte) 4);

			// The partner links run both ways; `save` writes them as list indices.
			b.partner = newBall;
			newBall.partner = b;
			objectLists[0].addElement(newBall);
			++ghostBalls;
		}
	}

	/**
	 * Advances the board by `ticks`. Objects move first, then balls and lasers are tested against
	 * every target, removals are flushed, the forced-bonus timer runs, and the win and lose checks
	 * decide the level state.
	 */
	public final void update(int ticks) {
		// Once ended, only effects and the end countdown run. When the countdown crosses zero, the
		// level is finished if no blocks remain, otherwise the highscore check runs.
		if (ended) {
			updateEffects(ticks);

			// The timer is zeroed after it fires, and the `timer > Units.zero` test keeps the
			// hand-over from running twice.
			if (timer > Units.zero && (timer -= ticks) <= Units.zero) {
				timer = messageTimer = Units.zero;

				if (blockTotal <= 0) {
					GameScreen.finishLevel();
				} else {
					GameScreen.checkHighscore();
				}
			}

			return;
		}

		for (int j = 0; j < 5; ++j)
			if (blockers[j].health > 0) blockers[j].update(ticks);

		paddle.update(ticks);

		for (int m = 0; m < updateOrder.length; ++m) {
			byte t2 = updateOrder[m];
			// The size is read before the loop, so objects added during an update wait until the
			// next tick; removals are queued, so the indices stay valid.
			int max = objectLists[t2].size();

			for (int j = 0; j < max; ++j) {
				((IntHandler) objectLists[t2].elementAt(j)).update(ticks);
			}
		}

		if (message != null) {
			messageTimer -= ticks;

			if (messageTimer <= Units.zero) {
				message = null;
				messageTimer = Units.zero;
			}
		}

		updateEffects(ticks);

		int which = ticks;
		Board b = this;
		int big = b.objectLists[0] == null ? 0 : b.objectLists[0].size();

		for (int h = 0; h < big; ++h) {
			Ball2 t;

			// Only balls whose bottom reaches the paddle's hit band (paddle y + `halfSize` -
			// `hitHeight`) are tested against the paddle.
			if ((t = (Ball2) b.objectLists[0].elementAt(h)).position.y + t.size >= b.paddle.position.y + Ship.halfSize - b.paddle.hitHeight) b.paddle.collideWith(t);
		}

		big = b.objectLists[5] == null ? 0 : b.objectLists[5].size();

		for (int h = 0; h < big; ++h) {
			((Powerup) b.objectLists[5].elementAt(h)).collide(b.paddle, b.objectLists[0]);
		}

		big = b.objectLists[0] == null ? 0 : b.objectLists[0].size();

		for (int h = 0; h < big; ++h) {
			Ball2 t;

			// Balls resting on the bat take no part in target collisions.
			if (!(t = (Ball2) b.objectLists[0].elementAt(h)).onBat) {
				// check blocker collisions:
				for (int k = 0; k < b.blockers.length; ++k)
					if (t.position.y + t.size >= b.blockers[k].posY && b.blockers[k].health > 0) b.blockers[k].checkHit(t);

				// check block collisions:
				int big2 = b.objectLists[2] == null ? 0 : b.objectLists[2].size();

				for (int i2 = 0; i2 < big2; ++i2) {
					Block tt;

					// A bounding-box test, widened by the ball size, filters blocks before
					// `checkHit`. Blocks without a collision shape always go to `checkHit`.
					if ((tt = (Block) b.objectLists[2].elementAt(i2)).health > 0 && (tt.collisionShape == null
							|| t.position.x + t.size >= tt.collisionShape.min.x && t.position.x - t.size <= tt.collisionShape.max.x
							&& t.position.y + t.size >= tt.collisionShape.min.y && t.position.y - t.size <= tt.collisionShape.max.y)) {
						tt.checkHit(t);
					}
				}

				big2 = b.drawLists[0] == null ? 0 : b.drawLists[0].size();

				for (int i2 = 0; i2 < big2; ++i2)
					((TileMap) b.drawLists[0].elementAt(i2)).collideWith(t);

				big2 = b.objectLists[6] == null ? 0 : b.objectLists[6].size();

				for (int i2 = 0; i2 < big2; ++i2) {
					// An enemy's `lifeSpan` serves as its reach: the ball is tested only within
					// that distance of the enemy's position.
					if (((Unit) b.objectLists[6].elementAt(i2)).lifeSpan >= Geom.distance(t.position, ((Unit
					) b.objectLists[6].elementAt(i2)).position)) ((Unit) b.objectLists[6].elementAt(i2)).hitByProjectile(t);
				}

				big2 = b.objectLists[7] == null ? 0 : b.objectLists[7].size();

				for (int i2 = 0; i2 < big2; ++i2) {
					((Creature) b.objectLists[7].elementAt(i2)).damage(t, t.damage);
				}

				// Starting at h + 1 tests each ball pair once.
				for (int h2 = h + 1; h2 < big; ++h2)
					t.canBounceOff((Ball2) b.objectLists[0].elementAt(h2));
			}
		}

		int laserTotal = b.objectLists[1] == null ? 0 : b.objectLists[1].size();

		// Each live laser is tested against blocks, enemies, tile maps, balls (which may catch it)
		// and specials.
		for (int l = 0; l < laserTotal; ++l) {
			Bullet laser = (Bullet) b.objectLists[1].elementAt(l);

			// blocks
			int nd = b.objectLists[2] == null ? 0 : b.objectLists[2].size();

			for (int i1 = 0; i1 < nd; ++i1) {
				Block block;

				if ((block = (Block) b.objectLists[2].elementAt(i1)).health > 0) block.checkHitBy(laser);
			}

			// enemies
			nd = b.objectLists[6] == null ? 0 : b.objectLists[6].size();

			for (int i1 = 0; i1 < nd; ++i1) {
				Unit u;

				if ((u = (Unit) b.objectLists[6].elementAt(i1)).health > 0 && u.lifeSpan >= Geom.distance(laser.position, u.position)) u.hitByBullet(laser);
			}

			nd = b.drawLists[0] == null ? 0 : b.drawLists[0].size();

			for (int i1 = 0; i1 < nd; ++i1) {
				((TileMap) b.drawLists[0].elementAt(i1)).hitTarget(laser);
			}

			nd = b.objectLists[0] == null ? 0 : b.objectLists[0].size();

			for (int i1 = 0; i1 < nd; ++i1) {
				((Ball2) b.objectLists[0].elementAt(i1)).tryCatchItem(laser);
			}

			nd = b.objectLists[7] == null ? 0 : b.objectLists[7].size();

			for (int i1 = 0; i1 < nd; ++i1) {
				((Creature) b.objectLists[7].elementAt(i1)).handleCollision(laser);
			}
		}

		// Each pair of specials is tested once, with zero damage.
		int creatureTotal = objectLists[7] == null ? 0 : objectLists[7].size();

		for (int j = 0; j < creatureTotal; ++j) {
			Creature t = (Creature) objectLists[7].elementAt(j);

			for (int h2 = j + 1; h2 < creatureTotal; ++h2) {
				t.damage((Creature) objectLists[7].elementAt(h2), (short) 0);
			}
		}

		// enemy collision check:
		if (autoSpawn) {
			// Enemy pairs are tested once each, and only when `autoSpawn` is set.
			int enemyTotal = objectLists[6] == null ? 0 : objectLists[6].size();

			for (int j = 0; j < enemyTotal; ++j) {
				for (int h2 = j + 1; h2 < enemyTotal; ++h2) {
					((Unit) objectLists[6].elementAt(j)).collidesWithUnit((Unit) objectLists[6].elementAt(h2), which);
				}
			}
		}

		// remove marked elements:
		b = this;
		int max = b.removedBalls.size();

		for (int j = 0; j < max; ++j) {
			Object o = b.removedBalls.elementAt(j);

			// A ball returns to the pool only if it was actually in the list, so a ball queued
			// twice is pooled once.
			if (b.objectLists[0].removeElement(o)) b.freeBalls.addElement(o);
		}

		b.removedBalls.removeAllElements();

		if (b.removedFallingBonuses != null) {
			max = b.removedFallingBonuses.size();

			for (int j = 0; j < max; ++j) {
				Object o = b.removedFallingBonuses.elementAt(j);

				// Timed bonuses are not pooled here; a falling bonus that is lost gets its `lost`
				// flag cleared before it re-enters the pool.
				if (b.objectLists[5].removeElement(o) && !((Powerup) o).timed) {
					((Powerup) o).lost = false;
					b.freeBonuses.addElement(o);
				}
			}

			b.removedFallingBonuses.removeAllElements();
		}

		if (b.removedActiveBonuses != null) {
			max = b.removedActiveBonuses.size();

			for (int j = 0; j < max; ++j) {
				Object o = b.removedActiveBonuses.elementAt(j);

				if (b.objectLists[4].removeElement(o)) b.freeBonuses.addElement(o);
			}

			b.removedActiveBonuses.removeAllElements();
		}

		// Destroyed blocks, enemies, walls, maps and specials are dropped for good; only balls,
		// bonuses and lasers are recycled.
		if (b.removedBlocks != null) {
			for (int j = 0, n = b.removedBlocks.size(); j < n; ++j)
				b.objectLists[2].removeElement(b.removedBlocks.elementAt(j));

			b.removedBlocks.removeAllElements();
		}

		if (b.removedEnemies != null) {
			for (int j = 0, n = b.removedEnemies.size(); j < n; ++j)
				b.objectLists[6].removeElement(b.removedEnemies.elementAt(j));

			b.removedEnemies.removeAllElements();
		}

		if (b.removedWalls != null) {
			for (int j = 0, n = b.removedWalls.size(); j < n; ++j)
				b.objectLists[3].removeElement(b.removedWalls.elementAt(j));

			b.removedWalls.removeAllElements();
		}

		if (b.removedLanes != null) {
			for (int j = 0, n = b.removedLanes.size(); j < n; ++j)
				b.drawLists[0].removeElement(b.removedLanes.elementAt(j));

			b.removedLanes.removeAllElements();
		}

		if (b.removedSpecials != null) {
			for (int j = 0, n = b.removedSpecials.size(); j < n; ++j)
				b.objectLists[7].removeElement(b.removedSpecials.elementAt(j));

			b.removedSpecials.removeAllElements();
		}

		if (b.removedLasers != null) {
			for (int j = 0, n = b.removedLasers.size(); j < n; ++j) {
				Object o = b.removedLasers.elementAt(j);
				// A pooled laser gets id -1, so `getLaserByID` will not find it.
				if (b.objectLists[1].removeElement(o)) {
					b.freeLasers.addElement(o);
					((Bullet) o).id = -1;
				}
			}

			b.removedLasers.removeAllElements();
		}

		// Forced drops need the timer flag, a non-empty bonus mask and few points left; for
		// example, on difficulty 0 they start at 3 remaining points.
		if (hasLimitTimer && bonusMask != 0 && remainingPoints <= difficultyLimit) {
			limitCounter -= ticks;

			if (limitCounter <= 0) {
				// `+` binds tighter than `>>`, so x is (`originX` + `boardWidth`) >> 1, pixel 104
				// in fixed point; y is pixel 40.
				tryAddBonus(Powerup.randomWeaponType(), Board.originX + boardWidth >> 1, 40 << Units.shift);
				limitCounter = timerTicks;
			}
		}

		Board boardC = this;
		boolean fh = false;

		// Win: every block is destroyed. The board freezes the balls, takes the end text from
		// `Config.startMessages`, allocates the overlay and starts the end countdown.
		if (boardC.blockTotal <= 0) {
			GameScreen.setMirrored(Difficulty.settings.getMirrored() != 0);
			boardC.paddle.updatePosition();
			boardC.resetTrails();
			boardC.gameOverText = Config.startMessages[GameSettings.language];
			boardC.ended = true;
			boardC.pixelBuffer = new int[40 * 40];

			Physics.fillArray(boardC.pixelBuffer, 0x527DF8);

			boardC.timer = resetTicks + Units.half;
			GameScreen.gameActive = false;
			// The flag skips the lost-ball check on the tick the level is won.
			fh = true;
		}

		if (!fh) {
			Board boardD = this;

			// No real balls left costs one ball from `GameScreen`'s count. At zero the game ends;
			// otherwise a fresh pair of balls is placed on the paddle.
			if ((max = boardD.objectLists[0].size()) - boardD.ghostBalls == 0) {
				GameScreen.currentBallCount--;
				GameScreen.setMirrored(Difficulty.settings.getMirrored() != 0);
				boardD.paddle.update(0);

				if (GameScreen.currentBallCount <= 0) {
					boardD.resetTrails();
					boardD.gameOverText = new StringBuffer("game over");
					boardD.ended = true;
					boardD.gameOver = true;
					boardD.pixelBuffer = new int[40 * 40];

					Physics.fillArray(boardD.pixelBuffer, 0x527DF8);

					boardD.timer = resetTicks + Units.half;
					GameScreen.gameActive = false;
				} else {
					boardD.placeBall();
				}
			} else if (max - boardD.ghostBalls == 1) {
				boardD.paddle.releaseTarget();
				return;
			}
		}
	}

	private void updateEffects(int how) {
		for (int j = 0, n = effects.size(); j < n; ++j)
			((SimpleAnimation) effects.elementAt(j)).advance(Units.thousand * how >> Units.shift >> Units.shift);
	}

	/**
	 * Repaints one rectangle of the cached layer image: the background first, then every sprite
	 * block that overlaps it. `top` and `width` run along board x, `left` and `height` along board
	 * y, and the image is stored rotated.
	 */
	public final void drawRegion(int top, int left, int width, int height) {
		if (layerImage == null) return;

		Graphics g = layerImage.getGraphics();

		switch (backgroundType) {
			case 0:
				g.setColor(backgroundColor);

				// The rectangle is drawn rotated into the image, with its y flipped from board x;
				// the mirrored view flips the other axis instead.
				if (GameScreen.mirrored) g.fillRect(layerWidth - left - height, top, height, width);
				else g.fillRect(left, layerHeight - top - width, height, width);
				break;
			case 1:
				if (GameScreen.mirrored) {
					// The tiled layer is shifted so that its cells line up with the layer origin
					// and clipped to the rectangle, then moved back to (0, 0) for `paint`.
					tiledBackground.setPosition(-(208 - layerTop - layerWidth), -layerLeft);
					g.setClip(layerWidth - left - height, top, height, width);
				} else {
					tiledBackground.setPosition(-layerTop, -(208 - layerLeft - layerHeight));
					g.setClip(left, layerHeight - top - width, height, width);
				}

				tiledBackground.paint(g);
				tiledBackground.setPosition(0, 0);
				break;
			case 2: {
					int sx, sy, sxBoard, syBoard;

					int flip = 0;

					// Source coordinates in the background image for the same area, using the same
					// rotation as `paint`.
					sx = left + layerTop;
					sy = 208 - (layerLeft + top + width);
					sxBoard = left;
					syBoard = layerHeight - top - width;

					if (GameScreen.mirrored) {
						// Transform 3 is `Sprite.TRANS_ROT180`, matching the rotated background
						// that `paint` uses in the mirrored view.
						flip = 3;
						sxBoard = layerWidth - left - height;
						syBoard = top;
					}

					// The source corner is clamped into the image; an `IllegalArgumentException`
					// from `drawRegion` leaves that area undrawn.
					int ax = Math.max(0, sx);
					int ay = Math.max(0, sy);
					int bx = Math.min(backgroundImage.getWidth() - height - 1, ax);
					int by = Math.min(backgroundImage.getHeight() - width - 1, ay);

					try {
						g.drawRegion(backgroundImage, bx, by, height, width, flip, sxBoard, syBoard, 0);
					} catch (IllegalArgumentException e) {
					}
					break;
				}
			default:
				break;
		}

		for (int j = drawLists[2].size() - 1; j >= 0; --j) {
			Block b2;

			// Overlap uses `layerX` against `top`..`top+width` and `layerY` against
			// `left`..`left+height`, with the sprite height extending x and its width extending y,
			// as in `load`.
			if ((b2 = (Block) drawLists[2].elementAt(j)).layerX + b2.sprite.height > top && b2.layerX < top + width && b2.layerY +
					b2.sprite.width > left && b2.layerY < left + height) {
				// Before each block draws itself into the image, its `spriteShown` flag is
				// cleared.
				b2.spriteShown = false;
				b2.draw(g);
			}
		}
	}

	public final void paint(Graphics g) {
		switch (backgroundType) {
			case 0:
				g.setColor(backgroundColor);
				g.fillRect(0, 0, 208, 208);
				break;
			case 1:
				tiledBackground.paint(g);
				break;
			case 2:
				// Mirrored play draws the image rotated 180 degrees (transform 3).
				if (GameScreen.mirrored) g.drawRegion(backgroundImage, 0, 0, imageWidth, imageHeight, 3, 0, 0, 0);
				else g.drawImage(backgroundImage, 0, 0, 0);

				break;
			default:
				break;
		}

		if (markerX != -1) {
			g.setColor(markerColor);

			// The marker is a full-height vertical line at `markerX`, reflected to 208 - `markerX`
			// in the mirrored view.
			if (GameScreen.mirrored) g.drawLine(208 - markerX, 0, 208 - markerX, 207);
			else g.drawLine(markerX, 0, markerX, 207);
		}

		if (drawLists[2] != null) {
			// Each static block's `draw` runs here, before the layer image is drawn over the
			// blocks.
			for (int j = 0; j < drawLists[2].size(); ++j) {
				((Block) drawLists[2].elementAt(j)).draw(g);
			}
		}

		// draw layer
		if (hasDominantLayer && layerImage != null) {
			// The layer is placed with board y as screen x and flipped board x as screen y, or the
			// reverse in the mirrored view.
			if (GameScreen.mirrored) g.drawImage(layerImage, 208 - layerTop - layerWidth, layerLeft, Graphics.TOP | Graphics.LEFT);
			else g.drawImage(layerImage, layerTop, 208 - layerLeft - layerHeight, Graphics.TOP | Graphics.LEFT);
		}

		for (int j = 0; j < 5; ++j)
			if (blockers[j].health > 0) blockers[j].draw(g);

		for (int oi = 0; oi < drawOrder.length; ++oi) {
			byte drawType = drawOrder[oi];

			// static blocks are already drawn into the layer image
			if (drawType != 2 || !hasDominantLayer) {
				int max = drawLists[drawType].size();

				for (int h = 0; h < max; ++h) {
					((Actor) drawLists[drawType].elementAt(h)).draw(g);
				}
			}
		}

		paddle.draw(g);

		for (int j = 0; j < effects.size(); ++j)
			((SimpleAnimation) effects.elementAt(j)).draw(g);

		// The board's message is drawn only while `GameScreen` has no timed message of its own
		// showing.
		if (message != null && GameScreen.instance.messageTimerMs <= 0) {
			TextRenderer.getInstance().setFont(messageFont);

			int ay = messageY;
			int charHeight = TextRenderer.getInstance().getLinesHeight(1);

			// level start banner:
			if (message == Config.levelMessages[GameSettings.language]) {
				// For the level-start message, the text moves up half a line and a banner line
				// centred on 104 is drawn below it.
				ay -= (charHeight >> 1);
				final short x = (short) (104 - (TextRenderer.getInstance().getCharsWidth(Config.bannerMessages[GameSettings.language].length()) >> 1));
				TextRenderer.getInstance().drawAlignedText(g, x, ay + charHeight + 1
						, Config.bannerMessages[GameSettings.language], GameScreen.mirrored ? (byte) 0 : (byte) 1);
			}

			TextRenderer.getInstance().drawAlignedText(g, messageX, ay, message, GameScreen.mirrored ? (byte) 0 : (byte) 1);
		}

		if (ended) {
			if (pixelBuffer != null) {
				// The overlay is refilled with the same ARGB value on every frame before
				// `Physics.drawPalette` draws it.
				for (int j = 0; j < 1600; ++j)
					pixelBuffer[j] = 0x80527DF8;

				Physics.drawPalette(g, pixelBuffer);
			}

			TextRenderer.getInstance().setFont(titleFont);

			// The end text is centred on pixel (104, 104) in the title font.
			TextRenderer.getInstance().drawAlignedText(g,
					104 - (TextRenderer.getInstance().getCharsWidth(gameOverText.length()) >> 1),
					104 - (TextRenderer.getInstance().getLinesHeight(1) >> 1),
					gameOverText, GameScreen.mirrored ? (byte) 0 : (byte) 1);
		}
	}

	/**
	 * Puts a falling bonus of `type` at the given position if every limit allows it, returning
	 * whether one was added. At most one falling bonus of each type exists at a time.
	 */
	private boolean tryAddBonus(byte type, int posX, int posY) {
		// At most three bonuses fall at once, and the shared pool must still hold one.
		if (freeBonuses.size() <= 0 || objectLists[5].size() >= 3) return false;

		// Timed types are refused once ten bonuses are active.
		if (Powerup.isTimedType(type) && objectLists[4].size() >= 10) return false;

		if (type == 31 && objectLists[0].size() - ghostBalls > 4) return false;

		// Type 34 is refused at three ghosts, or when the real ball count equals the ghost count.
		if (type == 34 && (ghostBalls >= 3 || objectLists[0].size() - ghostBalls == ghostBalls)) return false;

		if (type == 37 && !paddle.isHolding()) return false;

		if (type == 39) {
			if (usedRandomBonus) return false;

			int perc;

			switch (Difficulty.settings.getDifficulty()) {
				case 0:
					perc = 50;
					break;
				case 1:
					perc = 33;
					break;
				case 2:
					perc = 20;
					break;
				default:
					perc = 100;
					break;
			}

			// `perc` is the chance of refusal. On difficulty 1, draws 0–32 refuse, so about two
			// thirds pass. Once one passes, the type never drops again on this board.
			if ((Math.abs(Rand.random.nextInt()) % 100) < perc) return false;

			usedRandomBonus = true;
		}

		// only one active bonus of each type
		for (int j = 0; j < objectLists[5].size(); ++j)
			if (((Powerup) objectLists[5].elementAt(j)).type == type) return false;

		int freeIndex = freeBonuses.size() - 1;
		Powerup newBonus = (Powerup) freeBonuses.elementAt(freeIndex);
		freeBonuses.removeElementAt(freeIndex);

		newBonus.reset(type, posX, posY);
		objectLists[5].addElement(newBonus);
		return true;
	}

	/**
	 * Makes up to three attempts to drop a random permitted bonus at the given spot, returning
	 * true on the first success and false when the mask is empty or every attempt is refused.
	 */
	public final boolean tryRandomBonus(int posX, int posY) {
		if (bonusMask == 0) return false;

		for (int j = 0; j < 3; ++j) {
			byte kind = (byte) ((Math.abs(Rand.random.nextInt()) % bonusKinds) + 1);
			byte bit = 0;
			long bitset = 1;

			// find the kind-th enabled bit of the bonus mask
			while ((bonusMask & bitset) == 0 || --kind != 0) {
				bitset <<= 1;
				++bit;
			}

			// Types 21 and 22 are swapped to suit the paddle's ship class, and types 36 and 37 to
			// suit whether the paddle is holding.
			if (bit == 21 && paddle.shipClass <= 0) bit = 22;
			else if (bit == 22 && paddle.shipClass >= 2) bit = 21;

			if (bit == 36 && paddle.isHolding()) bit = 37;
			else if (bit == 37 && !paddle.isHolding()) bit = 36;

			if (tryAddBonus(bit, posX, posY)) return true;
		}

		return false;
	}

	public final void addActiveBonus(Powerup bonus) {
		// Active bonuses are added at once, but removed only through the deferred queue.
		objectLists[4].addElement(bonus);
	}

	public final void removeActiveBonus(Powerup bonus) {
		removedActiveBonuses.addElement(bonus);
	}

	public final void removeBall(Ball2 b) {
		// The ghost count drops immediately, while the ball leaves the list only at the next
		// flush.
		if (b.ghost) {
			b.setGhost(false);
			--ghostBalls;
		}

		removedBalls.addElement(b);
	}

	public final void showBonusMessage(Powerup info, boolean showNote) {
		removeFallingBonus(info);

		// After the falling bonus is queued for removal, its description shows for two time units,
		// but only when `showNote` is set and the mirrored setting is non-zero.
		if (showNote && Difficulty.settings.getMirrored() != 0) {
			StringBuffer text = info.getDescription();

			messageTimer = 2 << Units.shift;
			message = text;
			messageX = (short) (104 - (TextRenderer.getInstance().getCharsWidth(message.length()) >> 1));
		}
	}

	public final void loseBonus(Powerup bonus) {
		// Clearing `timed` lets the flush in `update` return the bonus to the pool.
		bonus.timed = false;
		bonus.lost = true;
		removeFallingBonus(bonus);
	}

	private void removeFallingBonus(Powerup bonus) {
		removedFallingBonuses.addElement(bonus);
	}

	public final void removeBlock(Block b) {
		removedBlocks.addElement(b);

		// Only blocks without a listener lower the counts.
		if (b.listener == null) {
			--blockTotal;
			--remainingPoints;
		}
	}

	public final void removeEnemy(Unit enemy) {
		removedEnemies.addElement(enemy);
		--blockTotal;
		--remainingPoints;
	}

	public final void removeWall(Wall wall) {
		removedWalls.addElement(wall);
		--blockTotal;
		--remainingPoints;
	}

	public final void removeLane(TileMap map) {
		removedLanes.addElement(map);
		// A tile map lowers only `blockTotal`, since its points come from its cells.
		--blockTotal;
	}

	public final void removeSpecial(Creature creature) {
		removedSpecials.addElement(creature);
		--blockTotal;
		--remainingPoints;
	}

	/**
	 * Drops the board's references and releases the level resource pool. Shared static state is
	 * cleared too: `layerImage` here, while `load` resets the rest.
	 */
	public final void dispose() {
		paddle = null;
		freeBalls = null;
		freeBonuses = null;
		freeLasers = null;
		removedBalls = null;
		removedFallingBonuses = null;
		removedActiveBonuses = null;
		removedBlocks = null;
		removedEnemies = null;
		removedWalls = null;
		removedLanes = null;
		removedLasers = null;
		removedSpecials = null;
		blockers = null;
		objectLists = null;
		updateOrder = null;
		drawLists = null;
		drawOrder = null;
		pixelBuffer = null;
		tiledBackground = null;
		backgroundImage = null;
		gameOverText = null;
		message = null;
		titleFont = null;
		messageFont = null;
		if (poolId != -1) ResourceManager.getInstance().removePool(poolId);

		// Enabled animations are reset before the list is dropped; animations from the common pool
		// are not removed along with the level pool.
		for (byte j = 0, n = (byte) effects.size(); j < n; ++j)
			if (((SimpleAnimation) effects.elementAt(j)).enabled) ((SimpleAnimation) effects.elementAt(j)).reset();

		effects = null;

		layerImage = null;

		System.gc();
	}

	public final void handleKeyStates(int keyStates) {
		if (ended) return;

		// Left takes priority over right, and no turn key stops the paddle.
		if ((keyStates & GameScreen.turnLeftKey) != 0) {
			paddle.startTurnLeft();
		} else if ((keyStates & GameScreen.turnRightKey) != 0) {
			paddle.startTurnRight();
		} else paddle.stop();

		// Pulling balls needs both the key and remaining pull energy.
		if ((keyStates & GameScreen.pullKey) != 0 && GameScreen.pullEnergy > Units.zero) GameScreen.pullingBalls = true;
		else GameScreen.pullingBalls = false;

		if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) paddle.attemptGrab();
	}

	public final void keyPressed(int keyCode) {
		if (keyCode == Canvas.KEY_NUM0) paddle.releaseTarget();
	}

	public final void keyReleased(int keyCode) {
		try {
			if (ended) return;

			// The hook is enabled on release of key code -5 or `KEY_NUM5`, and exceptions raised
			// here are ignored.
			if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) paddle.enableHook();

			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void resetBlockers() {
		for (byte j = 0; j < 5; ++j)
			blockers[j].health = Powerup.getBlockerHealth();
	}

	/**
	 * Does nothing when the pool is empty. Otherwise the laser gets a fresh id that balls and
	 * saved states use to refer to it.
	 */
	public final void fireLaser(byte laserType, int bx, int by, int vx, int vy, int velX, short power, short splash, int range, Ball2 caller) {
		int max = freeLasers.size();

		if (max <= 0) return;

		Bullet laser = (Bullet) freeLasers.elementAt(max - 1);
		freeLasers.removeElementAt(max - 1);

		laser.initialize(laserType, bx, by, vx, vy, velX, power, splash, range, caller);
		laser.assignId();
		objectLists[1].addElement(laser);
	}

	public final void removeLaser(Bullet laser) {
		removedLasers.addElement(laser);
	}

	public final boolean hitsAnyBall(Polygon polygon) {
		int max = objectLists[0].size();

		for (int h = 0; h < max; ++h) {
			if (Polygon.contains(((Ball2) objectLists[0].elementAt(h)).position, polygon)) return true;
		}

		return false;
	}

	public final boolean nearBall(Vec2 v, int radius) {
		int max = objectLists[0].size();

		for (int h = 0; h < max; ++h) {
			Ball2 t = ((Ball2) objectLists[0].elementAt(h));
			int finalRadius = radius + t.size;

			// True when the distance is strictly below `radius` plus the ball size.
			if (Geom.distanceBetween(v, t.position) < finalRadius) return true;
		}

		return false;
	}

	public final Vector getBalls() {
		return objectLists[0];
	}

	private void resetTrails() {
		for (int j = 0; j < objectLists[0].size(); ++j)
			((Ball2) objectLists[0].elementAt(j)).velocity.set(Units.zero, Units.zero);
	}

	public final void restart() {
		placeBall();
	}

	/**
	 * Resets the paddle and spawns two balls. One starts half a unit left of the paddle centre on
	 * its hit line, is raised by its own size and attached; the other starts at the paddle top and
	 * sits on the bat.
	 */
	private void placeBall() {
		paddle.reset();
		int ballIndex = spawnBall((byte) 0, (byte) 0, (byte) 1, paddle.position.x - Units.half, paddle.position.y + Ship.halfSize - paddle.hitHeight
				, Units.zero, -Units.one, Ball2.getStartDamage());

		// `spawnBall` refuses only at six real balls, and `update` calls this method only when
		// none remain.
		if (ballIndex == -1) throw new RuntimeException("Impossible!");

		Ball2 b = ((Ball2) objectLists[0].elementAt(ballIndex));

		b.position.y -= b.size;
		b.attachTo(paddle);

		ballIndex = spawnBall((byte) 0, (byte) 0, (byte) 1, paddle.position.x, paddle.position.y - Ship.halfSize
				, Units.zero, -Units.one, Ball2.getStartDamage());
		b = ((Ball2) objectLists[0].elementAt(ballIndex));
		b.attachOnBat(paddle);
	}

	public final BodyState spawnSlotEffect(String id, int posX, int posY, boolean worldEffect) {
		// A null or empty id spawns nothing and returns null.
		if (id != null && !id.equals("")) {
			// World effects come from the common pool, and all other effects from this level's
			// pool.
			SimpleAnimation effect = (SimpleAnimation) ResourceManager.getInstance().getResource(id, worldEffect ? BreakQuestMIDlet.commonResourcesPoolId : poolId);
			BodyState particle = effect.spawnParticle(posX, posY);

			if (!effects.contains(effect)) effects.addElement(effect);

			return particle;
		}

		return null;
	}

	public static void showHealth(byte percent) {
		GameScreen.instance.setBarPercent(percent);
	}

	/**
	 * Finds `b` by identity, returning -1 for null or a ball not in the list; `save` writes the
	 * result as a byte.
	 */
	public final int indexOfBall(Ball2 b) {
		if (b == null) return -1;

		int size = objectLists[0].size();

		for (int m = 0; m < size; ++m) {
			if (b == objectLists[0].elementAt(m)) return m;
		}

		return -1;
	}

	/**
	 * Linear search by id, returning null when no laser list exists or no laser has that id.
	 */
	private Bullet getLaserByID(int id) {
		if (objectLists[1] == null) return null;

		int max = objectLists[1].size();

		for (int h = 0; h < max; ++h) {
			Bullet o;

			if ((o = (Bullet) objectLists[1].elementAt(h)).id == id) return o;
		}

		return null;
	}

	public final BodyState getEffectByID(int id) {
		if (effects == null) return null;

		byte m = (byte) effects.size();

		for (int h = 0; h < m; ++h) {
			BodyState p;

			if ((p = ((SimpleAnimation) effects.elementAt(h)).findParticle(id)) != null) return p;
		}

		return null;
	}

	/**
	 * Writes the mutable state in a fixed order that `restore` reads back field by field: scalars,
	 * paddle, balls and lasers, ball links, bonuses, blockers, effects, then the persistent object
	 * lists.
	 */
	public final void save(DataOutputStream out) throws IOException {
		out.writeByte(ghostBalls);
		out.writeByte(blockTotal);
		out.writeShort(remainingPoints);
		out.writeBoolean(ended);
		if (gameOverText != null) out.writeUTF(gameOverText.toString());
		else out.writeUTF("");
		if (message != null) out.writeUTF(message.toString());
		else out.writeUTF("");
		out.writeInt(timer);
		out.writeInt(messageTimer);
		out.writeShort(messageX);
		out.writeBoolean(usedRandomBonus);

		paddle.save(out);
		Physics.writeList(out, objectLists[0]);
		Physics.writeList(out, objectLists[1]);
		// The id counters are saved so that restored ids do not clash with ids issued later.
		out.writeInt(Bullet.nextId);

		// Partner and carried-item links are written after the lists, so that `restore` can
		// resolve them once all balls and lasers exist.
		byte max1 = (byte) objectLists[0].size();
		out.writeByte(max1);

		for (int h = 0; h < max1; ++h) {
			Ball2 b = (Ball2) objectLists[0].elementAt(h);
			out.writeByte(indexOfBall(b.partner));

			if (b.carriedItem == null) out.writeInt(-1);
			else {
				// A carried item is stored as its laser id; an id of -1 here aborts the save.
				out.writeInt(b.carriedItem.id);
				if (b.carriedItem.id == -1) throw new RuntimeException("At Board.serialize(): Impossible!");
			}
		}

		Physics.writeList(out, objectLists[5]);
		Physics.writeList(out, objectLists[4]);
		Physics.writeBytes(out, activeBonusCounts);

		out.writeByte(blockers.length);

		for (int j = 0; j < blockers.length; ++j)
			out.writeShort(blockers[j].health);

		byte max3 = (byte) effects.size();
		out.writeByte(max3);

		for (int j = 0; j < max3; ++j) {
			SimpleAnimation sa = (SimpleAnimation) effects.elementAt(j);
			out.writeUTF(sa.name);
			out.writeBoolean(sa.enabled);
		}

		Physics.writeList(out, effects);
		out.writeInt(BodyState.nextId);
		writeList(out, objectLists[2]);
		writeList(out, objectLists[3]);
		writeList(out, drawLists[0]);
		writeList(out, objectLists[7]);
		writeList(out, objectLists[6]);
	}

	/**
	 * Reads what `save` wrote, in the same order. It expects lists and pools in the state `load`
	 * builds them: pooled lists are filled from their pools, and fixed lists are trimmed to the
	 * saved ids.
	 */
	public final void restore(DataInputStream in) throws IOException {
		String s;

		ghostBalls = in.readByte();
		blockTotal = in.readByte();
		remainingPoints = in.readShort();
		ended = in.readBoolean();
		// An empty saved string leaves the field unchanged.
		if (!(s = in.readUTF()).equals("")) gameOverText = new StringBuffer(s);

		if (!(s = in.readUTF()).equals("")) message = new StringBuffer(s);

		timer = in.readInt();
		messageTimer = in.readInt();
		messageX = in.readShort();
		usedRandomBonus = in.readBoolean();

		paddle.load(in);
		readListInto(in, objectLists[0], freeBalls);
		readListInto(in, objectLists[1], freeLasers);
		Bullet.nextId = in.readInt();

		byte max1 = in.readByte();

		for (int h = 0; h < max1; ++h) {
			Ball2 b = (Ball2) objectLists[0].elementAt(h);

			byte partnerIndex;

			// The partner is resolved by its index in the restored ball list.
			if ((partnerIndex = in.readByte()) != -1) b.partner = (Ball2) objectLists[0].elementAt(partnerIndex);

			int carriedId;

			if ((carriedId = in.readInt()) != -1) {
				// The carried item is resolved by laser id among the restored lasers.
				b.carriedItem = getLaserByID(carriedId);
			}
		}

		readListInto(in, objectLists[5], freeBonuses);
		// Both bonus lists draw from the same `freeBonuses` pool.
		readListInto(in, objectLists[4], freeBonuses);
		Physics.readBytes(in, activeBonusCounts);

		byte max2 = in.readByte();

		for (int j = 0; j < max2; ++j)
			blockers[j].health = in.readShort();

		byte max3 = in.readByte();

		for (int j = 0; j < max3; ++j) {
			String name = in.readUTF();
			boolean enabled = in.readBoolean();
			// The pool is chosen by the saved `enabled` flag: common when true, this level's
			// otherwise.
			SimpleAnimation sa = (SimpleAnimation) ResourceManager.getInstance().getResource(name, enabled ? BreakQuestMIDlet.commonResourcesPoolId : poolId);
			effects.addElement(sa);
		}

		Physics.readList(in, effects);
		BodyState.nextId = in.readInt();
		readList(in, objectLists[2]);
		readList(in, objectLists[3]);
		readList(in, drawLists[0]);
		readList(in, objectLists[7]);
		readList(in, objectLists[6]);
	}

	// writes the ids of the elements, then their states; -1 marks a missing list
	private static void writeList(DataOutputStream out, Vector list) throws IOException {
		if (list != null) {
			// Writes the count and each element's kind, then the count again and each element's
			// state. Counts are stored as bytes.
			byte count = (byte) list.size();
			out.writeByte(count);

			for (int j = 0; j < count; ++j)
				out.writeByte(((Persistable) list.elementAt(j)).getKind());

			byte count2 = (byte) list.size();
			out.writeByte(count2);

			for (int j = 0; j < count2; ++j)
				((Persistable) list.elementAt(j)).save(out);

			return;
		}

		out.writeByte(-1);
	}

	// drops elements whose ids were not saved, then restores the states of the rest
	private static void readList(DataInputStream in, Vector list) throws IOException {
		byte count;

		if ((count = in.readByte()) != -1) {
			byte[] ids = new byte[count];

			for (int j = 0; j < count; ++j)
				ids[j] = in.readByte();

			// Walking backwards keeps the indices valid while elements missing from the saved ids
			// are removed.
			for (int j = (byte) list.size() - 1; j >= 0; --j) {
				if (!Physics.containsByte(ids, ((Persistable) list.elementAt(j)).getKind())) list.removeElementAt(j);
			}

			byte count2 = in.readByte();

			// The remaining elements load in list order, which must match the order `save` wrote
			// them in.
			for (int j = 0; j < count2; ++j)
				((Persistable) list.elementAt(j)).load(in);
		}
	}

	// takes elements from the pool, restores them and adds them to the list
	private static void readListInto(DataInputStream in, Vector list, Vector pool) throws IOException {
		byte count = in.readByte();

		for (int j = 0; j < count; ++j) {
			// Items come from the end of the pool, as in `spawnBall` and `fireLaser`.
			byte last = (byte) (pool.size() - 1);
			Persistable item = (Persistable) pool.elementAt(last);
			pool.removeElementAt(last);
			item.load(in);
			list.addElement(item);
		}
	}
}
