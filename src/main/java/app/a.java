/*
 * Holds a high score entry: a name, a score and its record id, converted to and from the bytes of
 * one store record. wrap fills this instance and returns it, and toBytes writes the same layout.
 * Both must keep the same order: a UTF name, then a 4-byte int score.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.StoreRecord;

/**
 * A high score entry: one record of the store "highscores_1".
 */
public final class a implements StoreRecord {
	/**
	 * Id of the record in the store (-1 before it is saved).
	 */
	public int recordId;
	public String name;
	public int score;

	/**
	 * readList creates entries through Class.newInstance, which needs this no-argument
	 * constructor.
	 */
	public a() {
	}

	public a(int recordId, String name, int score) {
		this.recordId = recordId;
		this.name = name;
		this.score = score;
	}

	public final StoreRecord wrap(byte[] data) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			this.name = dis.readUTF();
			this.score = dis.readInt();
			dis.close();
		} catch (IOException e) {
			throw new RuntimeException("Record initialization failed.");
		}
		return this;
	}

	public final byte[] toBytes() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(this.name);
			dos.writeInt(this.score);
			byte[] data = baos.toByteArray();
			dos.close();
			return data;
		} catch (IOException e) {
			throw new RuntimeException("Creating byte array from record failed.");
		}
	}

	/**
	 * readList sets the record id after wrap, because the id is not part of the record's bytes.
	 */
	public final void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public final int getRecordId() {
		return this.recordId;
	}
}
