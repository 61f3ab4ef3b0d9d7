package framework;

import java.util.Random;

/** The random number generator shared by the game. */
public final class Rand {
	public static final Random random = new Random();
}
