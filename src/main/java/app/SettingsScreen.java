package app;

import javax.microedition.lcdui.Graphics;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.ControlGroup;
import unnamed.IntListener;
import unnamed.MidiPlayer;
import unnamed.TextRenderer;

/**
 * The settings: difficulty, mirrored layout, music volume and resetting the high scores.
 */
public final class SettingsScreen extends BaseScreen implements IntListener {
	private ControlGroup grid;
	/**
	 * The four settings items: difficulty, mirrored layout, music volume, reset high scores.
	 */
	private int[] items = new int[4];
	private int backButton;
	/**
	 * The controls showing the value of items 0..2.
	 */
	private int[] values = new int[3];
	/**
	 * The music volume digit, 0..5.
	 */
	private StringBuffer volumeText = new StringBuffer("0");
	/**
	 * Id of the next screen: 1 confirmation of the high scores reset, 2 main menu.
	 */
	private int nextScreen = 0;

	public SettingsScreen(String id, ScreenManager mgr) {
		super(id, mgr);
		this.grid = ControlGroup.create(9,
				new int[] { 14, 9, 9, 9, 9, 9, 9, 10, -1 },
				new int[] { 10, -1, 10 },
				208, 208,
				(byte) 0, (byte) 0);
		this.grid.listener = this;
		this.grid.addControl(
				4,
				100, 10,
				-1,
				0, 1,
				18, 18,
				null,
				Config.settingsLabel[GameSettings.language], 0, 0);
		// each item, with its value below it (the last one has none)
		for (int i = 0; i < 4; i++) {
			// Item i sits on row 1 + 2i and its value on the row below: rows 1/2, 3/4, 5/6, and
			// row 7 for the reset item.
			this.items[i] = this.grid.addControl(
					4,
					100, 7,
					i,
					1 + 2 * i, 1,
					18, 18,
					null,
					Config.settingsItems[GameSettings.language][i], 0, 0);
			if (i < 3) {
				this.values[i] = this.grid.addControl(
						4,
						100, 7,
						-1,
						2 + 2 * i, 1,
						18, 18,
						null,
						this.volumeText, 0, 0);
			}
		}
		this.backButton = this.grid.addControl(
				4,
				100, 10,
				4,
				8, 2,
				20, 20,
				null,
				Config.backLabel[GameSettings.language], 0,
				5);
	}

	/**
	 * Shows the current values of the settings.
	 */
	private void updateValues() {
		GameSettings settings = Difficulty.settings;
		// The volume percent, in steps of 20, becomes one digit: 60 gives '3', 100 gives '5'.
		this.volumeText.setCharAt(0, (char) ('0' + settings.getMusicVolumePercent() / 20));
		this.grid.controls[this.values[0]].text = Config.difficultyNames[GameSettings.language][settings.getDifficulty()];
		this.grid.controls[this.values[1]].text = Config.onOffLabels[GameSettings.language][settings.getMirrored()];
		this.grid.controls[this.values[2]].text = this.volumeText;
		for (int i = 0; i < 3; i++) {
			// Laid out again because the texts just changed and their lengths differ.
			this.grid.controls[this.values[i]].layout(0, 0, TextRenderer.getInstance());
		}
	}

	/**
	 * Shows the chosen item as selected again (the grid marks it pressed); the grid keeps the others normal.
	 */
	private void updateHighlight() {
		this.grid.controls[this.grid.selectedIndex].state = 1;
	}

	public final boolean prepareScreen(Object params) {
		this.nextScreen = 0;
		this.updateValues();
		this.updateHighlight();
		ScreenManager.clearKeys();
		return true;
	}

	public final void onKeyPressed(int keyCode) {
		if (keyCode == -7) {
			// The right soft key also leads back to the main menu.
			this.nextScreen = 2;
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
	 * Changes the chosen setting to its next value and saves the settings.
	 *
	 * @param value the index of the chosen control
	 */
	public final void onValue(int value) {
		GameSettings settings = Difficulty.settings;
		if (value == this.items[0]) {
			// Cycles 0, 1, 2, 0.
			settings.setDifficulty((byte) ((settings.getDifficulty() + 1) % 3));
		} else if (value == this.items[1]) {
			// Flips between 0 and 1.
			settings.setMirrored((byte) (1 - settings.getMirrored()));
		} else if (value == this.items[2]) {
			// Passed the next step, not a percent: 60% is step 3 and becomes 4, and step 5 wraps
			// to 0. The player gets the new percent at once.
			settings.setMusicVolume((byte) ((settings.getMusicVolumePercent() / 20 + 1) % 6));
			MidiPlayer.setVolume(settings.getMusicVolumePercent());
		} else if (value == this.items[3]) {
			// Reset and back return before the save: they change no setting, and the reset is only
			// asked for on the confirmation screen.
			this.nextScreen = 1;
			return;
		} else if (value == this.backButton) {
			this.nextScreen = 2;
			return;
		}
		// Saved on every change, so the settings store holds the latest value even if the
		// application is closed here.
		BaseScreen.saveRecord("settings", settings);
		this.updateValues();
		this.updateHighlight();
	}

	public final void paint(Graphics g) {
		BreakQuestMIDlet.renderMenuBackground(g);
		this.grid.paint(g);
	}

	public final void onTick(int realTimeDifference) {
		this.grid.tick(realTimeDifference);
		switch (this.nextScreen) {
			case 1:
				// Integer 0 is the parameter the confirmation screen receives for the reset.
				this.screenManager.show("Confirmation", new Integer(0));
				return;
			case 2:
				this.screenManager.show("MainMenu");
				return;
		}
	}

	public final void setPaused(boolean b) {
		super.setPaused(b);
		BreakQuestMIDlet.togglePause(b);
	}
}
