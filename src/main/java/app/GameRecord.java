package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import unnamed.Board;
import unnamed.StoreRecord;
import unnamed.GameScreen;

/**
 * Game state data object used for saving and loading the game.
 */
public class GameRecord implements StoreRecord {
	/**
	 * Level type of the saved game.
	 */
	public byte levelType;
	/**
	 * Level number of the saved game.
	 */
	public short levelNumber;
	/**
	 * The game and board contents that get saved.
	 */
	private GameScreen gameState;
	private Board boardState;
	/**
	 * Set when wrapping data, only to be referenced when doing a restore.
	 */
	private byte[] savedData;
	/**
	 * Id of the record in the store
	 */
	private int recordId;

	public GameRecord() { }

	public GameRecord(GameScreen gameState, Board boardState) {
		// The level fields come from GameScreen's static fields, not from the gameState argument.
		this.levelType = GameScreen.levelType;
		this.levelNumber = GameScreen.levelNumber;
		this.gameState = gameState;
		this.boardState = boardState;
	}

	/**
	 * Restore the saved game.
	 * @param gameState The game state to restore.
	 * @param board The board to restore.
	 */
    public final void restore(GameScreen gameState, Board board) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(this.savedData);
			DataInputStream dis = new DataInputStream(bais);
			// skip the header
			dis.readByte();
			// The header is byte levelType, short levelNumber and byte difficulty, four bytes in
			// all, as toBytes writes them. wrap already read them, so here they are only skipped.
			dis.readShort();
			dis.readByte();

			// The game state comes before the board, the same order toBytes writes them.
			gameState.readState(dis);
			board.restore(dis);
			
			// close the input streams
			bais.close();
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Couldn't restore game.");
		}
		// Dropping savedData makes a second restore fail unless wrap runs again.
		this.savedData = null;
		System.gc();
	}

    /**
     * Restore this record from data within an array of bytes.
     *
     * @param data       The saved data.
     * @return Reference to this object.
     */
	public final StoreRecord wrap(byte[] data) {
		this.savedData = data;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			this.levelType = dis.readByte();
			this.levelNumber = dis.readShort();
			// Applies the saved difficulty globally as soon as the record is wrapped, before any
			// restore.
			Difficulty.settings.setDifficulty(dis.readByte());
			bais.close();
			dis.close();
		} catch (Exception ex) {
			throw new RuntimeException("Record initialization failed.");
		}
		return this;
	}

    /**
     * Convert this record to an array of bytes.
     *
     * @return This record in byte form.
     */
	public final byte[] toBytes() {
		// Only a record built with the two-argument constructor can be written; one created by
		// wrap cannot.
		if ((gameState == null) || (boardState == null)) {
			throw new RuntimeException("Can't save game because either the game screen or the board is null.");
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(this.levelType);
			dos.writeShort(this.levelNumber);

			// save the settings byte
			dos.writeByte(Difficulty.settings.getDifficulty());

			gameState.writeState(dos);
			boardState.save(dos);

			// create byte array and close streams
			byte[] data = baos.toByteArray();
			baos.close();
			dos.close();
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("Creating byte array from record failed.");
		}
	}

	public final void setRecordId(int value) {
		this.recordId = value;
	}

	/**
	 * Get the id of the record in the store.
	 *
	 * @return The id of the record in the store.
	 */
	public final int getRecordId() {
		return this.recordId;
	}

}
