/*
 * Holds the player's persistent settings as one record that serializes to a 14-byte array and
 * back. Four options share the single flags byte as bit fields, while level progress, volume,
 * completion and a seven-byte name each have their own bytes. Only the last-level and
 * unlocked-level setters write the record through BaseScreen.saveRecord under "settings" at once;
 * every other setter changes memory only.
 */
package app;

import framework.BaseScreen;
import unnamed.StoreRecord;

public final class GameSettings implements StoreRecord {
	private int recordId;


	/**
	 * Static, so one value is shared by every instance; it indexes the per-language text tables
	 * and toBytes writes it at byte 6.
	 */
	public static byte language;
	
	private byte flags = 0;
	private byte unlockedLevel = 0;
	private byte musicVolume = 0;
	private byte completed = 0;
	private byte lastLevel = 0;
	private byte[] lastName = new byte[7];
	public byte firstGame;


	public GameSettings() {
	}
	public GameSettings(byte _unlockedLevel, byte _lastLevel, byte _musicVolume, byte _unlockedLevelsCount) {
		flags = 0;
		unlockedLevel = _unlockedLevel;
		musicVolume = _musicVolume;
		for (int i = 0; i < lastName.length; i++)
			lastName[i] = 0;
		completed = 0;
		lastLevel = _lastLevel;
		firstGame = 1;
	}
	public void setLastLevel(byte _lastLevel) {
		lastLevel = _lastLevel;
		BaseScreen.saveRecord( "settings", this );
	}
	public byte getLastLevel() {
		return lastLevel;
	}
	/**
	 * Copies as many bytes as the argument holds, so it must be at most seven long.
	 */
	public void setLastName(byte[] _lastName) {
		for (int i = 0; i < _lastName.length; i++)
			lastName[i] = _lastName[i];
	}
	public void copyLastName(byte[] _outputLastName) {
		for (int i = 0; i < _outputLastName.length; i++)
			_outputLastName[i] = lastName[i];
	}
	public void markCompleted(boolean _completed) {
		completed = (byte)(_completed ? 1 : 0);
	}
	public boolean isCompleted() {
		if (0 != completed)
			return true;
		else
			return false;
	}
	public void setFlagA(byte _allowMoreBalls) {
		// Clears bit 7, then ORs the new value into it, so callers pass 0 or 1.
		flags &= ~0x00000080;
		flags |= (_allowMoreBalls << 7);
	}
	public byte getFlagA() {
		return (byte)((flags & 0x00000080) >> 7);
	}
	public void setMusicVolume(byte _musicVolume) {
		musicVolume = _musicVolume;
	}
	public byte getMusicVolumePercent() {
		// Volume is kept in steps, so step 5 yields 100.
		return (byte)(musicVolume * 20);
	}
	public void setMirrored(byte _mirrored) {
		// ~0xFF ^ 0xEF is 0xFFFFFFEF, which clears only bit 4 before the new value is ORed in.
		flags &= (~0x000000FF) ^ (0x000000EF);
		flags |= (_mirrored << 4);
	}
	public byte getMirrored() {
		return (byte)((flags & 0x00000010) >> 4);
	}

	public void setDifficulty(byte _difficulty) {
		// The mask is 0xFFFFFFF3, clearing bits 2 and 3, so difficulty ranges 0 to 3; for example,
		// 2 sets 0x08.
		flags &= (~0x000000FF) ^ (0x000000F3);
		flags |= (_difficulty << 2);
	}
	public byte getDifficulty() {
		return (byte)((flags & 0x0000000C) >> 2);
	}
	public void setFlagD(int _int) { 
		flags &= (~0x000000FF) ^ (0x000000FC);
		// The value is not shifted, so it must fit in bits 0 and 1.
		flags |= _int;
	}
	public byte getFlagD() {
		return (byte)(flags & 0x00000003);
	}

	public void setUnlockedLevel(byte _unlockedLevel) {
		unlockedLevel = _unlockedLevel;
		BaseScreen.saveRecord( "settings", this );
	}
	public byte getUnlockedLevel() {
		return unlockedLevel;
	}
	public StoreRecord wrap(byte[] _byteBuffer) {
		// Reads the layout toBytes writes, with the name at bytes 7 to 13; byte 6, the language,
		// is not read back.
		flags = _byteBuffer[0];
		unlockedLevel = _byteBuffer[1];
		musicVolume = _byteBuffer[2];
		completed = _byteBuffer[3];
		lastLevel = _byteBuffer[4];
		firstGame = _byteBuffer[5];
		for (int i = 0; i < lastName.length; i++)
			lastName[i] = _byteBuffer[7 + i];
		return null;
	}
	public byte[] toBytes() {
		byte[] result = new byte[] { flags, unlockedLevel, musicVolume, completed, lastLevel, firstGame, language, lastName[0], lastName[1], lastName[2], lastName[3], lastName[4], lastName[5], lastName[6] };
		return result;
	}

	public void setRecordId(int _recordId) {
		recordId = _recordId;
	}
	public int getRecordId() {		
		return recordId;
	}
}
