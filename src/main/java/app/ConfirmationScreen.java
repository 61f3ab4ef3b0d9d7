package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import framework.BaseScreen;
import framework.Rand;
import framework.ScreenManager;
import unnamed.ControlGroup;
import unnamed.IntListener;
import unnamed.ResourceManager;
import unnamed.Sprite;
import unnamed.Units;

/**
 * A menu screen showing the logo, an option text and two buttons.
 */
public final class ConfirmationScreen extends BaseScreen implements IntListener {
	/**
	 * Singleton instance.
	 */
	private static ConfirmationScreen instance;
	/**
	 * Grid used to create the buttons for this menu.
	 */
	private ControlGroup grid;
	/**
	 * Indexes of the controls from grid.
	 */
	private int questionBox;
	private int yesButton;
	private int noButton;
	/**
	 * The selected option.
	 * It decides what the two buttons do.
	 */
	private int selectedOption;
	/**
	 * Id of the next screen that will be shown.
	 */
	private int nextScreen = 0;

	/**
	 * Only one instance may exist: a second construction throws. The instance is stored before
	 * buildMenu so that the static releaseGrid and rebuildMenu can reach it.
	 */
	public ConfirmationScreen(String id, ScreenManager mgr) {
		super(id, mgr);
		if (ConfirmationScreen.instance != null) {
			throw new RuntimeException("Impossible!");
		}
		ConfirmationScreen.instance = this;
		this.buildMenu();
	}

	/**
	 * Builds the menu items. Basically it creates the grid with all its controls.
	 */
	private void buildMenu() {
		try {
			ResourceManager resMgr = ResourceManager.getInstance();
			Image logo = (Image) resMgr.getResource("MAINMENU_LOGO", BreakQuestMIDlet.menusResourcesPoolId);
			Sprite logoSprite = new Sprite(logo, logo.getWidth(), logo.getHeight());
			// create grid
			this.grid = ControlGroup.create(4,
					new int[] { 46, 4, -1, 10        },
					new int[] { 10,  -1,  10 },
					208, 208,
					(byte) 0, (byte) 0);
			this.grid.listener = this;
			this.grid.addControl(logoSprite.width, logoSprite.height,
					0, 1,
					10,
					logoSprite);
			// text box width: 88 percent of 208 pixels
			int textWidth = (88 << Units.shift) << Units.shift;
			textWidth /= Units.hundred;
			textWidth *= 208 << Units.shift;
			textWidth >>= Units.shift;
			textWidth >>= Units.shift;

			this.questionBox = this.grid.addTextBox(textWidth, 160,
					-1,
					2, 1,
					10, 10,
					Fixed.optionLabels[GameSettings.language][0],
					0);
			this.yesButton = this.grid.addControl(
					4,
					27, 10,
					-1,
					3, 0,
					17, 17,
					null,
					Fixed.buttonLabels[GameSettings.language], 0,
					5);
			this.noButton = this.grid.addControl(
					4,
					27, 10,
					-1,
					3, 2,
					20, 20,
					null,
					Fixed.secondaryLabels[GameSettings.language], 0,
					5);

		} catch (Exception ex) {
		}
	}

	/**
	 * Updates the highlight status of the menu buttons 
	 *
	 */
	private void updateHighlight() {
		// Both buttons are cleared first, so with selectedIndex -1 neither is highlighted.
		this.grid.controls[this.yesButton].state = 0;
		this.grid.controls[this.noButton].state = 0;
		if (this.grid.selectedIndex == this.yesButton) {
			this.grid.controls[this.yesButton].state = 1;
		}
		if (this.grid.selectedIndex == this.noButton) {
			this.grid.controls[this.noButton].state = 1;
		}
	}

	/**
	 * Refresh the screen
	 * @param params the selected option as an Integer, or null for option 1.
	 * @return true
	 */
	public final boolean prepareScreen(Object params) {
		// params must be an Integer from 0 to 5, the column in Fixed.optionLabels. Any other type
		// throws ClassCastException.
		if (params != null) {
			this.selectedOption = ((Integer) params).intValue();
		} else {
			this.selectedOption = 1;
		}
		this.grid.controls[this.questionBox].text =
			Fixed.optionLabels[GameSettings.language][this.selectedOption];

		// Clearing nextScreen stops a choice from an earlier visit from firing on the first tick.
		this.grid.selectedIndex = -1;
		this.nextScreen = 0;
		this.updateHighlight();
		ScreenManager.clearKeys();
		// Option 5 is a notice with a single "ok" button; the right button is hidden.
		if (this.selectedOption != 5) {
			this.grid.controls[this.yesButton].text =
					Fixed.buttonLabels[GameSettings.language];
			this.grid.controls[this.noButton].text =
					Fixed.secondaryLabels[GameSettings.language];
			this.grid.controls[this.noButton].visible = true;
		} else {
			this.grid.controls[this.yesButton].text =
					Fixed.okLabels[GameSettings.language][0];
			this.grid.controls[this.noButton].visible = false;
		}
		return true;
	}

	public final void onKeyPressed(int keyCode) {
		// primary button
		if ((keyCode == -6) || (keyCode == -5) || (keyCode == '5')) {
			this.grid.selectedIndex = this.yesButton;
			// handle each option individually
			switch (this.selectedOption) {
				// The stored record and the in-memory list are both cleared; the next screen is
				// Settings.
				case 0: {
					if (BaseScreen.exists("highscores_1")) {
						BaseScreen.delete("highscores_1");
					}
					HighscoreManager.reset();
					this.nextScreen = 1;
				} break;
				case 1: {
					// With either answer, a zero music volume is raised to 3.
					if (Difficulty.settings.getMusicVolumePercent() == 0) {
						Difficulty.settings.setMusicVolume((byte) 3);
					}
					BreakQuestMIDlet.musicOn = true;
					this.nextScreen = 2;
				} break;
				// Options 5 and 2 both lead to ChooseLevel.
				case 5: {
					this.nextScreen = 3;
				} break;
				case 2: {
					this.nextScreen = 3;
				} break;
				// This leads to a random level being loaded in onTick.
				case 3: {
					this.nextScreen = 4;
				} break;
				// Quit
				case 4: {
					this.nextScreen = 5;
				} break;
			}
		}
		// secondary button
		if (keyCode == -7) {
			this.grid.selectedIndex = this.noButton;
			// handle each option individually
			switch (this.selectedOption) {
				case 0: {
					this.nextScreen = 1;
				} break;
				case 1: {
					if (Difficulty.settings.getMusicVolumePercent() == 0) {
						Difficulty.settings.setMusicVolume((byte) 3);
					}
					BreakQuestMIDlet.musicOn = false;
					this.nextScreen = 2;
				} break;
				case 2:
				case 3:
				case 4:
					this.nextScreen = 2;
					break;
			}
		}
		
		// toggle music on/off, except for options 1 and 4
		if ((keyCode == '*') && (this.selectedOption != 1) && (this.selectedOption != 4)) {
			BreakQuestMIDlet.toggleMusic();
		}

		// selectedIndex is set before handleCommand, and the highlight is refreshed after it.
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
		// Key handlers only record nextScreen; the screen change happens here on the next tick.
		// nextScreen stays set until prepareScreen clears it.
		switch (this.nextScreen) {
			case 1:
				this.screenManager.show("Settings");
				return;
			case 2:
				this.screenManager.show("MainMenu");
				return;
			case 3: {
				this.screenManager.show("ChooseLevel");
			} return;
			// load a random level
			case 4: {
				byte levelType = 1;
				// Example: an unlocked level of 4 gives nlevels 5, so levelNumber falls between 1
				// and 5.
				byte nlevels = (byte) (1 + Difficulty.settings.getUnlockedLevel());
				int levelNumber = (Math.abs(Rand.random.nextInt()) % (nlevels)) + 1;

				// The arguments are level type, level number, a true flag, and null.
				this.screenManager.show("LoadingLevel",
						new Object[] {
						new Byte(levelType),
						new Short((short) levelNumber),
						new Boolean(true),
						null});
			} return;
			// Exit game
			case 5: {
				BreakQuestMIDlet.midlet.destroyApp(true);
			} break;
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

	/**
	 * Releases the grid.
	 */
	public static void releaseGrid() {
		// This requires the constructor to have run. Until rebuildMenu is called, paint and onTick
		// dereference a null grid.
		ConfirmationScreen.instance.grid = null;
	}

	/**
	 * Rebuilds the menu.
	 */
	public static void rebuildMenu() {
		ConfirmationScreen.instance.buildMenu();
	}
}
