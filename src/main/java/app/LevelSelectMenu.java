package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

import framework.BaseScreen;
import framework.ScreenManager;
import unnamed.ResourceManager;
import unnamed.Sprite;
import unnamed.TextRenderer;

/**
 * Level picker for 30 levels on a 5 column by 6 row grid, drawn in a normal or a 180-degree
 * rotated order chosen by getMirrored.
 */
public final class LevelSelectMenu extends BaseScreen {
    /** Time delay for successive key presses. */
    private int repeatDelay = 200;
    /** Grid of the levels. */
    private TiledLayer levelsLayer;
    private TiledLayer backgroundLayer;
    /** Grid of unavailable levels. */
    private TiledLayer lockLayer;
    /** On-screen coordinates for the levels grid. */
    private int originX, originY;
    /** Dimensions of level grid cell. */
    private static byte cellWidth, cellHeight;
    /** Dimensions of visual object which visualizes the selected level. */
    private int cursorWidth, cursorHeight;
    /** Flag which informs us if user wants to go back. */
    private boolean backRequested;
    /** Current layout shown. */
    private short theme;
    /** Fonts used by menu */
    private Sprite fontNormal;
    private Sprite fontHighlighted;

    /** Level on grid which is currently selected. */
    private static int selectedLevel;

    /**
     * Set by every construction; the static resource helpers use the latest one.
     */
    private static LevelSelectMenu instance;
    
    public LevelSelectMenu(String id, ScreenManager scrMgr) {
        super(id, scrMgr);
        instance = this;

        Image img;
        // retrieve level list image to know grid cell size
        img = (Image) ResourceManager.getInstance().getResource("LEVELMENU_LEVELS", BreakQuestMIDlet.menusResourcesPoolId);
        cellWidth = (byte) img.getWidth();
        // The level image is a vertical strip of 30 tiles, one per level. The byte casts need both
        // sizes below 128; for example, a 30 by 600 strip gives 30 by 20 cells.
        cellHeight = (byte) (img.getHeight() / 30);

        Image ditherImg = (Image) ResourceManager.getInstance().getResource("DITHER_GRID", BreakQuestMIDlet.menusResourcesPoolId);
        // 5x6 cell grid -> 5 columns, 6 rows
        lockLayer = new TiledLayer(5, 6, ditherImg, cellWidth, cellHeight);

        cursorWidth = cellWidth;
        cursorHeight = cellHeight;

        // default layout?
        if (Difficulty.settings.getMirrored() == 0) {
            theme = 0;
            // create new levels grid layer
            this.buildLeftLayout(img);
        } else {
            theme = 1;
            // create new background grid layer
            this.buildRightLayout(img);
        }
        // set proper position of lock layer
        this.lockLayer.setPosition(this.originX, this.originY);

        fontNormal = (Sprite) ResourceManager.getInstance().getResource("FONT_NORMAL", BreakQuestMIDlet.menusResourcesPoolId);
        fontHighlighted = (Sprite) ResourceManager.getInstance().getResource("FONT_HIGHLIGHTED_2", BreakQuestMIDlet.menusResourcesPoolId);
    }

    /** Creates and sets properties of levels and interactive (lock) layers. Fill layer with data. [Adding] */
    private void buildLeftLayout(Image img) {
        // if layer does not exist...
        if (this.levelsLayer == null) {
            // create levels layer
            this.levelsLayer = new TiledLayer(5, 6, img, cellWidth, cellHeight);
        }

        // create cells of layer
        this.fillLeftCells(this.levelsLayer);
        // compute layer origin (screen coordinates)
        this.originX = 104 - (this.levelsLayer.getWidth()/2) + 3;
        // The grid is centred on 104 and nudged 3 pixels right here, and 3 left in the rotated
        // layout.
        this.originY = 104 - (this.levelsLayer.getHeight()/2) -1;
        // move layer to new position
        this.levelsLayer.setPosition(originX, originY);

        // removes reference to background layer
        this.backgroundLayer = null;

        // move lock layer to new position
        this.lockLayer.setPosition(originX, originY);

        // run GC
        System.gc();
    }

    /** Creates and sets properties of background, levels and interactive (lock) layers. Fill layer with data [Rotating by 180 degrees] */
    private void buildRightLayout(Image img) {
        // if layer does not exist...
        if (this.backgroundLayer == null) {
            // The background is built only when absent, and buildLeftLayout drops it, so each
            // switch back to this layout redraws the whole strip.
            Image back = (Image) ResourceManager.getInstance().getResource("MAINMENU_BG_TILE", BreakQuestMIDlet.menusResourcesPoolId);
            // create background
            Image bgImg = Image.createImage(img.getWidth(), img.getHeight());
            Graphics g = bgImg.getGraphics();
            for (int i=0; i<30; i++) {
                // Each cell gets the background tile from (3, 3) first because the level tiles are
                // transparent. Transform 2 is Sprite.TRANS_MIRROR, a left-right flip of the level
                // tile.
                g.drawRegion(back, 3, 3, cellWidth, cellHeight, 0, 0, i*cellHeight, 0);
                // draw mirrored levels over the background because of transparency
                g.drawRegion(img, 0, i*cellHeight, cellWidth, cellHeight, 2, 0, i*cellHeight, 0);
            }

            // create background layer
            this.backgroundLayer = new TiledLayer(5, 6, bgImg, cellWidth, cellHeight);
        }

        // create cells of layer
        this.fillRightCells(this.backgroundLayer);
        // compute layer origin (screen coordinates)
        this.originX = 104 - (this.backgroundLayer.getWidth()/2) - 3;
        this.originY = 104 - (this.backgroundLayer.getHeight()/2) -1;
        // move layer to new position
        this.backgroundLayer.setPosition(originX, originY);

        this.lockLayer.setPosition(originX, originY);

        // removes reference to levels layer
        this.levelsLayer = null;

        // run GC
        System.gc();
    }

    /** Fill layer with data [Adding] */
    private void fillLeftCells(TiledLayer layer) {
        // variables
        byte unlocked = Difficulty.settings.getUnlockedLevel();
        int counter = 0;

        // also init lock layer
        for (int level = 0; level < 5; level++) {
            for (int column = 5; column >= 0; column--) {
                // TiledLayer.setCell takes column then row, and tile indexes are 1-based. The loop
                // names are swapped: level is the column (0 to 4) and column is the row, walked
                // from 5 down to 0. So level n sits at column n / 6, row 5 - n % 6, and levels
                // count bottom to top.
                layer.setCell(level, column, counter + 1);

                // Tile 0 leaves the cell empty and tile 1 covers it with the dither tile. So
                // unlocked is the zero-based index of the highest open level.
                if (counter <= unlocked)
                    this.lockLayer.setCell(level, column, 0);
                else
                    this.lockLayer.setCell(level, column, 1);

                counter++;
            }
        }
        // reset flag
        this.backRequested = false;
    }

    /** Fill layer with data [Rotating by 180 degrees] */
    private void fillRightCells(TiledLayer layer) {
        // variables
        byte unlocked = Difficulty.settings.getUnlockedLevel();
        int counter = 0;

        // also init lock layer
        for (int level = 4; level >= 0; level--) {
            for (int column = 0; column < 6; column++) {
                // In the rotated order, level n sits at column 4 - n / 6, row n % 6, so numbers
                // run top to bottom and right to left.
                layer.setCell(level, column, counter + 1);

                if (counter <= unlocked)
                    this.lockLayer.setCell(level, column, 0);
                else
                    this.lockLayer.setCell(level, column, 1);

                counter++;
            }
        }
        // reset flag
        this.backRequested = false;
    }

    public final boolean prepareScreen(Object param) {
        Image img;

        // reset flag
        this.backRequested = false;

        img = (Image) ResourceManager.getInstance().getResource("LEVELMENU_LEVELS", BreakQuestMIDlet.menusResourcesPoolId);

        // has layout changed?
        if ((this.theme == 0) && (Difficulty.settings.getMirrored() == 1)) {
            // Keeps theme equal to getMirrored for the values 0 and 1; any other value leaves it
            // unchanged.
            this.theme = 1;
        } else if ((this.theme == 1) && (Difficulty.settings.getMirrored() == 0)) {
            this.theme = 0;
        }

        // apply theme...
        if (this.theme == 0) {
            // create levels layer
            this.buildLeftLayout(img);
        } else {
            // create background layer
            this.buildRightLayout(img);
        }

        ScreenManager.clearKeys();

        // getLastLevel is 1-based, and setSelectedLevel clamps the result to 0 through 29.
        setSelectedLevel((short) Difficulty.settings.getLastLevel() - 1);

        return true;
    }

    /** Handles screen input. */
    public final void handleInput() {
        // states of all the keys
        int input = ScreenManager.keyStates;
        // navigator delta
        int delta = 0;

        // if player pressed any arrow button (arrow moved lock)
        if ((input & GameCanvas.UP_PRESSED) != 0) {
            // up
            if (this.repeatDelay <= 0) {
                // movement request received
                if (!this.backRequested) {
                    // Only one direction counts per call, checked in the order up, down, left,
                    // right. Up adds 1 because levels count bottom to top, and left and right move
                    // a whole column of 6. A step fires only once repeatDelay has run out, which
                    // then restarts at 200. A pending back request swallows the step and is
                    // cleared.
                    delta++;
                }

                this.backRequested = false;
                this.repeatDelay = 200;
            }
        } else if ((input & GameCanvas.DOWN_PRESSED) != 0) {
            // down
             if (this.repeatDelay <= 0) {
                // movement request received
                if (!this.backRequested) {
                    delta--;
                }

                this.backRequested = false;
                this.repeatDelay = 200;
            }
        } else if ((input & GameCanvas.LEFT_PRESSED) != 0) {
            // left
            if (this.repeatDelay <= 0) {
                // movement request received
                if (!this.backRequested) {
                    delta = delta - 6;
                }

                this.backRequested = false;
                this.repeatDelay = 200;
            }
        } else if ((input & GameCanvas.RIGHT_PRESSED) != 0) {
            // right
            if (this.repeatDelay <= 0) {
                // movement request received
                if (!this.backRequested) {
                    delta = delta + 6;
                }

                this.backRequested = false;
                this.repeatDelay = 200;
            }
        }

        // if a delta is set...
        if (delta != 0) {
            // default layout...
            if (Difficulty.settings.getMirrored() == 0) {

                // This wraps modulo 30 because delta is at most 6 either way; for example, 27 + 6
                // gives 3 and 2 - 6 gives 26.
                selectedLevel+=delta;
                // boundaries check
                if (selectedLevel < 0)
                    selectedLevel = 30+selectedLevel;
                if (selectedLevel >= 30)
                    selectedLevel = selectedLevel - 30;
            } else {
                // moves cursor in reverse on the rotated layout
                selectedLevel-=delta;
                // boundaries check
                if (selectedLevel < 0)
                    selectedLevel = 30+selectedLevel;
                // The rotated layout uses the same wrap but subtracts delta, since its numbers run
                // down and to the left on screen.
                if (selectedLevel >= 30)
                    selectedLevel = selectedLevel - 30;
            }
        }
    }

    /** Handles commands from the user.
     *  [param] key Represents received key code.
     */
    public final void onKeyPressed(int key) {
        // enter?
        if ((key == -5) || (key == '5') || (key == -6)) {
            // level unlocked?
            if (selectedLevel <= Difficulty.settings.getUnlockedLevel()) {
                // The level number passed on is 1-based.
                screenManager.show("LoadingLevel", new Object[] { new Byte((byte) 0), new Short((short) (selectedLevel + 1)), new Boolean(true), null });
            }
        }

        // back request?
        if (key == -7) {
            this.backRequested = true;
        }

        // trigger the music on!/off!
        if (key == '*') {
            BreakQuestMIDlet.toggleMusic();
        }
    }

    /** Updates screen timers. */
    public final void onTick(int delta) {
        this.repeatDelay -= delta;
        // Clamped at zero so a long wait cannot drive the counter ever lower.
        if (this.repeatDelay < 0) {
            this.repeatDelay = 0;
        }

        // back requested?
        if (this.backRequested) {
            screenManager.show("MainMenu");
        }
    }

    public final void paint(Graphics g) {
        BreakQuestMIDlet.renderMenuBackground(g);

        TextRenderer.getInstance().setFont(this.fontNormal);
        // draw title of screen
        TextRenderer.getInstance().drawAlignedText(g, (104) - (TextRenderer.getInstance().getCharsWidth(Config.levelNames[GameSettings.language].length())>>1) + ((Difficulty.settings.getMirrored() == 0) ? 20 : -20), 16, Config.levelNames[GameSettings.language], (byte) ((Difficulty.settings.getMirrored() == 0) ? 1 : 0));

        TextRenderer.getInstance().setFont(this.fontHighlighted);
        // The labels swap corners and alignment when mirrored; for example, the description moves
        // from bottom left to top right.
        TextRenderer.getInstance().drawAlignedText(g, (Difficulty.settings.getMirrored() == 0) ? 5 : 208-TextRenderer.getInstance().getCharsWidth(Config.levelDescriptions[GameSettings.language].length())-5, (Difficulty.settings.getMirrored() == 0) ? 208-TextRenderer.getInstance().getLinesHeight(1)-3 : 3, Config.levelDescriptions[GameSettings.language], (byte) ((Difficulty.settings.getMirrored() == 0) ? 1 : 0));
        // if the selected level is unlocked, show the short label
        if (selectedLevel <= Difficulty.settings.getUnlockedLevel()) {
            TextRenderer.getInstance().drawAlignedText(g, (Difficulty.settings.getMirrored() == 0) ? 5 : 208-TextRenderer.getInstance().getCharsWidth((Config.selectLabel[GameSettings.language]).length())-5, (Difficulty.settings.getMirrored() == 0) ? 3 : 208-TextRenderer.getInstance().getLinesHeight(1)-3, Config.selectLabel[GameSettings.language], (byte) ((Difficulty.settings.getMirrored() == 0) ? 1 : 0));
        }

        // The layer is chosen by getMirrored rather than theme, so this relies on prepareScreen
        // having built the matching layer.
        if (Difficulty.settings.getMirrored() == 1) {
            // draw background layer again
            this.backgroundLayer.paint(g);
        } else {
            // draw levels
            this.levelsLayer.paint(g);
        }

        // draw locks
        this.lockLayer.paint(g);

        int cx;
        int cy;
        // get current grid cell
        cx = selectedLevel / 6;
        // cx and cy start as the cell's column and bottom-up row. For example, level 8 gives
        // column 1, row 2, drawn at originY + 3 × cellHeight.
        cy = selectedLevel - (cx * 6);

        if (Difficulty.settings.getMirrored() == 1) {
           // Mirrors both indices to match the order used by fillRightCells.
           cx = (5 - cx) - 1;
           cy = (6 - cy) - 1;
        }

        cx = this.originX+(cx*cellWidth);
        cy = this.originY+((6-cy-1)*cellHeight);

        g.setColor(0xf4bd00);
        // drawRect covers width + 1 pixels, so the inner frame fits the cell exactly and the outer
        // one sits one pixel outside it.
        g.drawRect((cx), (cy), cursorWidth-1, cursorHeight-1);
        g.drawRect((cx-1), (cy-1), cursorWidth+1, cursorHeight+1);
    }

    /** Sets which level screen should highlight. */
    public static void setSelectedLevel(int levelId) {
        // Clamps to 0 through 29; for example, 35 becomes 29 and -1 becomes 0.
        selectedLevel = levelId;
        if (selectedLevel >= 30) {
            selectedLevel = 30 - 1;
        } else if (selectedLevel < 0) {
            selectedLevel = 0;
        }
    }

    public final void setPaused(boolean value) {
        super.setPaused(value);
        BreakQuestMIDlet.togglePause(value);
    }

    /** Release resource pool from memory, so if we run out memory we're ready for that [Memory Optimalization] */
    public static void releaseResources() {
        // release resources
        instance.fontNormal = null;
        // After this, reloadResources and then prepareScreen must run before paint, since
        // reloading rebuilds only an empty lock layer.
        instance.fontHighlighted = null;
        instance.lockLayer = null;
        instance.levelsLayer = null;
        instance.backgroundLayer = null;
    }

    /** Reloads resource pool into memory [Memory Optimalization] */
    public static void reloadResources() {
        // restore resource pool
        instance.fontNormal = (Sprite) ResourceManager.getInstance().getResource("FONT_NORMAL", BreakQuestMIDlet.menusResourcesPoolId);
        instance.fontHighlighted = (Sprite) ResourceManager.getInstance().getResource("FONT_HIGHLIGHTED_2", BreakQuestMIDlet.menusResourcesPoolId);

        Image img;

        img = (Image) ResourceManager.getInstance().getResource("DITHER_GRID", BreakQuestMIDlet.menusResourcesPoolId);
        // 5x6 cell grid
        instance.lockLayer = new TiledLayer(5, 6, img, cellWidth, cellHeight);
    }
}
