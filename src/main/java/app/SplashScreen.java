/*
 * Shows the logo on the menu background. On the first tick after a paint, it builds every other
 * screen, each registering itself with the manager in its constructor, then asks for
 * "Confirmation". In ScreenManager.run onTick comes before paint, so construction starts only in
 * the second frame.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.GameScreen;
import unnamed.ResourceManager;

/**
 * Shows the logo while it creates the other screens in the chosen language, then asks about sound.
 */
public final class SplashScreen extends BaseScreen {
	/**
	 * Set once the logo has been painted.
	 */
	private boolean painted = false;

	public SplashScreen(String id, ScreenManager mgr) {
		super(id, mgr);
	}

	public final void onTick(int realTimeDifference) {
		// Waiting for a painted frame puts the logo on screen before the slow screen construction
		// starts.
		if (!this.painted) {
			return;
		}
		ScreenManager mgr = this.screenManager;
		new ConfirmationScreen("Confirmation", mgr);
		new MainMenu("MainMenu", mgr);
		new LevelSelectMenu("ChooseLevel", mgr);
		new LevelLoadingState("LoadingLevel", mgr);
		new GameScreen("Game", mgr);
		new CongratulationsScreen("Congratulations", mgr);
		new HighScoreNameScreen("AddHighscore", mgr);
		new HighScoreTableScreen("HighScores", mgr);
		new SettingsScreen("Settings", mgr);
		new CreditsScreen("Credits", mgr);
		new HelpScreen("Help", mgr);
		new ErrorAppState("ErrorAppState", mgr);
		// show looks the name up at once, so the screens must be built first. The switch happens
		// at the start of the next frame, before onTick, so the block above runs only once.
		mgr.show("Confirmation");
	}

	public final void paint(Graphics g) {
		BreakQuestMIDlet.renderMenuBackground(g);
		Image logo = (Image) ResourceManager.getInstance().getResource("MAINMENU_LOGO", BreakQuestMIDlet.menusResourcesPoolId);
		g.drawImage(logo, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
		this.painted = true;
	}
}
