package app;

import java.util.Vector;

import framework.BaseScreen;

/**
 * The high score table: sorting and the default entries of the store "highscores_1".
 */
public final class HighscoreManager {
	/**
	 * The entries last given to setScores, best first.
	 */
	public static Vector scores;

	/**
	 * Sorts entries of class a, highest score first.
	 */
	public static void sort(Vector entries) {
		for (int i = 1; i < entries.size(); i++) {
			a entry = (a) entries.elementAt(i);
			int j = i;
			while ((j > 0) && (((a) entries.elementAt(j - 1)).score < entry.score)) {
				entries.setElementAt(entries.elementAt(j - 1), j);
				j--;
			}
			entries.setElementAt(entry, j);
		}
	}

	/**
	 * Sorts the entries and keeps them for the table.
	 */
	public static void setScores(Vector entries) {
		sort(entries);
		scores = entries;
	}

	/**
	 * Fills the (empty) store "highscores_1" with 15 default entries.
	 */
	public static void reset() {
		for (int i = 0; i < 15; i++) {
			BaseScreen.addRecord("highscores_1", new a(-1, "anonym", (15 - i) * 1000));
		}
	}
}
