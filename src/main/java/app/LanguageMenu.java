/*
 * Lets the player pick the game language from five buttons in a 208 by 208 control grid, plus a
 * select button labelled in the current language. Arrow keys move the grid's selection through
 * handleInput. A confirm key stores the selected control index as GameSettings.language and sets
 * nextScreen. The next onTick then shows the splash screen, so the screen changes on the tick
 * after the key press, not during it. prepareScreen clears nextScreen and rebuilds the highlight
 * states from the grid's selection.
 */
package app;

import javax.microedition.lcdui.Graphics;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.ControlGroup;
import unnamed.IntListener;

/**
 * The language menu.
 */
public final class LanguageMenu extends BaseScreen implements IntListener {
	/**
	 * Static, so all instances share one grid, and each constructor call replaces it.
	 */
	private static ControlGroup grid;
	private int selectButton;
	/**
	 * Id of the next screen that will be shown.
	 */
	private int nextScreen = 0;
	private int button1;
	private int button2;
	private int button3;
	private int button4;
	private int button5;

	LanguageMenu(String id, ScreenManager mgr) {
		super(id, mgr);
		LanguageMenu self = this;
		try {
			grid = ControlGroup.create(6,
					new int[] { -1,  8,  8, 8, 8, 8, 8, 8, 3, 8        },
					new int[] {  30, -1, 30 },
					208, 208,
					(byte) 0, (byte) 0);

			self.button1 = grid.addControl(
					4,
					100, 7,
					0,
					1, 1,
					18, 18,
					null,
					Fixed.languageNames[0], 0, 0);
			self.button2 = grid.addControl(
					4,
					100, 7,
					1,
					2, 1,
					18, 18,
					null,
					Fixed.languageNames[1], 0, 0);
			self.button3 = grid.addControl(
					 4,
					 100, 7,
					 2,
					 3, 1,
					 18, 18,
					 null,
					 Fixed.languageNames[2], 0, 0);
			self.button4 = grid.addControl(
					 4,
					 100, 7,
					 3,
					 4, 1,
					 18, 18,
					 null,
					 Fixed.languageNames[3], 0, 0);
			self.button5 = grid.addControl(
					 4,
					 100, 7,
					 4,
					 5, 1,
					 18, 18,
					 null,
					 Fixed.languageNames[4], 0, 0);
			self.selectButton = grid.addControl(
					 4,
					 27, 10,
					 -1,
					 9, 0,
					 17, 17,
					 null,
					 Fixed.buttonLabels[GameSettings.language], 0,
					 5);
		} catch (final Exception ex) {
			System.out.println("Exp in createmenu--->"+ex.toString());
		}
	}

	/**
	 * Prepares the screen and refreshes the highlights.
	 * @return true
	 */
	public final boolean prepareScreen(Object param) {
		this.nextScreen = 0;
		try {
			// Reads and discards the key states, then waits 200 ms, so a key still held from the
			// previous screen is less likely to act here. Both calls are inside the try, so an
			// interrupted sleep skips the highlight refresh but the method still returns true.
			this.screenManager.getKeyStates();
			Thread.sleep(200);
			// turn off highlight on all buttons, then selectively
			// enable it depending on the selection
			LanguageMenu self = this;
			self.grid.controls[self.selectButton].state = 0;
			self.grid.controls[0].state = 0;
			self.grid.controls[self.button1].state = 0;
			self.grid.controls[self.button2].state = 0;
			self.grid.controls[self.button3].state = 0;
			self.grid.controls[self.button4].state = 0;
			self.grid.controls[self.button5].state = 0;
			if (self.grid.selectedIndex == self.selectButton) {
				self.grid.controls[self.selectButton].state = 1;
			}
			if (self.grid.selectedIndex == 0) {
				self.grid.controls[0].state = 1;
			}
			// At most one language button can match selectedIndex, hence the else-if chain; the
			// select button and control 0 are checked on their own.
			if (self.grid.selectedIndex == self.button1) {
				self.grid.controls[self.button1].state = 1;
			}
			else if (self.grid.selectedIndex == self.button2) {
				self.grid.controls[self.button2].state = 1;
			}
			else if (self.grid.selectedIndex == self.button3) {
				self.grid.controls[self.button3].state = 1;
			}
			else if (self.grid.selectedIndex == self.button4) {
				self.grid.controls[self.button4].state = 1;
			}
			else if (self.grid.selectedIndex == self.button5) {
				self.grid.controls[self.button5].state = 1;
			}
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * Paint the screen
	 */
	public final void paint(Graphics g) {
		try {
			BreakQuestMIDlet.renderMenuBackground(g);
			this.grid.paint(g);
		} catch (Exception ex) {
		}
	}

	/**
	 * Method called when a new time step comes.
	 * 
	 * @param realTimeDifference
	 */
	public final void onTick(int realTimeDifference) {
		this.grid.tick(realTimeDifference);
		// While nextScreen is 0 the menu stays up; only the value 1, set by a confirm key, leaves
		// it.
		switch (this.nextScreen) {
			case 1:
				this.screenManager.show("SplashScreen");
				break;
		}
	}

	public final void onKeyPressed(int keyCode) {
		if ((keyCode == -6) || (keyCode == -5) || (keyCode == '5')) {
			this.nextScreen = 1;
			// The language becomes the selected control's index, so the language buttons must hold
			// grid indexes in the same order as Fixed.languageNames. A selectedIndex of -1 would
			// be stored as -1.
			GameSettings.language = (byte) this.grid.selectedIndex;
		}
		this.grid.handleCommand(keyCode);
	}

	/**
	 * Method called whenever an input must be handled.
	 */
	public final void handleInput() {
		int keyStates = this.screenManager.getKeyStates();
		this.grid.handleKeys(keyStates);
	}

	/**
	 * Method called whenever an integer value from an input control has changed
	 * to a new value.
	 * 
	 * @param value The new value
	 */
	public final void onValue(int value) {
		// Highlights the control whose index arrives as the value; nothing in this class clears
		// that until prepareScreen runs again.
		this.grid.controls[value].state = 1;
	}
}
