package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.ControlGroup;
import unnamed.IntListener;
import unnamed.ResourceManager;
import unnamed.TextRenderer;
import unnamed.Units;

/**
 * The credits screen that scrolls the credit lines from {@link Fixed#creditLines}
 * for the {@link GameSettings#version}.
 */
public final class CreditsScreen extends BaseScreen implements IntListener {
	/**
	 * How much scrolling happens based on the timelapse between two frames
	 */
	private static final int scrollScale = 15 << Units.shift;
	/**
	 * The singleton instance of ths credits screen.
	 */
	private static CreditsScreen instance;
	/**
	 * Top of the text. Used to 'mask' text drawing on the top.
	 */
	private static int menuTop = 35;
	private ControlGroup grid;
	private int backButton;
	private boolean backRequested = false;
	/**
	 * The image of the logo to be used at the top of this screen.
	 */
	private Image logoImage;
	/**
	 * The X position of the logo image.
	 */
	private int logoX;
	/**
	 * The credit lines to be drawn on the screen.
	 */
	private StringBuffer[] lines;
	/**
	 * The font to be used for the individual lines. Each value is the index of the font corresponding to
	 * a certain line.
	 */
	private byte[] lineFonts;
	/**
	 * The names (ids) of the fonts that will be used to render the credits.
	 */
	private String[] fontNames;
	/**
	 * The height of a credit line.
	 */
	private int lineHeight;
	/**
	 * The current scroll offset of the credits.
	 */
	private int scrollOffset;

	public CreditsScreen(String id, ScreenManager mgr) {
		super(id, mgr);
		// A second construction throws, so the static logo helpers always refer to the first
		// screen built.
		if (instance != null) {
			throw new RuntimeException("Impossible!");
		}
		instance = this;
		CreditsScreen self = this;
		try {
			self.grid = ControlGroup.create(1,
					new int[] {15, 10, -1, 10, 10},
					new int[] {10, -1, 10},
					208, 208,
					(byte) 0, (byte) 0);
			self.grid.listener = self;
			self.backButton =
					self.grid.addControl(
							4,
							100, 10,
							-1,
							4, 2,
							20, 20,
							null,
							Config.backLabel[GameSettings.language],
							0,
							5);
		} catch (final Exception ex) {
		}
	}

	/**
	 * Update the highlight status of the controls
	 */
	private void updateHighlight() {
		this.grid.controls[this.backButton].state = 0;
		if (this.grid.selectedIndex == this.backButton) {
			this.grid.controls[this.backButton].state = 1;
		}
	}

	@Override public final void release() {
		this.lines = null;
		this.lineFonts = null;
		this.fontNames = null;
		this.logoImage = null;
		System.gc();
	}

	@Override public final boolean prepareScreen(Object params) {
		this.logoImage = (Image) ResourceManager.getInstance().getResource(
				"MAINMENU_LOGO", BreakQuestMIDlet.menusResourcesPoolId);
		// This centres the logo on x = 104; for example, a 120-pixel logo gives logoX = 44.
		this.logoX = 104 - this.logoImage.getWidth() / 2;
		// menuTop is static and shared; text that would fall above the logo height plus 4 pixels
		// is not drawn.
		CreditsScreen.menuTop = this.logoImage.getHeight() + 4;
		this.backRequested = false;
		this.grid.selectedIndex = -1;
		this.updateHighlight();
		TextRenderer.getInstance().setFontByName("FONT_NORMAL");
		this.lineHeight = TextRenderer.getInstance().getLinesHeight(1);
		this.fontNames = new String[] {"FONT_NORMAL", "FONT_HIGHLIGHTED"};
		// There are 29 slots: fifteen credit lines plus seven pairs of null spacer rows, so each
		// language needs at least 15 entries in Fixed.creditLines. Nulls advance y without
		// drawing, and the last line keeps the array default, font 0.
		this.lines = new StringBuffer[29];
		this.lineFonts = new byte[29];
		int i = 0;
		this.lineFonts[i] = 0;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][0];
		this.lineFonts[i] = 0;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][1];
		this.lines[i++] = null;
		this.lines[i++] = null;
		// Entries 2, 4 and so on up to 12 take font 1, and the entry after each goes back to font
		// 0.
		this.lineFonts[i] = 1;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][2];
		this.lineFonts[i] = 0;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][3];
		this.lines[i++] = null;
		this.lines[i++] = null;
		this.lineFonts[i] = 1;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][4];
		this.lineFonts[i] = 0;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][5];
		this.lines[i++] = null;
		this.lines[i++] = null;
		this.lineFonts[i] = 1;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][6];
		this.lineFonts[i] = 0;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][7];
		this.lines[i++] = null;
		this.lines[i++] = null;
		this.lineFonts[i] = 1;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][8];
		this.lineFonts[i] = 0;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][9];
		this.lines[i++] = null;
		this.lines[i++] = null;
		this.lineFonts[i] = 1;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][10];
		this.lineFonts[i] = 0;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][11];
		this.lines[i++] = null;
		this.lines[i++] = null;
		this.lineFonts[i] = 1;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][12];
		this.lineFonts[i] = 0;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][13];
		this.lines[i++] = null;
		this.lines[i++] = null;
		this.lines[i++] = Fixed.creditLines[GameSettings.language][14];
		this.scrollOffset = Units.zero;
		ScreenManager.clearKeys();
		return true;
	}

	public final void onKeyPressed(int keyCode) {
		// This only marks the request and highlights the button; the switch to the main menu
		// happens in onTick.
		if (keyCode == -7) {
			this.backRequested = true;
			this.grid.selectedIndex = this.backButton;
		}
		if (keyCode == '*') {
			BreakQuestMIDlet.toggleMusic();
		}
		this.grid.handleCommand(keyCode);
		this.updateHighlight();
	}

	public final void handleInput() {
		int keyStates = ScreenManager.keyStates;
		this.grid.handleKeys(keyStates);
		this.updateHighlight();
	}

	public final void onValue(int value) {
	}

	@Override public final void paint(Graphics g) {
		BreakQuestMIDlet.renderMenuBackground(g);
		// draw logo
		g.drawImage(this.logoImage, this.logoX, 0, 0);
		this.grid.paint(g);
		int i;
		byte currentFont;
		int usedLine;
		int displaySize;
		int x;
		int y;
		// draw text
		displaySize = 180 - 1;
		// With scrollOffset at zero, the first line sits at y = 179, the lowest drawable row.
		y = displaySize + (this.scrollOffset >> Units.shift);
		currentFont = -1;
		usedLine = 0;
		for (i = 0; i < this.lines.length; i++) {
			if (this.lines[i] != null) {
				// currentFont starts at -1, so the first drawn line always sets its font.
				if (this.lineFonts[i] != currentFont) {
					TextRenderer.getInstance().setFontByName(this.fontNames[this.lineFonts[i]]);
					currentFont = this.lineFonts[i];
				}
				if ((y >= CreditsScreen.menuTop) && (y <= 180 - 1)) {
					// The width comes from the character count alone, and x centres the line on
					// 104.
					x = 104 - (TextRenderer.getInstance().getCharsWidth(this.lines[i].length()) >> 1);
					TextRenderer.getInstance().drawText(g, x, y, this.lines[i]);
					usedLine++;
				}
			}
			y += this.lineHeight;
			if (y > 179) {
				break;
			}
		}
		// if no more lines are on screen, reset scroll
		if (usedLine == 0) {
			// When no line was drawn, every line has passed above menuTop, so the credits restart
			// from the bottom. This holds only while the window from menuTop to 179 is taller than
			// three line heights, the gap two blank rows leave; otherwise the reset fires
			// mid-scroll.
			this.scrollOffset = Units.zero;
		}
	}

	public final void onTick(int realTimeDifference) {
		this.grid.tick(realTimeDifference);
		// The elapsed milliseconds are shifted up twice before dividing by Units.thousand so the
		// quotient keeps its fraction bits. Multiplying by scrollScale and shifting back once
		// leaves the step in Units fixed point. The offset only ever decreases, which moves the
		// text upwards.
		this.scrollOffset -= CreditsScreen.scrollScale
				* ((realTimeDifference << Units.shift << Units.shift) / Units.thousand) >> Units.shift;
		if (this.backRequested) {
			this.screenManager.show("MainMenu");
		}
	}

	@Override public final void setPaused(boolean b) {
		super.setPaused(b);
		BreakQuestMIDlet.togglePause(b);
	}

	/**
	 * Clears the logo image from memory.
	 */
	public static void clearLogoImage() {
		// This needs a constructed instance. MIDP drawImage throws on a null image, so reloadLogo
		// must run before the next paint.
		CreditsScreen.instance.logoImage = null;
	}

	/**
	 * Reloads the logo image
	 */
	public static void reloadLogo() {
		CreditsScreen.instance.logoImage =
				(Image) ResourceManager.getInstance().getResource(
						"MAINMENU_LOGO", BreakQuestMIDlet.menusResourcesPoolId);
	}
}
