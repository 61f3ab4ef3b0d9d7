/*
 * Drives one level of the ball game: it loads the board and HUD resources, advances the board in
 * fixed 20 ms physics steps, paints the board with a HUD overlay, and routes the player onward
 * when the level ends. Run-wide progress such as score, stars, spare balls and completed levels
 * lives in static fields, so it carries from level to level unless a forced start resets it. Key
 * input reaches the board only while no blinking message or pause overlay is active. Menu and
 * pause keys only set request flags; onTick then acts on them, saving the game first. writeState
 * and readState serialize the same fields in the same order for the "SavedGame" record store.
 */
package unnamed;

import app.BreakQuestMIDlet;
import app.Config;
import app.Difficulty;
import app.GameRecord;
import app.GameSettings;
import app.HighscoreManager;
import app.LevelSelectMenu;

import framework.BaseScreen;
import framework.Rand;
import framework.ScreenManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen
extends BaseScreen {
    /**
     * Control mapping for the unmirrored layout; setMirrored swaps the two turn keys and moves
     * pull to the opposite direction.
     */
    public static int turnLeftKey = GameCanvas.DOWN_PRESSED;
    public static int turnRightKey = GameCanvas.UP_PRESSED;
    public static int pullKey = GameCanvas.RIGHT_PRESSED;
    /**
     * 0 advances to the next level in order when the level is finished; any other value picks a
     * random uncompleted level among the unlocked ones.
     */
    public static byte levelType;
    public static short levelNumber;
    public static boolean mirrored;
    /**
     * Stays in 0..4 after addStars, because every five stars convert into one extra ball, so paint
     * can show it as a single digit.
     */
    private static byte starCount = 0;
    /**
     * Includes the ball in play; the HUD shows this value minus one.
     */
    public static byte currentBallCount = 3;
    public static boolean pullingBalls = false;
    private int titleTextX;
    private int messageBlinks;
    private int subtitleTextX;
    private int continueTextX;
    private static Board board;
    /**
     * Fixed-point energy for pulling balls, kept between -Units.one (set when it runs out) and
     * Units.ten (the recharge cap).
     */
    public static int pullEnergy;
    private int pullDrainRate;
    private int progressBarX;
    private int progressBarY;
    private int progressBarOuterWidth;
    private int progressBarWidth;
    /**
     * Fixed-point fraction with Units.shift fractional bits; paint multiplies it by the
     * fixed-point bar width and shifts out both scalings.
     */
    private int progressBarCurrent;
    public static int barOutlineColor = 16777215;
    public static int barFillColor = 65280;
    private StringBuffer ballCountBuffer;
    private StringBuffer starCountBuffer;
    private StringBuffer scoreBuffer;
    private short scoreLineWidth;
    public static boolean gameActive;
    private Sprite smallShipSprite;
    private Sprite smallStarSprite;
    private Sprite displayFont;
    public static GameScreen instance;
    public static int currentScore;
    private static long elapsedTime;
    private boolean menuRequested;
    private boolean pauseRequested;
    private static boolean paused;
    private boolean resumeMusic;
    private int physicsClock;
    public static boolean running;
    /**
     * Music id of the level theme; kept so release can stop and unregister it.
     */
    private static Integer currentSongId = null;
    /**
     * Bit n-1 is set once level n has been finished in the current run; cleared only by a forced
     * start.
     */
    private static long completedLevelsFlags = 0L;
    private short lifeBlinkMs;
    private boolean lifeIconShown;
    private byte lifeBlinksLeft;
    /**
     * Countdown for the blinking title message; -1 or 0 means no message, and while it is positive
     * the board gets no input.
     */
    public short messageTimerMs;
    /**
     * Allocated only while the pause overlay is shown and cleared again when it is dismissed.
     */
    private int[] menuOverlayPixels;
    private static TextRenderer textRenderer;
    public static boolean keepLostBalls = false;
    /**
     * Set when toggleMirror moves mirroring away from the configured setting; onTick restores the
     * setting after mirrorRestoreMs runs out.
     */
    private static boolean mirrorRestorePending = false;
    private static int mirrorRestoreMs = 0;

    public GameScreen(String key, ScreenManager manager) {
        super(key, manager);
        new StringBuffer("    ");
        this.progressBarCurrent = Units.one;
        this.ballCountBuffer = new StringBuffer("  ");
        this.starCountBuffer = new StringBuffer(" ");
        this.scoreBuffer = new StringBuffer("         0");
        this.lifeBlinkMs = 250;
        this.lifeIconShown = true;
        this.lifeBlinksLeft = 0;
        this.messageTimerMs = -1;
        instance = this;
        // Opening without create throws when the store is missing, and the catch then creates it;
        // saveState relies on the store existing.
        try {
            RecordStore.openRecordStore("SavedGame", false);
            if (BaseScreen.exists("SavedGame") && BaseScreen.size("SavedGame") > 1) {
                BaseScreen.delete("SavedGame");
            }
        }
        catch (RecordStoreException e) {
            BaseScreen.create("SavedGame");
        }
    }

    /**
     * loadParams holds, in order, the level type (Byte), resource pool id (Short), 1-based level
     * number (Short), a force-start flag (Boolean, read only without a record) and a GameRecord or
     * null. With a record the saved state is restored and the title blinks for six 400 ms periods.
     * Without one, the board restarts with full pull energy, and a forced start also clears the
     * run-wide state.
     */
    public final boolean prepareScreen(Object loadParams) {
        System.gc();
        Object[] loadParamsArray = (Object[])loadParams;
        levelType = (Byte)loadParamsArray[0];
        short boardPoolId = (Short)loadParamsArray[1];
        levelNumber = (Short)loadParamsArray[2];
        LevelSelectMenu.setSelectedLevel(levelNumber - 1);
        GameRecord record = (GameRecord)loadParamsArray[4];
        Difficulty.settings.setLastLevel((byte)levelNumber);
        board = (Board)ResourceManager.getInstance().getResource("BOARD", boardPoolId);
        if (board == null) {
            throw new RuntimeException("Board hasn't been loaded from file.");
        }
        // The in-game font must be current before scoreLineWidth and titleTextX are measured,
        // since character widths depend on the active font.
        this.displayFont = (Sprite)ResourceManager.getInstance().getResource("FONT_INGAME", Board.poolId);
        textRenderer = TextRenderer.getInstance();
        textRenderer.setFont(this.displayFont);
        this.scoreLineWidth = (short)textRenderer.getCharsWidth(this.scoreBuffer.length());
        currentSongId = (Integer)ResourceManager.getInstance().getResource("MUSIC_THEME", boardPoolId);
        if (currentSongId != null && BreakQuestMIDlet.musicOn) {
            Physics.playMusic(currentSongId);
        }
        BreakQuestMIDlet.musicToPlay = currentSongId;
        this.progressBarCurrent = Units.one;
        if (record != null) {
            record.restore(this, board);
            // The buffer is blanked first because writeNumber only overwrites as many trailing
            // digits as the new score has.
            this.clearScoreText();
            GameScreen.writeNumber(GameScreen.currentScore, this.scoreBuffer);
            // Recomputes key mapping and bar layout for the restored orientation.
            GameScreen.setMirrored(GameScreen.mirrored);
            this.messageTimerMs = 400;
            this.messageBlinks = 6;
        } else {
            boolean forceStart = (Boolean)loadParamsArray[3];
            if (forceStart) {
                GameScreen.completedLevelsFlags = 0L;
                starCount = 0;
                currentBallCount = 3;
                currentScore = 0;
                this.clearScoreText();
                GameScreen.writeNumber(GameScreen.currentScore, this.scoreBuffer);
                GameSettings gameSettings = Difficulty.settings;
                if (gameSettings.firstGame == 1) {
                    gameSettings.firstGame = 0;
                }
            }
            GameScreen.setMirrored(Difficulty.settings.getMirrored() != 0);
            board.restart();
            pullEnergy = Units.ten;
            pullingBalls = false;
            gameActive = true;
            elapsedTime = 0L;
            this.messageTimerMs = -1;
            this.messageBlinks = 0;
        }
        this.menuRequested = false;
        this.pauseRequested = false;
        this.physicsClock = 0;
        running = false;
        this.setPausedOverlay(false);
        // texts are centred on the 208 pixel wide screen
        this.titleTextX = 104 - (textRenderer.getCharsWidth(Config.titles[GameSettings.language].length()) >> 1);
        TextRenderer.getInstance().setFontByName("FONT_NORMAL");
        this.subtitleTextX = 104 - (textRenderer.getCharsWidth(Config.subtitles[GameSettings.language].length()) >> 1);
        this.continueTextX = 104 - (textRenderer.getCharsWidth(Config.footers[GameSettings.language].length()) >> 1);
        ScreenManager.clearKeys();
        if (this.smallShipSprite == null) {
            this.smallShipSprite = (Sprite)ResourceManager.getInstance().getResource("SMALL_SHIP", BreakQuestMIDlet.commonResourcesPoolId);
        }
        if (this.smallStarSprite == null) {
            this.smallStarSprite = (Sprite)ResourceManager.getInstance().getResource("SMALL_STAR", BreakQuestMIDlet.commonResourcesPoolId);
        }
        return true;
    }

    /**
     * Resets the score text to spaces with a single trailing '0', e.g. "       305" becomes "
     * 0".
     */
    private void clearScoreText() {
        int length = this.scoreBuffer.length();
        for (int i = 0; i < length - 1; ++i) {
            this.scoreBuffer.setCharAt(i, ' ');
        }
        this.scoreBuffer.setCharAt(length - 1, '0');
    }

    public final void release() {
        // Only when level music was set to play is it replaced by the menu music; a null value,
        // set by the menu keys, is left as is.
        if (BreakQuestMIDlet.musicToPlay != null) {
            BreakQuestMIDlet.musicToPlay = BreakQuestMIDlet.menuMusicId;
        }
        MidiPlayer.stop();
        MidiPlayer.unregister(currentSongId);
        currentSongId = null;
        board.dispose();
        board = null;
        System.gc();
        BreakQuestMIDlet.reloadMenusResources();
    }

    /**
     * Polls the held-key state into the board; skipped while a message blinks or the game is
     * paused.
     */
    public final void handleInput() {
        if (this.messageTimerMs > 0 || paused) {
            return;
        }
        board.handleKeyStates(this.screenManager.getKeyStates());
    }

    public final void onKeyPressed(int keyCode) {
        // Both key codes request a return to the menu and drop any pause overlay; the switch
        // itself happens in onTick after saving.
        switch (keyCode) {
            case -6: {
                this.menuRequested = true;
                BreakQuestMIDlet.musicToPlay = null;
                this.resumeMusic = false;
                if (paused) {
                    this.setPausedOverlay(false);
                }
                return;
            }
            case -7: {
                this.menuRequested = true;
                BreakQuestMIDlet.musicToPlay = null;
                this.resumeMusic = false;
                if (paused) {
                    this.setPausedOverlay(false);
                }
                return;
            }
        }
        // While a message blinks only '*' and '#' get through, and while paused only '#' does, so
        // the pause can be lifted.
        if (this.messageTimerMs > 0 && keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND) {
            return;
        }
        if (paused && keyCode != Canvas.KEY_POUND) {
            return;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR: {
                // Turning music on starts a 20-blink message that the subtraction cuts to 4, so
                // the title flashes twice; turning it off subtracts 16 and clamps at 0, cancelling
                // shorter messages.
                if (!BreakQuestMIDlet.musicOn) {
                    this.messageTimerMs = 400;
                    this.messageBlinks = 20;
                }
                BreakQuestMIDlet.toggleMusic();
                this.messageBlinks -= 16;
                if (this.messageBlinks >= 0) break;
                this.messageBlinks = 0;
                break;
            }
            case Canvas.KEY_POUND: {
                if (paused) {
                    this.setPausedOverlay(false);
                    break;
                }
                // Only a request; onTick shows the overlay on its next call.
                this.pauseRequested = true;
                break;
            }
        }
        // Every key that passes the checks, '*' and '#' included, is also forwarded to the board.
        board.keyPressed(keyCode);
    }

    public final void onKeyUp(int key) {
        try {
            if (this.messageTimerMs > 0 || paused) {
                return;
            }
            board.keyReleased(key);
        }
        catch (Exception e) {
            // Exceptions thrown by the board while handling a key release are printed and
            // swallowed.
            System.out.println(new StringBuffer().append("exe:---->").append(e).toString());
        }
    }

    /**
     * Until the first physics step has run, the pause and message checks are skipped so the board
     * is updated at least once. While a message is showing, pending menu or pause requests win;
     * otherwise the timer counts down, restarts at 400 ms while blinks remain and clears held keys
     * after the last one. With 6 blinks the title shows at counts 5, 3 and 1, three flashes.
     */
    public final void onTick(int deltaTime) {
        if (running && paused) return;
        if (running && this.messageTimerMs > 0) {
            if (this.menuRequested) {
                this.menuRequested = false;
                this.saveState();
                this.screenManager.show("MainMenu");
                return;
            }
            if (this.pauseRequested) {
                this.setPausedOverlay(true);
                return;
            }
            this.messageTimerMs -= deltaTime;
            if (this.messageTimerMs > 0) return;
            if (this.messageBlinks <= 0) return;
            this.messageTimerMs = 400;
            this.messageBlinks--;
            if (this.messageBlinks > 0) return;
            ScreenManager.clearKeys();
            return;
        }
        this.physicsClock += deltaTime;
        // Capping the backlog at 100 ms limits one tick to at most five 20 ms steps after a long
        // stall.
        if (this.physicsClock > 100) {
            this.physicsClock = 100;
        }
        // Pending menu or pause requests stop the simulation, unless the board has ended, in which
        // case it keeps running.
        if (!this.menuRequested && !this.pauseRequested || board.ended) {
            if (mirrorRestorePending) {
                mirrorRestoreMs -= deltaTime;
                // Once the countdown expires the configured orientation is reapplied whenever it
                // differs, which also undoes later temporary flips.
                if (mirrorRestoreMs <= 0) {
                    boolean state = Difficulty.settings.getMirrored() != 0;
                    if (mirrored != state) {
                        GameScreen.setMirrored(state);
                    }
                }
            }
            GameScreen.elapsedTime += (long)deltaTime;
            boolean ticked = false;
            // physics runs in fixed steps of 20 ms
            while (this.physicsClock >= 20) {
                // Input is re-polled between consecutive steps of the same tick, not before the
                // first one.
                if (ticked) {
                    this.handleInput();
                }
                if (pullingBalls) {
                    pullEnergy -= this.pullDrainRate * BreakQuestMIDlet.fp_FIXED_DT >> Units.shift;
                    if (pullEnergy < Units.zero) {
                        pullEnergy = -Units.one;
                        pullingBalls = false;
                    }
                } else {
                    // Recharge per step is 14 divided by the drain rate, so it drains faster and
                    // refills slower on harder settings: 1.75 against a drain of 8 on difficulty
                    // 0, 1.4 against 10 on difficulty 2.
                    pullEnergy += ((14 << Units.shift << Units.shift) / this.pullDrainRate) * BreakQuestMIDlet.fp_FIXED_DT >> Units.shift;
                    if (pullEnergy > Units.ten) {
                        pullEnergy = Units.ten;
                    }
                }
                // Each blink toggles the life icon every 250 ms; five toggles from hidden leave it
                // shown.
                if (this.lifeBlinksLeft > 0) {
                    this.lifeBlinkMs -= 20;
                    if (this.lifeBlinkMs < 0) {
                        boolean prev = this.lifeIconShown;
                        this.lifeBlinkMs = 250;
                        this.lifeIconShown = !this.lifeIconShown;
                        this.lifeBlinksLeft = (byte)(this.lifeBlinksLeft - 1);
                    }
                }
                board.update(BreakQuestMIDlet.fp_FIXED_DT);
                // Marks that a step has happened, which enables painting and the message and pause
                // handling in onTick.
                running = true;
                this.physicsClock -= 20;
                ticked = true;
            }
            return;
        }
        if (this.menuRequested) {
            this.menuRequested = false;
            this.saveState();
            this.screenManager.show("MainMenu");
            return;
        }
        // Reached only with a pause request pending and no menu request.
        this.setPausedOverlay(true);
    }

    public final void paint(Graphics g) {
        // Nothing is drawn before the first physics step, and the HUD only while the game is
        // active.
        if (!running) {
            return;
        }
        board.paint(g);
        textRenderer.setFont(this.displayFont);
        if (!gameActive) {
            return;
        }
        // For a progressBarCurrent of half of 1 << Units.shift, the fill is 23/2 = 11 pixels of
        // the 23-pixel bar.
        int barWidth = this.progressBarCurrent * this.progressBarWidth >> (Units.shift << 1);
        g.setColor(barFillColor);
        // Mirrored, the fill grows from the left end of the bar; otherwise it is anchored to the
        // right end and grows leftward.
        if (mirrored) {
            g.fillRect(this.progressBarX, this.progressBarY, barWidth, 4);
        } else {
            g.fillRect(this.progressBarX + (this.progressBarWidth >> Units.shift) - barWidth, this.progressBarY, barWidth, 4);
        }
        g.setColor(barOutlineColor);
        g.drawRect(this.progressBarX, this.progressBarY, this.progressBarWidth >> Units.shift, 4);
        if (this.lifeIconShown) {
            Physics.drawSpriteFlipped(g, this.smallShipSprite, 3 << Units.shift, 2 << Units.shift, 0);
        }
        // Shows spare balls as currentBallCount - 1, clamped at 0: a count of 3 shows "2 ", a
        // count of 12 shows "11".
        if (currentBallCount <= 10) {
            int shown = currentBallCount - 1 < 0 ? 0 : currentBallCount - 1;
            this.ballCountBuffer.setCharAt(0, (char)(shown + 48));
            this.ballCountBuffer.setCharAt(1, ' ');
        } else {
            this.ballCountBuffer.setCharAt(0, (char)((currentBallCount - 1) / 10 + 48));
            this.ballCountBuffer.setCharAt(1, (char)((currentBallCount - 1) % 10 + 48));
        }
        textRenderer.drawAlignedText(g, 13, 2, this.ballCountBuffer, mirrored ? (byte)0 : 1);
        Physics.drawSpriteFlipped(g, this.smallStarSprite, 31 << Units.shift, 2 << Units.shift, 0);
        this.starCountBuffer.setCharAt(0, (char)(starCount + 48));
        textRenderer.drawAlignedText(g, 41, 2, this.starCountBuffer, mirrored ? (byte)0 : 1);
        if (board.paddle.grabber.heldIndex != -1 && gameActive) {
            board.paddle.grabber.draw(g);
        }
        textRenderer.drawAlignedText(g, 208 - this.scoreLineWidth - 2, 2, this.scoreBuffer, mirrored ? (byte)0 : 1);
        // The title shows during odd blink counts, so each 400 ms period toggles it.
        if (this.messageBlinks % 2 == 1) {
            textRenderer.drawAlignedText(g, this.titleTextX, board.messageY, Config.titles[GameSettings.language], mirrored ? (byte)0 : 1);
        }
        if (!paused) {
            return;
        }
        // The pause overlay is drawn last, with its two lines placed just above and below the
        // vertical centre at 104.
        Physics.drawPalette(g, this.menuOverlayPixels);
        TextRenderer.getInstance().setFontByName("FONT_NORMAL");
        textRenderer.drawAlignedText(g, this.subtitleTextX, 104 - textRenderer.getLinesHeight(1) / 2 - 12, Config.subtitles[GameSettings.language], mirrored ? (byte)0 : 1);
        textRenderer.drawAlignedText(g, this.continueTextX, 104 + textRenderer.getLinesHeight(1) / 2 - 8, Config.footers[GameSettings.language], mirrored ? (byte)0 : 1);
    }

    /**
     * Writes n right-aligned into buffer, overwriting only the digit positions it needs. For 305
     * in a ten-character buffer it writes '5', '0', '3' into the last three slots, leaving earlier
     * characters untouched; 0 writes a single '0'.
     */
    private static void writeNumber(int n, StringBuffer buffer) {
        int length = buffer.length();
        int i = length - 1;
        while (i >= 0) {
            char c = (char)(n % 10 + 48);
            buffer.setCharAt(i, c);
            if ((n /= 10) <= 0) break;
            --i;
        }
    }

    /**
     * Needs instance and textRenderer already set, which prepareScreen does before calling this.
     * Besides the key mapping it derives the pull drain rate from the difficulty, where only 0, 1
     * and 2 set a rate and other values keep the previous one. It also places the 23-pixel bar at
     * the top right when mirrored or at the bottom left otherwise.
     */
    public static void setMirrored(boolean mirror) {
        GameScreen.mirrored = mirror;
        if (mirror) {
            turnLeftKey = GameCanvas.UP_PRESSED;
            turnRightKey = GameCanvas.DOWN_PRESSED;
            pullKey = GameCanvas.LEFT_PRESSED;
        } else {
            turnLeftKey = GameCanvas.DOWN_PRESSED;
            turnRightKey = GameCanvas.UP_PRESSED;
            pullKey = GameCanvas.RIGHT_PRESSED;
        }
        instance.progressBarOuterWidth = 2 + (23 << Units.shift);
        textRenderer.setFont(instance.displayFont);
        switch (Difficulty.settings.getDifficulty()) {
            case 0: {
                instance.pullDrainRate = 8 << Units.shift;
                break;
            }
            case 1: {
                instance.pullDrainRate = 9 << Units.shift;
                break;
            }
            case 2: {
                instance.pullDrainRate = 10 << Units.shift;
                break;
            }
        }
        instance.progressBarWidth = 23 << Units.shift;
        textRenderer.setFont(instance.displayFont);
        // The in-game font is re-selected before getLinesHeight so the bar offset is measured in
        // that font, not FONT_NORMAL.
        if (GameScreen.mirrored) {
            instance.progressBarX = 208 - (instance.progressBarWidth >> Units.shift) - textRenderer.getLinesHeight(1) - 6;
            instance.progressBarY = 4;
        } else {
            instance.progressBarX = 5 + textRenderer.getLinesHeight(1);
            instance.progressBarY = 199;
        }
        if (Board.hasDominantLayer && Board.layerImage != null) {
            board.drawRegion(0, 0, Board.layerHeight, Board.layerWidth);
        }
    }

    /**
     * Applies mirror at once; if it differs from the configured setting, a 10000 ms countdown is
     * started after which onTick switches back.
     */
    public static void toggleMirror(boolean mirror) {
        boolean configCurrent = Difficulty.settings.getMirrored() != 0;
        if (mirror != configCurrent) {
            mirrorRestorePending = true;
            mirrorRestoreMs = 10000;
        } else {
            mirrorRestorePending = false;
        }
        GameScreen.setMirrored(mirror);
    }

    /**
     * Converts elapsed milliseconds to seconds and awards a linear time bonus, e.g. 0 s gives 500
     * and 90 s gives 250 before difficulty scaling. It deletes the saved game and marks the level
     * complete. Sequential levels go to the next one up to 30; random levels pick an uncompleted
     * unlocked level, and when none is left the game ends with congratulations or the highscore
     * check.
     */
    public static void finishLevel() {
        elapsedTime /= 1000L;
        // time bonus for levels finished within 180 seconds
        if (elapsedTime >= 0L && elapsedTime <= 180L) {
            int bonus = (int)((180L - elapsedTime << Units.shift << Units.shift) / (180 << Units.shift) * (500 << Units.shift) >> Units.shift >> Units.shift);
            GameScreen.addScore(bonus);
        }
        if (BaseScreen.exists("SavedGame")) {
            BaseScreen.delete("SavedGame");
        }
        Short newLevel = new Short((short)32767);
        completedLevelsFlags |= (long)(1 << levelNumber - 1);
        if (levelType == 0) {
            newLevel = new Short((short)(levelNumber + 1));
            // The unlocked level is raised to the finished level only when a next level exists and
            // the finished level is above the stored one.
            if (levelNumber + 1 <= 30 && levelNumber > Difficulty.settings.getUnlockedLevel()) {
                Difficulty.settings.setUnlockedLevel((byte)levelNumber);
            }
        } else {
            byte unlockedLevels = (byte)(1 + Difficulty.settings.getUnlockedLevel());
            if (Physics.bitCount(completedLevelsFlags) < unlockedLevels) {
                int remaining = unlockedLevels - Physics.bitCount(completedLevelsFlags);
                byte i = (byte)(1 + Math.abs(Rand.random.nextInt()) % remaining);
                byte index = 0;
                long mask = 1L;
                // pick the i-th level not yet completed
                while ((completedLevelsFlags & mask) != 0L || --i != 0) {
                    mask <<= 1;
                    index++;
                }
                newLevel = new Short((short)(index + 1));
            }
        }
        // 32767 remains only when every unlocked random level is done; a sequential level past 30
        // also falls through to the end-of-game checks.
        if (newLevel.shortValue() <= 30 && newLevel.shortValue() != 32767) {
            instance.screenManager.show("LoadingLevel", new Object[]{new Byte(levelType), newLevel, new Boolean(false), null});
            return;
        }
        // Congratulations appear for finishing sequential level 30 before the completion flag is
        // set, or for completing all unlocked random levels; only the sequential case stores the
        // flag.
        if (levelType == 0 && levelNumber == 30 && !Difficulty.settings.isCompleted() || levelType == 1 && Physics.bitCount(completedLevelsFlags) == 1 + Difficulty.settings.getUnlockedLevel()) {
            if (levelType == 0) {
                Difficulty.settings.markCompleted(true);
                BaseScreen.saveRecord("settings", Difficulty.settings);
            }
            instance.screenManager.show("Congratulations");
            return;
        }
        Vector records;
        try {
            records = BaseScreen.readList("highscores_1", Class.forName("app.a"));
        }
        catch (ClassNotFoundException cnfe) {
            throw new RuntimeException("Impossible!");
        }
        HighscoreManager.sort(records);
        // The player skips the entry screen only when the table already holds at least 15 records
        // and the last record after sorting scores at least as much as the current score.
        if (((app.a)records.lastElement()).score >= currentScore && records.size() >= 15) {
            instance.screenManager.show("MainMenu");
            return;
        }
        instance.screenManager.show("AddHighscore");
    }

    /**
     * Ends the game without finishing a level: deletes the saved game, then applies the same
     * highscore routing as the end of finishLevel.
     */
    public static void checkHighscore() {
        if (BaseScreen.exists("SavedGame")) {
            BaseScreen.delete("SavedGame");
        }
        Vector records;
        try {
            records = BaseScreen.readList("highscores_1", Class.forName("app.a"));
        }
        catch (ClassNotFoundException cnfe) {
            throw new RuntimeException("Impossible!");
        }
        HighscoreManager.sort(records);
        if (((app.a)records.lastElement()).score >= currentScore && records.size() >= 15) {
            instance.screenManager.show("MainMenu");
            return;
        }
        instance.screenManager.show("AddHighscore");
    }

    /**
     * Every five stars trade for one extra ball, e.g. 4 + 2 leaves 1 star and adds a ball, and
     * start five 250 ms toggles of the life icon from hidden; a negative total is clamped to 0.
     */
    public final void addStars(byte count) {
        starCount = (byte)(starCount + count);
        if (starCount >= 5) {
            starCount = (byte)(starCount - 5);
            currentBallCount = (byte)(currentBallCount + 1);
            this.lifeBlinkMs = 250;
            this.lifeIconShown = false;
            this.lifeBlinksLeft = 5;
        }
        if (starCount < 0) {
            starCount = 0;
        }
    }

    /**
     * Scales points by difficulty before adding: halved with integer division on 0, doubled on 2,
     * e.g. 25 becomes 12 or 50. The score text is rewritten only when the scaled amount is
     * non-zero.
     */
    public static void addScore(int score) {
        switch (Difficulty.settings.getDifficulty()) {
            case 0: {
                score /= 2;
                break;
            }
            case 2: {
                score <<= 1;
                break;
            }
        }
        currentScore += score;
        if (score == 0) return;
        GameScreen.writeNumber(currentScore, instance.scoreBuffer);
    }

    /**
     * Converts a percentage into the fixed-point fraction paint uses for the bar fill.
     */
    public final void setBarPercent(byte percent) {
        this.progressBarCurrent = percent << Units.shift << Units.shift;
        this.progressBarCurrent /= Units.hundred;
    }

    /**
     * Pausing from outside also shows the overlay, but resuming does not remove it; the player
     * dismisses it with '#' or a menu key.
     */
    public final void setPaused(boolean paused) {
        super.setPaused(paused);
        if (paused) {
            this.setPausedOverlay(true);
        }
        BreakQuestMIDlet.togglePause(paused);
    }

    /**
     * Does nothing if already in the requested state. Entering saves the game, stops music while
     * remembering whether to resume it, and fills the overlay buffer; leaving restarts remembered
     * music, leaves no message active and clears held keys.
     */
    private void setPausedOverlay(boolean set) {
        if (set == paused) {
            return;
        }
        paused = set;
        if (set) {
            this.pauseRequested = false;
            this.saveState();
            if (!BreakQuestMIDlet.musicOn) {
                this.resumeMusic = false;
                MidiPlayer.stop();
            } else {
                BreakQuestMIDlet.musicToPlay = MidiPlayer.getCurrentId();
                MidiPlayer.stop();
                this.resumeMusic = true;
            }
            this.menuOverlayPixels = new int[1600];
            Physics.fillArray(this.menuOverlayPixels, -1571652104);
            return;
        }
        if (BreakQuestMIDlet.musicToPlay != null && this.resumeMusic) {
            this.messageTimerMs = 400;
            this.messageBlinks = 20;
            Physics.playMusic(BreakQuestMIDlet.musicToPlay);
            this.messageTimerMs = -1;
            this.messageBlinks = 0;
        }
        this.menuOverlayPixels = null;
        ScreenManager.clearKeys();
    }

    public final void saveGame() {
        this.saveState();
    }

    /**
     * Replaces the single saved record with the current state; nothing happens after release has
     * cleared the board, and a missing store raises a RuntimeException.
     */
    private void saveState() {
        if (board == null) {
            return;
        }
        if (BaseScreen.exists("SavedGame")) {
            BaseScreen.delete("SavedGame");
            BaseScreen.saveRecord("SavedGame", new GameRecord(this, board));
            return;
        }
        throw new RuntimeException("Impossible! SavedGame store doesn't exist.");
    }

    /**
     * The order written here must match readState field for field; mirrorRestoreMs is narrowed to
     * a short, which holds its 10000 ms maximum.
     */
    public final void writeState(DataOutputStream dos) throws IOException {
        dos.writeByte(Difficulty.settings.getMirrored());
        dos.writeBoolean(mirrored);
        dos.writeBoolean(mirrorRestorePending);
        dos.writeShort((short)mirrorRestoreMs);
        dos.writeByte(starCount);
        dos.writeByte(currentBallCount);
        dos.writeInt(pullEnergy);
        dos.writeInt(currentScore);
        dos.writeLong(elapsedTime);
        dos.writeBoolean(gameActive);
        dos.writeLong(completedLevelsFlags);
        dos.writeInt(this.progressBarCurrent);
        dos.writeByte(this.lifeBlinksLeft);
        dos.writeShort(this.lifeBlinkMs);
        dos.writeBoolean(this.lifeIconShown);
    }

    public final void readState(DataInputStream dis) throws IOException {
        // If the mirror setting changed since saving, the saved flag is inverted so the
        // orientation keeps its relation to the setting; a temporary flip is still a flip
        // afterwards.
        boolean mirror = dis.readByte() == Difficulty.settings.getMirrored() ? dis.readBoolean() : !dis.readBoolean();
        GameScreen.setMirrored(mirror);
        mirrorRestorePending = dis.readBoolean();
        mirrorRestoreMs = dis.readShort();
        starCount = dis.readByte();
        currentBallCount = dis.readByte();
        pullEnergy = dis.readInt();
        currentScore = dis.readInt();
        elapsedTime = dis.readLong();
        gameActive = dis.readBoolean();
        completedLevelsFlags = dis.readLong();
        this.progressBarCurrent = dis.readInt();
        this.lifeBlinksLeft = dis.readByte();
        this.lifeBlinkMs = dis.readShort();
        this.lifeIconShown = dis.readBoolean();
    }
}
