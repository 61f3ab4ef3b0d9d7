package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** A group of blocks that counts as one target: cleared when all its blocks are destroyed. */
public final class Wall implements Persistable, Actor, IntHandler {
	public byte index;
	public boolean solid;
	private Block[] blocks;
	private byte[] values;
	private byte dir;
	private short d;
	private Vec2[] coil;
	private String[] elems;
	private Board board;

	private Wall(Block[] blocks, Board board) {
		this.blocks = blocks;
		this.board = board;

		// the blocks stay in the board's block list, which draws and updates them;
		// silent keeps them out of the board's block count (the wall counts once)
		for (int k = 0; k < blocks.length; ++k) {
			blocks[k].listener = this;
			blocks[k].silent = true;
		}
	}

	public static Wall create(Block[] blocks, byte[] values, Board board) {
		Wall wall = new Wall(blocks, board);
		// Copies blocks.length values; a shorter values array makes arraycopy throw.
		wall.values = new byte[blocks.length];
		System.arraycopy(values, 0, wall.values, 0, blocks.length);
		return wall;
	}

	/**
	 * values stays null with this factory.
	 */
	public static Wall create(Block[] blocks, byte dir, short d, Vec2[] coil, String[] elems, Board board) {
		Wall wall = new Wall(blocks, board);
		wall.dir = dir;
		wall.d = d;
		wall.coil = coil;
		wall.elems = elems;
		return wall;
	}

	public final void onBlockHit() {
		// The wall goes only when every block has health 0 or less.
		for (int k = 0; k < blocks.length; ++k) {
			if (blocks[k].health > 0) {
				return;
			}
		}
		board.removeWall(this);
	}

	public final void update(int dt) {
	}

	public final void draw(Graphics g) {
	}

	// the board restores only the blocks still in its list: remember which ones are gone
	public final void save(DataOutputStream out) throws IOException {
		// One boolean per block, in block order; load reads the same sequence.
		for (int k = 0; k < blocks.length; ++k) {
			out.writeBoolean(blocks[k].health <= 0);
		}
	}

	public final void load(DataInputStream in) throws IOException {
		for (int k = 0; k < blocks.length; ++k) {
			// Only destroyed blocks are marked; the others keep their current health.
			if (in.readBoolean()) {
				blocks[k].health = 0;
			}
		}
	}

	public final byte getKind() {
		return index;
	}
}
