package app;

/**
 * Holds the player's settings (difficulty, layout, music volume, progress).
 */
public final class Difficulty {
	public static GameSettings settings;
}
