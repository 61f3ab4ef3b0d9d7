package app;

import framework.BaseScreen;
import unnamed.ByteBuffer;

public final class GameSettings implements ByteBuffer {
	private int sessionId;


	public static byte version;
	
	private byte flags = 0;
	private byte musicVolume = 0;
	private byte difficulty = 0;
	private byte level = 0;
	private byte sfxVolume = 0;
	private byte[] levelProgress = new byte[7];
	public byte lives;


	public GameSettings() {
	}
	public GameSettings(byte _musicVolume, byte _sfxVolume, byte _difficulty, byte _unlockedLevelsCount) {
		flags = 0;
		musicVolume = _musicVolume;
		difficulty = _difficulty;
		for (int i = 0; i < levelProgress.length; i++)
			levelProgress[i] = 0;
		level = 0;
		sfxVolume = _sfxVolume;
		lives = 1;
	}
	public void setSfxVolume(byte _sfxVolume) {
		sfxVolume = _sfxVolume;
		BaseScreen.saveRecord( "settings", this );
	}
	public byte getSfxVolume() {
		return sfxVolume;
	}
	public void setLevelProgress(byte[] _levelProgress) {
		for (int i = 0; i < _levelProgress.length; i++)
			levelProgress[i] = _levelProgress[i];
	}
	public void copyLevelProgress(byte[] _outputLevelProgress) {
		for (int i = 0; i < _outputLevelProgress.length; i++)
			_outputLevelProgress[i] = levelProgress[i];
	}
	public void markCompleted(boolean _completed) {
		level = (byte)(_completed ? 1 : 0);
	}
	public boolean isCompleted() {
		if (0 != level)
			return true;
		else
			return false;
	}
	public void setFlagA(byte _allowMoreBalls) {
		flags &= ~0x00000080;
		flags |= (_allowMoreBalls << 7);
	}
	public byte getFlagA() {
		return (byte)((flags & 0x00000080) >> 7);
	}
	public void setDifficulty(byte _difficulty) {
		difficulty = _difficulty;
	}
	public byte getDifficultyScore() {
		return (byte)(difficulty * 20);
	}
	public void setFlagB(byte _displayBallSpeedup) {
		flags &= (~0x000000FF) ^ (0x000000EF);
		flags |= (_displayBallSpeedup << 4);
	}
	public byte getFlagB() {
		return (byte)((flags & 0x00000010) >> 4);
	}

	public void setFlagC(byte _ballsShrinking) {
		flags &= (~0x000000FF) ^ (0x000000F3);
		flags |= (_ballsShrinking << 2);
	}
	public byte getFlagC() {
		return (byte)((flags & 0x0000000C) >> 2);
	}
	public void setFlagD(int _int) { 
		flags &= (~0x000000FF) ^ (0x000000FC);
		flags |= _int;
	}
	public byte getFlagD() {
		return (byte)(flags & 0x00000003);
	}

	public void setMusicVolume(byte _musicVolume) {
		musicVolume = _musicVolume;
		BaseScreen.saveRecord( "settings", this );
	}
	public byte getMusicVolume() {
		return musicVolume;
	}
	public ByteBuffer wrap(byte[] _byteBuffer) {
		flags = _byteBuffer[0];
		musicVolume = _byteBuffer[1];
		difficulty = _byteBuffer[2];
		level = _byteBuffer[3];
		sfxVolume = _byteBuffer[4];
		lives = _byteBuffer[5];
		for (int i = 0; i < levelProgress.length; i++)
			levelProgress[i] = _byteBuffer[7 + i];
		return null;
	}
	public byte[] toBytes() {
		byte[] result = new byte[] { flags, musicVolume, difficulty, level, sfxVolume, lives, version, levelProgress[0], levelProgress[1], levelProgress[2], levelProgress[3], levelProgress[4], levelProgress[5], levelProgress[6] };
		return result;
	}

	public void setLength(int _sessionId) {
		sessionId = _sessionId;
	}
	public int length() {		
		return sessionId;
	}
}
