/*
 * Runs the game's main menu screen: it builds one shared ControlGroup of labelled items, keeps the
 * highlight and the Continue item in step with whether exactly one SavedGame record exists, and
 * turns chosen items into screen changes. When an item is chosen, the control group calls onValue,
 * which only records the index. The next onTick acts on that index and clears it, so navigation
 * happens on the tick rather than inside key handling. Quit works through a flag that onTick turns
 * into a confirmation screen. Only one instance may exist, and the static rebuild reaches it
 * through instance.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import framework.Rand;
import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.ControlGroup;
import unnamed.GameScreen;
import unnamed.IntListener;
import unnamed.MidiPlayer;
import unnamed.Physics;
import unnamed.ResourceManager;
import unnamed.Sprite;

/** Main menu. */
public final class MainMenu extends BaseScreen implements IntListener {
    /**
     * Shared by the class and replaced on each buildMenu call; every item field below is an index
     * into its controls array, valid only for the group that returned it.
     */
    public static ControlGroup menu;
    /** "Continue" (current level) menu item. */
    private int continueItem;
    /** "New game" menu item. */
    private int newGameItem;
    /** "Random level" menu item. */
    private int randomLevelItem;
    /** "High scores" menu item. */
    private int highScoresItem;
    /** "Game settings" menu item. */
    private int settingsItem;
    /** "Credits" menu item. */
    private int creditsItem;
    /** "Help" menu item. */
    private int helpItem;
    /** "Quit" menu item. */
    private int quitItem;
    /** "Select" soft key item. */
    private int selectItem;

    /**
     * Set once by the constructor; rebuild dereferences it, so a MainMenu must have been
     * constructed before rebuild is called.
     */
    private static MainMenu instance;
    /**
     * Set by key -7 and cleared only in prepareScreen, so while it is true onTick requests the
     * confirmation screen on every tick.
     */
    private boolean quitPending = false;
    /**
     * Index handed over by onValue, or -1 when there is nothing to act on; onTick resets it after
     * one use.
     */
    private int selectedItem = -1;

    public MainMenu(String name, ScreenManager scrMgr) {
        super(name, scrMgr);
        // A second construction throws, which keeps instance pointing at the one screen that
        // rebuild works on.
        if (instance != null) throw new RuntimeException("Impossible!");
        instance = this;
        buildMenu();
    }

    private void buildMenu() {
        try {
            Image logoImg = (Image) ResourceManager.getInstance().getResource("MAINMENU_LOGO", BreakQuestMIDlet.menusResourcesPoolId);
            Sprite logo;
            logo = new Sprite(logoImg, logoImg.getWidth(), logoImg.getHeight());

            // Assigns a new group to the static field, dropping any previous menu together with
            // its selection.
            menu = ControlGroup.create(10, new int[] {-1, 1, 7,7,7,7,7,7,7, 2, 8}, new int[] {10,-1,10}, 208, 208, (byte) 0, (byte) 0);
            menu.listener = this;
            menu.addControl(logo.width, logo.height, 0, 1, 10, logo);
            // Labels are looked up by GameSettings.language now, so the menu keeps this language
            // until buildMenu runs again.
            continueItem = menu.addControl(4, 100, 7, 6,    2, 1, 18, 18, null, Config.menuLabels[GameSettings.language][0], 5, 0);
            newGameItem = menu.addControl(4, 100, 7, 0,     3, 1, 18, 18, null, Config.menuLabels[GameSettings.language][1], 0, 0);
            randomLevelItem = menu.addControl(4, 100, 7, 1, 4, 1, 18, 18, null, Config.menuLabels[GameSettings.language][2], 0, 0);
            highScoresItem = menu.addControl(4, 100, 7, 2,  5, 1, 18, 18, null, Config.highScoresLabel[GameSettings.language], 0, 0);
            settingsItem = menu.addControl(4, 100, 7, 3,    6, 1, 18, 18, null, Config.settingsLabel[GameSettings.language], 0, 0);
            creditsItem = menu.addControl(4, 100, 7, 4,     7, 1, 18, 18, null, Config.menuLabels[GameSettings.language][3], 0, 0);
            helpItem = menu.addControl(4, 100, 7, 5,        8, 1, 18, 18, null, Config.helpLabel[GameSettings.language], 0, 0);

            selectItem = menu.addControl(4, 100, 8, -1, 10, 0, 17, 17, null, Config.selectLabel[GameSettings.language], 0, 5);
            quitItem = menu.addControl(4, 100, 8, -1, 10, 2, 20, 20, null, Config.menuLabels[GameSettings.language][4], 0, 5);

            // Exactly one SavedGame record makes Continue the start item. Any other count, zero or
            // several, starts on New game and gives Continue value -1 and state 2.
            if (BaseScreen.exists("SavedGame") && BaseScreen.size("SavedGame") == 1) {
                menu.selectedIndex = continueItem;
            } else {
                menu.selectedIndex = newGameItem;
                menu.controls[continueItem].value = -1;
                menu.controls[continueItem].state = 2;
            }

        } catch (Exception e) {
            // The failure is printed and rethrown as a RuntimeException carrying only the message,
            // so the constructor or rebuild fails instead of returning.
            System.out.println("wyjatek w create menu"); e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public final boolean prepareScreen(Object param) {
        quitPending = false;

        try {
            if (BreakQuestMIDlet.musicOn && (BreakQuestMIDlet.menuMusicId != null)) {
                // Ids are compared by reference, so the music restarts only when nothing is
                // playing or the playing id is a different object.
                if (MidiPlayer.getPlayingId() == null || MidiPlayer.getPlayingId() != BreakQuestMIDlet.menuMusicId) {
                    Physics.playMusic(BreakQuestMIDlet.menuMusicId);
                }
            }

            // Both GameScreen flags are reset each time the menu is prepared.
            GameScreen.mirrored = false;
            GameScreen.pullingBalls = false;

            // With a saved game, a highlight left on New game or Random level moves back to
            // Continue. Without one, a highlight on Continue moves to New game.
            if (BaseScreen.exists("SavedGame") && BaseScreen.size("SavedGame") == 1) {
                if (menu.selectedIndex == newGameItem || menu.selectedIndex == randomLevelItem) {
                    menu.selectedIndex = continueItem;
                    menu.controls[continueItem].value = 6;
                }
            } else {
                menu.controls[continueItem].value = -1;
                if (menu.selectedIndex == continueItem) {
                    menu.selectedIndex = newGameItem;
                }
            }

            ScreenManager.clearKeys();

            MainMenu state = this;
            // Every item is reset to state 0, or Continue to 2 when there is no single saved
            // record. Only the highlighted item is then set to 1, so a state 1 left from an
            // earlier press does not survive.
            if (BaseScreen.exists("SavedGame") && BaseScreen.size("SavedGame") == 1) {
                state.menu.controls[state.continueItem].state = 0;
            } else state.menu.controls[state.continueItem].state = 2;
            state.menu.controls[state.newGameItem].state = 0;
            state.menu.controls[state.randomLevelItem].state = 0;
            state.menu.controls[state.highScoresItem].state = 0;
            state.menu.controls[state.settingsItem].state = 0;
            state.menu.controls[state.creditsItem].state = 0;
            state.menu.controls[state.helpItem].state = 0;
            state.menu.controls[state.quitItem].state = 0;
            state.menu.controls[state.selectItem].state = 0;

            if (menu.selectedIndex == state.continueItem) {
                menu.controls[state.continueItem].state = 1;
            } else if (menu.selectedIndex == state.newGameItem) {
                menu.controls[state.newGameItem].state = 1;
            } else if (menu.selectedIndex == state.randomLevelItem) {
                menu.controls[state.randomLevelItem].state = 1;
            } else if (menu.selectedIndex == state.highScoresItem) {
                menu.controls[state.highScoresItem].state = 1;
            } else if (menu.selectedIndex == state.settingsItem) {
                menu.controls[state.settingsItem].state = 1;
            } else if (menu.selectedIndex == state.creditsItem) {
                menu.controls[state.creditsItem].state = 1;
            } else if (menu.selectedIndex == state.helpItem) {
                menu.controls[state.helpItem].state = 1;
            } else if (menu.selectedIndex == state.quitItem) {
                menu.controls[state.quitItem].state = 1;
            } else if (menu.selectedIndex == state.selectItem) {
                menu.controls[state.selectItem].state = 1;
            }
        }catch (Exception e) {e.printStackTrace(); System.out.println("blad w init game state");}

        // Errors above are only printed; true is still returned, so the screen is shown even if
        // setup stopped partway.
        return true;
    }

    /** Handles keys pressed only once in given frame. */
    public final void onKeyPressed(int key) {
        // Key -7 marks Quit and arms quitPending; key -6 only marks Select. Every key, these
        // included, then goes to the group's handleCommand.
        if (key == -7) {
            menu.controls[quitItem].state = 1;
            quitPending = true;
        } else if (key == -6) {
            menu.controls[selectItem].state = 1;
        } else if (key == Canvas.KEY_STAR) {
            // Star toggles music and is still forwarded to the menu below.
            BreakQuestMIDlet.toggleMusic();
        }

        menu.handleCommand(key);
    }

    /** Handles released keys. */
    public final void onKeyUp(int key) {
        // Clears the Select item's state 1 on any key release, whichever key it was.
        menu.controls[selectItem].state = 0;
    }

    /** Handles keys pressed in given frame. */
    public final void handleInput() {
        // Polled key states reach handleKeys once per frame, alongside the single-press path in
        // onKeyPressed.
        int keyStates = screenManager.getKeyStates();
        menu.handleKeys(keyStates);
    }

    public final void onValue(int in) {
        // Marks the chosen item and stores its index; the action itself is deferred to onTick.
        menu.controls[in].state = 1;
        selectedItem = in;
    }

    public final void paint(Graphics g) {
        // The background is drawn first so the menu paints over it.
        BreakQuestMIDlet.renderMenuBackground(g);
        menu.paint(g);
    }

    /** Updates internal timers and handles the chosen menu item. */
    public final void onTick(int delta) {
        menu.tick(delta);

        if (selectedItem != -1) {
            if (selectedItem == continueItem) {
                try {
                    // Continue reads the saved list and starts LoadingLevel with the first
                    // record's level type and number, false, and the record itself. An empty list
                    // shows nothing, and the selection is simply dropped.
                    Vector ret = BaseScreen.readList("SavedGame", Class.forName("app.GameRecord"));
                    if (ret.size() > 0) {
                        GameRecord record = (GameRecord) ret.elementAt(0);
                        screenManager.show("LoadingLevel", new Object[] { new Byte(record.levelType), new Short(record.levelNumber), new Boolean(false), record });
                    }
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("Impossible!");
                }
            } else if (selectedItem == newGameItem) {
                // With a saved game, New game and Random level go through Confirmation with codes
                // 2 and 3 instead of starting directly.
                if (BaseScreen.exists("SavedGame") && BaseScreen.size("SavedGame") == 1) {
                    screenManager.show("Confirmation", new Integer(2));
                } else {
                    screenManager.show("ChooseLevel");
                }
            } else if (selectedItem == randomLevelItem) {
                if (BaseScreen.exists("SavedGame") && BaseScreen.size("SavedGame") == 1) {
                    screenManager.show("Confirmation", new Integer(3));
                } else {
                    // Picks a level from 1 to unlockedLevels. For example, if getUnlockedLevel
                    // returns 4, unlockedLevels is 5, the remainder is 0..4, and adding one gives
                    // 1..5. The level type passed is 1, with true and no record.
                    byte unlockedLevels = (byte) (1 + Difficulty.settings.getUnlockedLevel());
                    screenManager.show("LoadingLevel", new Object[] { new Byte((byte) 1), new Short((short) (Math.abs(Rand.random.nextInt()) % unlockedLevels + 1)), new Boolean(true), null });
                }
            } else if (selectedItem == highScoresItem) {
                screenManager.show("HighScores", new Boolean(true));
            } else if (selectedItem == settingsItem) {
                screenManager.show("Settings");
            } else if (selectedItem == creditsItem) {
                screenManager.show("Credits");
            } else if (selectedItem == helpItem) {
                screenManager.show("Help");
            }

            // Quit and Select have no branch above, so choosing them only clears the selection
            // here.
            selectedItem = -1;
        }

        if (quitPending) {
            // Confirmation is shown with code 4 for quitting.
            screenManager.show("Confirmation", new Integer(4));
        }
    }

    public final void setPaused(boolean value) {
        // The base class handles the flag first; the pause state is then forwarded to the MIDlet.
        super.setPaused(value);
        BreakQuestMIDlet.togglePause(value);
    }

    public static void rebuild() {
        // Rebuilds the shared menu on the single instance, re-reading labels for the current
        // language and recomputing every item index.
        instance.buildMenu();
    }
}
