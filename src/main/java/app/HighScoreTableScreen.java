package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.ControlGroup;
import unnamed.IntListener;
import unnamed.TextRenderer;

/**
 * The table of the 15 best scores of the store "highscores_1".
 */
public final class HighScoreTableScreen extends BaseScreen implements IntListener {
	/**
	 * Characters in a row: a name of up to 7, then the score, right aligned.
	 */
	private static final int rowLength = 15;
	private ControlGroup grid;
	private int backButton;
	/**
	 * Texts of the 15 rows, rewritten in place (same length) each time the screen is shown.
	 */
	private StringBuffer[] rows = new StringBuffer[15];
	private boolean backRequested = false;

	public HighScoreTableScreen(String id, ScreenManager mgr) {
		super(id, mgr);
		TextRenderer.getInstance().setFontByName("FONT_NORMAL");
		int lineHeight = TextRenderer.getInstance().getLinesHeight(1);
		// title, 15 rows one line high, back
		int[] rowHeights = new int[17];
		rowHeights[0] = -1;
		rowHeights[16] = -1;
		for (int i = 1; i <= 15; i++) {
			rowHeights[i] = lineHeight;
		}
		this.grid = ControlGroup.create(17,
				rowHeights,
				new int[] { 10, -1, 10 },
				208, 208,
				(byte) 1, (byte) 0);
		this.grid.listener = this;
		this.grid.addControl(
				4,
				100, 10,
				-1,
				0, 1,
				18, 18,
				null,
				Config.highScoresLabel[GameSettings.language], 0, 0);
		for (int i = 0; i < 15; i++) {
			// Fifteen spaces, one row of rowLength. The control keeps this buffer, so
			// prepareScreen refills it instead of replacing it.
			this.rows[i] = new StringBuffer("               ");
			this.grid.addControl(
					4,
					100, lineHeight,
					-1,
					i + 1, 1,
					18, 18,
					null,
					this.rows[i], 0, 0);
		}
		this.backButton = this.grid.addControl(
				4,
				100, 10,
				0,
				16, 2,
				20, 20,
				null,
				Config.backLabel[GameSettings.language], 0,
				5);
	}

	/**
	 * Reads the table, best first, into the rows.
	 * @param params Boolean.TRUE from the main menu, FALSE after a name was entered; either way back leads to the main menu.
	 * @return true
	 */
	public final boolean prepareScreen(Object params) {
		try {
			// readList returns an empty list, not an error, when the store does not exist yet.
			HighscoreManager.setScores(BaseScreen.readList("highscores_1", Class.forName("app.a")));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Impossible!");
		}
		Vector scores = HighscoreManager.scores;
		for (int i = 0; i < 15; i++) {
			StringBuffer row = this.rows[i];
			String points = "";
			row.setLength(0);
			if (i < scores.size()) {
				a entry = (a) scores.elementAt(i);
				row.append(entry.name);
				points = Integer.toString(entry.score);
			}
			// Pads between name and score so the score ends at column 15: name "ANNA" and 1200
			// give 4 + 7 spaces + 4. An empty row is 15 spaces, and a row already 15 long gets no
			// padding.
			while (row.length() + points.length() < rowLength) {
				row.append(' ');
			}
			row.append(points);
		}
		this.backRequested = false;
		// Back is the only action, so it starts selected and highlighted.
		this.grid.selectedIndex = this.backButton;
		this.grid.controls[this.backButton].state = 1;
		// Drops keys still held from the previous screen.
		ScreenManager.clearKeys();
		return true;
	}

	public final void onKeyPressed(int keyCode) {
		if (keyCode == -7) {
			this.backRequested = true;
		}
		if (keyCode == '*') {
			BreakQuestMIDlet.toggleMusic();
		}
		this.grid.handleCommand(keyCode);
	}

	public final void handleInput() {
		this.grid.handleKeys(this.screenManager.getKeyStates());
	}

	/**
	 * The back button was chosen.
	 */
	public final void onValue(int value) {
		this.backRequested = true;
	}

	public final void paint(Graphics g) {
		BreakQuestMIDlet.renderMenuBackground(g);
		this.grid.paint(g);
	}

	public final void onTick(int realTimeDifference) {
		this.grid.tick(realTimeDifference);
		// The switch waits for the tick after the grid has run, whether back came from the right
		// soft key or from the button.
		if (this.backRequested) {
			this.screenManager.show("MainMenu");
		}
	}

	public final void setPaused(boolean b) {
		super.setPaused(b);
		BreakQuestMIDlet.togglePause(b);
	}
}
