package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.ControlGroup;
import unnamed.GameScreen;
import unnamed.IntListener;
import unnamed.Units;

/**
 * The congratulations screen: all levels or the random series are done.
 */
public final class CongratulationsScreen extends BaseScreen implements
		IntListener {

	private ControlGroup grid;
	private int continueButton;
	private int toggleButton;
	private boolean scoresPending = false;

	/**
	 * Unlike ConfirmationScreen, no single-instance check is made here.
	 */
	public CongratulationsScreen(String id, ScreenManager mgr) {
		super(id, mgr);
		CongratulationsScreen self = this;
		try {
			self.grid = ControlGroup.create(3,
					new int[] { 15, 10, -1, 10, 10 },
					new int[] { 10, -1, 10 },
					208, 208,
					(byte) 0, (byte) 0);
			self.grid.listener = self;
			self.grid.addControl(
					2,
					100, 10,
					-1,
					0, 1,
					18, 18,
					null,
					Fixed.highscoreTitles[GameSettings.language], 0, 0);
			// text box width: nine tenths of 208 pixels
			int textWidth = (9 << Units.shift) << Units.shift;
			// Same fixed-point scaling as ConfirmationScreen, with Units.ten as the divisor.
			textWidth /= Units.ten;
			textWidth *= 208 << Units.shift;
			textWidth >>= Units.shift;
			textWidth >>= Units.shift;
			// This scroll box holds the message text, and prepareScreen replaces that text.
			self.toggleButton =
					self.grid.addScrollBox(textWidth, 188,
					-1,
					2, 1,
					10, 10,
					Fixed.scoresOffLabels[GameSettings.language],
					0);
			self.continueButton = self.grid.addControl(
					4,
					100, 10,
					2,
					4, 0,
					17, 17,
					null,
					Fixed.continueLabels[GameSettings.language], 0,
					5);
		} catch (final Exception ex) {
		}
	}

	/**
	 * Update the highlight status of the back button
	 */
	private void updateHighlight() {
		this.grid.controls[this.continueButton].state = 0;
		if (this.grid.selectedIndex == this.continueButton) {
			this.grid.controls[this.continueButton].state = 1;
		}
	}

	/**
	 * Refresh the screen
	 * @return true
	 */
	public final boolean prepareScreen(Object params) {
		// levelType 0 shows the all-levels message; any other value shows the random-series
		// message.
		if (GameScreen.levelType == 0) {
			this.grid.controls[this.toggleButton].text = Fixed.scoresOffLabels[GameSettings.language];
		} else {
			this.grid.controls[this.toggleButton].text = Fixed.scoresOnLabels[GameSettings.language];
		}
		this.grid.selectedIndex = -1;
		this.scoresPending = false;
		this.updateHighlight();
		ScreenManager.clearKeys();

		return true;
	}

	public final void release() {
	}

	public final void onKeyPressed(int keyCode) {
		if ((keyCode == -6) || (keyCode == -5)) {
			// Only a flag is set here; the high-score check runs in onTick.
			this.scoresPending = true;
			this.grid.selectedIndex = this.continueButton;
		}
		if (keyCode == '*') {
			BreakQuestMIDlet.toggleMusic();
		}
		this.grid.handleCommand(keyCode);
		this.updateHighlight();
	}

	/**
	 * Method called whenever an integer value from an input control has changed
	 * to a new value.
	 * 
	 * @param value The new value
	 */
	public final void onValue(int value) {
	}

	/**
	 * Paint this screen.
	 */
	public final void paint(Graphics g) {
		BreakQuestMIDlet.renderMenuBackground(g);
		this.grid.paint(g);
	}

	/**
	 * Method called when a new time step comes.
	 * 
	 * @param realTimeDifference
	 */
	public final void onTick(int realTimeDifference) {
		this.grid.tick(realTimeDifference);
		// The flag is not cleared here, because the screen is left on this tick. prepareScreen
		// resets it.
		if (this.scoresPending) {
			Vector vector;

			try {
				vector = BaseScreen.readList("highscores_1", Class.forName("app.a"));
			} catch (ClassNotFoundException e) {
				// The class name is fixed, so a lookup failure is turned into an unchecked
				// exception.
				throw new RuntimeException("Impossible!");
			}
			HighscoreManager.setScores(vector);
			// When there are fewer than 15 entries, the score always qualifies; an empty list
			// never reaches lastElement. Otherwise the score must strictly beat the last entry, so
			// a tie does not qualify.
			if ((vector.size() < 15)
					|| (((a) vector.lastElement()).score < GameScreen.currentScore)) {
				this.screenManager.show("AddHighscore");
			} else {
				this.screenManager.show("MainMenu");
			}
		}
	}

	/**
	 * Sets the paused status to b.
	 * 
	 * @param b Boolean value: true if the game has to pause, false otherwise.
	 */
	public final void setPaused(boolean b) {
		super.setPaused(b);
		BreakQuestMIDlet.togglePause(b);
	}
}
