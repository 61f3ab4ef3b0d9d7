/*
 * Displays an error message, passed to prepareScreen as a String, wrapped on the menu background,
 * with the localized quit label in the bottom-right corner. Either soft key (-6 or -7) ends the
 * application through destroyApp(true). prepareScreen must run before paint, since paint reads
 * message.
 */
package app;

import javax.microedition.lcdui.Graphics;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.TextRenderer;

/**
 * Shows why a level couldn't be loaded; a soft key quits.
 */
public final class ErrorAppState extends BaseScreen {
	private StringBuffer message;

	public ErrorAppState(String id, ScreenManager mgr) {
		super(id, mgr);
	}

	/**
	 * @param params the message, a String.
	 */
	public final boolean prepareScreen(Object params) {
		this.message = new StringBuffer((String) params);
		return true;
	}

	public final void onKeyPressed(int keyCode) {
		if ((keyCode == -6) || (keyCode == -7)) {
			BreakQuestMIDlet.midlet.destroyApp(true);
		}
	}

	public final void paint(Graphics g) {
		BreakQuestMIDlet.renderMenuBackground(g);
		TextRenderer renderer = TextRenderer.getInstance();
		renderer.setFontByName("FONT_NORMAL");
		renderer.drawWrappedText(g, 10, 10, 188, 160, 0, this.message, true);
		StringBuffer quit = Config.menuLabels[GameSettings.language][4];
		// Right-aligns the label: 203 minus its width from getCharsWidth of its length gives x,
		// and 203 minus one line height gives y.
		renderer.drawText(g, 203 - renderer.getCharsWidth(quit.length()), 203 - renderer.getLinesHeight(1), quit);
	}
}
