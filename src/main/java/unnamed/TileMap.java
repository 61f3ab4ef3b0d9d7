/*
 * Keeps a rectangular grid of breakable cells, either sprite frames or filled colored squares or
 * circles, and handles balls and bullets that hit it. Cell state lives in a grid padded with two
 * empty cells on every side, so neighbour lookups near the edge stay in range. Drawing is cached:
 * draw() paints the whole grid into an off-screen image only when dirty is set, and destroyTile()
 * repaints the background over each destroyed cell in that image instead of rebuilding it.
 * Collisions call destroyTile(), which updates the score, the host board and the remaining count,
 * and removes this map from the board when no cells remain. save() and load() persist which cells
 * have been cleared.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import framework.Rand;

// The tile map handles tilemaps made of colored squares or any arbitrary sprites.
public final class TileMap implements Persistable, Actor {

    /**
     * Shared by every instance; only the outer, non-nested call of resolveCollision() uses them
     * during its binary search.
     */
    private static final Vec2 scratchStart = new Vec2(); // Scratch variable.
    private static final Vec2 scratchEnd = new Vec2();   // Scratch variable.

    /**
     * Sprite holding the tile frames; null means the map uses colored shapes, and isOpen(), draw()
     * and destroyTile() branch on that.
     */
    private Sprite tiles = null;
    /**
     * Collision style: 0 destroys any closed cell near the ball's swept path without bouncing, 1
     * bounces the ball off cell walls and corners.
     */
    private byte mode;
    /**
     * Sprite mode only: padded grid of frame numbers plus one, where 0 marks an empty cell.
     */
    private byte[][] tileMask;
    /**
     * Color mode only: padded grid of colors, where -0xff01 marks an empty cell.
     */
    private int[][] tileColors;
    /**
     * Shape drawn per colored cell: 0 for rectangles, 1 for filled circles.
     */
    private byte shape;
    private int outlineColor;
    private int borderColor;

    /**
     * World position of the grid's first real cell, in fixed-point units scaled by Units.shift.
     */
    private int originX;
    private int originY;
    /**
     * Total grid size in fixed-point units.
     */
    private int widthPx;
    private int heightPx;

    private int tileWidth;   // Size of tiles, shifted left by Units.shift.
    private int tileHeight;
    private int tileCellW;   // In pixels, without the Units.shift scaling.
    private int tileCellH;
    /**
     * Size of the drawn colored shape and the reach added to hit distances, in fixed-point units.
     */
    private int cellHeight;
    private int cellWidth;
    private int columns;
    private int rows;
    /**
     * Number of cells not yet destroyed; the map is removed from the host when it reaches zero.
     */
    public short remaining;
    /**
     * Percent chance, out of 100, that destroying a cell asks the host for a random bonus.
     */
    private byte spawnChance;
    private Board host;
    /**
     * Pixel offsets that center a colored shape inside its cell; both are zero in sprite mode.
     */
    private int offsetX;
    private int offsetY;

    private Vec2 tmpA = new Vec2(), tmpB = new Vec2(); // Scratch variable.
    private final Vec2 tmpPoint = new Vec2();          // Scratch variable.
    private final Vec2 probe = new Vec2();              // Scratch variable.
    /**
     * Cached picture of the whole map, buffer sized for the rotated screen layout where world y
     * runs along screen x.
     */
    private Image buffer;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Set when the cache must be rebuilt; load() sets it after changing cells.
     */
    private boolean dirty = true;
    /**
     * Value handed out by getKind(); -1 until a caller assigns it.
     */
    public byte kind = -1;

    private String effectName;
    /**
     * Percent chance that each closed neighbour of a destroyed cell is also destroyed, applied
     * only in mode 1.
     */
    private byte spreadChance;


    /**
     * Instances come only from the two factory methods, which fill the grid and size fields after
     * setup().
     */
    private TileMap() {}

    /**
     * Builds a sprite-based map: tileIds holds one frame number plus one per cell (0 for empty)
     * and must have at least one row, all as long as the first.
     */
    static public TileMap createWithSprite(
        int originX, int originY, byte mode, byte shape, int cellHeight,
        int cellWidth, int color, short remaining, byte generateChance,
        Board host, String spriteName, int[][] tileIds,
        String effectName, byte spreadChance
    ) {
        TileMap tile = new TileMap();
        tile.setup(
            originX, originY, mode, shape, cellHeight,
            cellWidth, color, remaining, generateChance,
            effectName, spreadChance, host
        );
        // Real cells occupy padded indices 2 to rows+1 and 2 to columns+1.
        tile.columns = tileIds[0].length;
        tile.rows = tileIds.length;

        // Tile mask.
        tile.tileMask = new byte[tile.rows + 4][tile.columns + 4];
        // Copy each id into the padded grid, shifted by two cells in both directions.
        for (int y = 2; y < tile.rows + 2; y++) {
            for (int x = 2; x < tile.columns + 2; x++) {
                tile.tileMask[y][x] = (byte) tileIds[y - 2][x - 2];
            }
        }
        // Zero the two-cell ring on all four sides so isOpen() sees those cells as empty.
        for (int y = 0; y < tile.rows + 4; y++) {
            tile.tileMask[y][0] = 0;
            tile.tileMask[y][1] = 0;
            tile.tileMask[y][tile.columns + 2] = 0;
            tile.tileMask[y][tile.columns + 3] = 0;
        }
        for (int x = 2; x < tile.columns + 2; x++) {
            tile.tileMask[0][x] = 0;
            tile.tileMask[1][x] = 0;
            tile.tileMask[tile.rows + 2][x] = 0;
            tile.tileMask[tile.rows + 3][x] = 0;
        }

        // The sprite must already be loaded in the board's resource pool; without it the map
        // cannot be sized, so creation fails.
        tile.tiles = (Sprite) ResourceManager.getInstance()
            .getResource(spriteName, Board.poolId);
        if (tile.tiles == null) {
            throw new RuntimeException("Couldn't load tiles sprite. "
                                       + "Resource name: " + spriteName);
        }
        // For example, a 12-pixel frame gives tileWidth = 12 << Units.shift and tileCellW = 12.
        tile.tileWidth = tile.tiles.frameWidth << Units.shift; // Width
        tile.tileHeight = tile.tiles.frameHeight << Units.shift; // Height.
        tile.tileCellW = tile.tileWidth >> Units.shift;
        tile.tileCellH = tile.tileHeight >> Units.shift;
        // Shift binds more loosely than multiply, so this is (columns * frameWidth) <<
        // Units.shift.
        tile.widthPx = tile.columns * tile.tiles.frameWidth << Units.shift;
        tile.heightPx = tile.rows * tile.tiles.frameHeight << Units.shift;

        return tile;
    }

    /**
     * Builds a map of colored shapes: colors holds one color per cell, -0xff01 for an empty cell;
     * colorWidth and colorHeight are the cell size in fixed-point units.
     */
    static public TileMap createWithColors(
        int originX, int originY, byte mode, byte shape, int cellHeight,
        int cellWidth, int color, short remaining, byte generateChance,
        Board host, int colorWidth, int colorHeight,
        int[][] colors, int borderColor,
        String effectName, byte spreadChance
    ) {
        TileMap tile = new TileMap();
        tile.setup(
            originX, originY, mode, shape, cellHeight,
            cellWidth, color, remaining, generateChance,
            effectName, spreadChance, host
        );
        // Rows are assumed as long as the first; a longer row would not fit the padded array.
        tile.columns = colors[0].length;
        tile.rows = colors.length;

        tile.borderColor = borderColor;

        // Tile colors.
        tile.tileColors = new int[tile.rows + 4][tile.columns + 4];
        // Each source row goes into padded row y + 2 starting at column 2.
        for (int y = 0; y < tile.rows; y++) {
            System.arraycopy(
                colors[y], 0,
                tile.tileColors[y + 2], 2, colors[y].length
            );
        }
        // The ring must hold the empty marker explicitly, because the array's default 0 would read
        // as a closed cell.
        for (int y = 0; y < tile.rows + 4; y++) {
            tile.tileColors[y][0] = -0xff01;
            tile.tileColors[y][1] = -0xff01;
            tile.tileColors[y][tile.columns + 2] = -0xff01;
            tile.tileColors[y][tile.columns + 3] = -0xff01;
        }
        for (int x = 2; x < tile.columns + 2; x++) {
            tile.tileColors[0][x] = -0xff01;
            tile.tileColors[1][x] = -0xff01;
            tile.tileColors[tile.rows + 2][x] = -0xff01;
            tile.tileColors[tile.rows + 3][x] = -0xff01;
        }

        // Unlike the sprite case, the cell size here is already in fixed-point units.
        tile.tileWidth = colorWidth;
        tile.tileHeight = colorHeight;
        tile.tileCellW = tile.tileWidth >> Units.shift;
        tile.tileCellH = tile.tileHeight >> Units.shift;
        // For example, 10 columns and tileWidth = 8 << Units.shift give widthPx = 80 <<
        // Units.shift.
        tile.widthPx = ((tile.columns << Units.shift) * tile.tileWidth)
                       >> Units.shift;
        tile.heightPx = ((tile.rows << Units.shift) * tile.tileHeight)
                        >> Units.shift;
        // Half the cell minus half the shape, converted to pixels; colorHeight pairs with
        // cellWidth because the screen is drawn rotated.
        tile.offsetX = ((colorHeight >> 1) - (cellWidth >> 1)) >> Units.shift;
        tile.offsetY = ((colorWidth >> 1) - (cellHeight >> 1)) >> Units.shift;

        return tile;
    }

    /**
     * Stores the values shared by both factories; the grid and size fields are filled in
     * afterwards by the caller.
     */
    private void setup(
        int originX, int originY, byte mode, byte shape, int cellHeight,
        int cellWidth, int outlineColor, short remaining, byte generateChance,
        String effectName, byte spreadChance, Board host
    ) {
        this.originX = originX;
        this.originY = originY;
        this.mode = mode;
        this.shape = shape;
        this.cellHeight = cellHeight;
        this.cellWidth = cellWidth;
        this.outlineColor = outlineColor;
        this.remaining = remaining;
        this.spawnChance = generateChance;
        this.effectName = effectName;
        this.spreadChance = spreadChance;
        this.host = host;
    }

    /**
     * Rebuilds the cached image when dirty, then blits it; world y maps to screen x and world x is
     * flipped into screen y measured from 208.
     */
    public final void draw(Graphics g) {
        // Rebuild the cached image.
        if (dirty == true) {
            // One extra pixel on each side keeps the last row and column of cells, which end
            // exactly at the edge, inside the image.
            bufferWidth = (heightPx >> Units.shift) + 1;
            bufferHeight = (widthPx >> Units.shift) + 1;
            buffer = Image.createImage(bufferWidth, bufferHeight);
            Graphics bg = buffer.getGraphics();

            // Background.
            switch (host.backgroundType) {
            // Background type 0 is a solid fill with the board's color.
            case 0:
                bg.setColor(host.backgroundColor);
                bg.fillRect(0, 0, bufferWidth, bufferHeight);
                break;
            // Type 1 shifts the tiled background so the piece under this map lands at the buffer's
            // origin, paints it, then puts the tiled background back at 0,0 for other users.
            case 1:
                // The mirrored layout places the map at the opposite screen corner, so the offset
                // uses the far edges of the map.
                if (GameScreen.mirrored == true) {
                    host.tiledBackground.setPosition(
                        -(208 - ((originY + heightPx) >> Units.shift)),
                        -(originX >> Units.shift)
                    );
                }
                else {
                    host.tiledBackground.setPosition(
                        -(originY >> Units.shift),
                        -(208 - ((originX + widthPx) >> Units.shift))
                    );
                }
                host.tiledBackground.paint(bg);
                host.tiledBackground.setPosition(0, 0);
                break;
            // Type 2 copies the matching region of a single background image into the buffer.
            case 2:
                int width = (heightPx >> Units.shift) + 1;
                int height = (widthPx >> Units.shift) + 1;
                int x = originY >> Units.shift;
                int y = 208 - ((originX + widthPx) >> Units.shift);
                // When mirrored the region is drawn with transform 3 and shifted one pixel up and
                // left.
                int transform = 0;
                if (GameScreen.mirrored == true) {
                    transform = 3;
                    x--;
                    y--;
                }
                // Keep the source region inside the background image.
                x = Math.max(0, x);
                y = Math.max(0, y);
                // Clamp so the region start leaves at least one cell plus a pixel of image to its
                // right and below.
                x = Math.min(host.backgroundImage.getWidth()
                             - tileCellH - 1, x);
                y = Math.min(host.backgroundImage.getHeight()
                             - tileCellW - 1, y);
                // A region still reaching past the image edge is skipped, leaving that part of the
                // buffer unpainted.
                try {
                    bg.drawRegion(
                        host.backgroundImage, x, y, width, height,
                        transform, 0, 0, 0
                    );
                } catch (IllegalArgumentException e) {
                    // Ignore regions outside the image.
                }
                break;
            }

            // Screen steps per cell; tileCellH moves along screen x and tileCellW along screen y
            // because of the rotation.
            int stepX = tileCellH;
            int stepY = tileCellW;
            int ox, oy;
            int transform;
            // Mirrored drawing starts at the far corner and walks backwards, so the picture turns
            // end over end.
            if (GameScreen.mirrored == true) {
                ox = (heightPx >> Units.shift) - tileCellH;
                oy = (widthPx >> Units.shift) - tileCellW;
                transform = 3;
                stepX = -stepX;
                stepY = -stepY;
            }
            else {
                // Unmirrored drawing starts at the buffer's top-left corner.
                ox = Units.zero;
                oy = Units.zero;
                transform = 0;
            }

            // Kept so each new screen row restarts at the same x and the outline pass can start
            // over.
            int startX = ox;
            int startY = oy;

            // In color mode, every cell that is not -0xff01 is drawn as a shape, with an optional
            // border.
            if (tiles == null) {  // Tiles are colored shapes.
                // Center the shapes inside their cells.
                ox += offsetX;
                // Only startX gets the x offset because oy is never reset between rows; adding
                // offsetY once carries through every row.
                startX += offsetX;
                oy += offsetY;

                // Any other shape value draws no cells but still draws the background and
                // outlines.
                switch (shape) {
                case 0:
                    // Columns are walked from last to first, each becoming one screen row; rows
                    // inside a column advance along screen x.
                    for (int x = columns + 1; x >= 2; x--) {
                        for (int y = 2; y < rows + 2; y++) {
                            if (tileColors[y][x] != -0xff01) {
                                bg.setColor(tileColors[y][x]);
                                bg.fillRect(
                                    ox, oy, cellWidth >> Units.shift,
                                    cellHeight >> Units.shift
                                );
                                if (borderColor != -0xff01) {
                                    bg.setColor(borderColor);
                                    bg.drawRect(
                                        ox, oy, cellWidth >> Units.shift,
                                        cellHeight >> Units.shift
                                    );
                                }
                            }
                            // Step along screen x even for empty cells so the positions stay
                            // aligned to the grid.
                            ox += stepX;
                        }
                        // Move to the next screen row and restart at the left.
                        oy += stepY;
                        ox = startX;
                    }
                    break;
                // Same walk as shape 0, with circles filling the cell's bounding box.
                case 1:
                    for (int x = columns + 1; x >= 2; x--) {
                        for (int y = 2; y < rows + 2; y++) {
                            if (tileColors[y][x] != -0xff01) {
                                bg.setColor(tileColors[y][x]);
                                bg.fillArc(
                                    ox, oy, cellWidth >> Units.shift,
                                    cellHeight >> Units.shift,
                                    0, 360
                                );
                                if (borderColor != -0xff01) {
                                    bg.setColor(borderColor);
                                    bg.drawArc(
                                        ox, oy, cellWidth >> Units.shift,
                                        cellHeight >> Units.shift,
                                        0, 360
                                    );
                                }
                            }
                            ox += stepX;
                        }
                        oy += stepY;
                        ox = startX;
                    }
                    break;
                }
            }
            else {  // Tiles are sprites.

                // Same column-to-screen-row walk as the colored shapes, drawing each closed cell's
                // frame.
                for (int x = columns + 1; x >= 2; x--) {
                    for (int y = 2; y < rows + 2; y++) {
                        // Stored ids are frame numbers plus one, so frame 0 comes from id 1.
                        if (tileMask[y][x] > 0) {
                            tiles.drawFrame(bg, ox, oy, tileMask[y][x] - 1, transform);
                        }
                        ox += stepX;
                    }
                    oy += stepY;
                    ox = startX;
                }
            }

            // Tile outlines.
            if (outlineColor != -0xff01) {
                // Undo the shape offset so outlines trace full cell bounds rather than the
                // centered shapes.
                if (tiles == null) {
                    startX -= offsetX;
                }
                ox = startX;
                oy = startY;

                bg.setColor(outlineColor);
                for (int x = columns + 1; x >= 2; x--) {
                    for (int y = 2; y < rows + 2; y++) {
                        // Every closed cell gets a one-pixel outline inside its cell.
                        if (!isOpen(y, x)) {
                            bg.drawRect(ox, oy, tileCellH - 1, tileCellW - 1);
                        }
                        ox += stepX;
                    }
                    oy += stepY;
                    ox = startX;
                }
            }

            // Cleared only after a full rebuild; destroyTile() then patches the buffer directly.
            dirty = false;
        }

        // Draw the tiles.
        int x;
        int y;
        // Same world-to-screen mapping as the background offsets above, so the buffer lands over
        // its own backdrop.
        if (GameScreen.mirrored == true) {
            x = 208 - ((originY + heightPx) >> Units.shift);
            y = originX >> Units.shift;
        }
        else {
            x = originY >> Units.shift;
            y = 208 - ((originX + widthPx) >> Units.shift);
        }

        // A null buffer here would mean draw() never rebuilt it, which cannot happen while dirty
        // starts true.
        g.drawImage(buffer, x, y, 0);
    } // draw()


    /**
     * Entry point for ball collisions; returns true when at least one cell was destroyed.
     */
    public final boolean collideWith(Ball2 ball) {
        return resolveCollision(ball, false);
    }

    /* Also called recursively. */
    private boolean resolveCollision(Ball2 ball, boolean nested) {
        // resolveCollision works only when the ball's bounding box overlaps the map; the nested
        // flag marks calls made from its own binary search in mode 1.
        int row, col;
        boolean retValue = false;

        // Cheap box test first; a ball touching the edge within its size still counts.
        if (ball.position.x + ball.size >= originX
                && ball.position.x - ball.size <= originX + widthPx
                && ball.position.y + ball.size >= originY
                && ball.position.y - ball.size <= originY + heightPx) {
            // Mode 0 sweeps the ball along its move and clears nearby cells without changing its
            // velocity.
            switch (mode) {
            case 0:
                int distance;

                // How far the ball moved this step; the motion vector itself is stored in
                // tmpPoint.
                distance = Geom.distance(
                               ball.previousPosition, ball.position
                           );
                int tileSize = Math.min(tileWidth, tileHeight);
                Vec2.difference(ball.position, ball.previousPosition,
                                tmpPoint);

                // A move longer than one cell is split into equal sub-steps so cells in between
                // are not skipped.
                if (distance > tileSize) {
                    // The step count comes from the move length divided by the smaller cell side
                    // in fixed point, with Units.tileSize - 1 added before dropping the fraction.
                    int bodySteps = (distance << Units.shift) / tileSize + (
                                        Units.tileSize - 1
                                    );
                    bodySteps >>= Units.shift;
                    int length = (distance << Units.shift)
                                 / (bodySteps << Units.shift);
                    // The motion becomes a vector of one sub-step's length, added once per
                    // sub-step below.
                    tmpPoint.normalizeRough();
                    tmpPoint.scale(length);
                    // Restart from the previous position so the sub-steps retrace the whole move
                    // and end near the current one.
                    ball.position.copyFrom(ball.previousPosition);

                    // For each sub-step position, test the 3 by 3 cells around the ball.
                    for (int i = 0; i < bodySteps; i++) {
                        ball.position.add(tmpPoint);

                        // Collide with the square.
                        row = (ball.position.y - originY + (
                                   tileHeight << 1) >> Units.shift
                               ) / tileCellH;
                        // Two cells are added before dividing so the index matches the padded
                        // grid; for example, with 8-pixel cells, a ball 5 pixels past originX
                        // gives (5 + 16) / 8 = 2, the first real column.
                        col = (ball.position.x - originX + (
                                   tileWidth << 1) >> Units.shift
                               ) / tileCellW;

                        // Center of the cell one column left of the ball's cell; (col - 2) would
                        // be the ball's own cell, so col - 3 is its left neighbour.
                        int startX = originX + (((col - 3)
                                                 * tileCellW) << Units.shift
                                               ) + (tileWidth >> 1);
                        probe.set(startX, originY + (((row - 3) *
                                                      tileCellH) << Units.shift
                                                    ) + (tileHeight >> 1));

                        // Walk the neighbourhood row by row, moving the probe one cell at a time
                        // and resetting x at each new row.
                        for (int y = -1; y <= 1; y++) {
                            for (int x = -1; x <= 1; x++) {
                                // Destroy a tile.
                                if (
                                    !isOpen(row + y, col + x)
                                    && Geom.distance(
                                        ball.position, probe
                                    ) < ball.size
                                    + (cellHeight >> 1)
                                ) {
                                    // A closed cell is destroyed when its center is closer than
                                    // the ball's size plus half a cell.
                                    destroyTile(row + y, col + x, false);
                                    retValue = true;
                                }
                                probe.x += tileWidth;
                            }
                            probe.y += tileHeight;
                            probe.x = startX;
                        }
                    }
                }
                else {
                    // A short move is tested once, at the current position, after rebuilding it
                    // from the previous one.
                    ball.position.copyFrom(ball.previousPosition);
                    // Same neighbourhood test as the sub-step loop, run exactly once.
                    for (int i = 0; i <= 0; i++) {
                        ball.position.add(tmpPoint);

                        // Collide with the square.
                        row = (ball.position.y - originY + (
                                   tileHeight << 1) >> Units.shift
                               ) / tileCellH;
                        col = (ball.position.x - originX + (
                                   tileWidth << 1) >> Units.shift
                               ) / tileCellW;

                        int startX = originX + (((col - 3) * tileCellW)
                                                << Units.shift) + (tileWidth >> 1);
                        probe.set(startX, originY + (((row - 3) *
                                                      tileCellH) << Units.shift) + (tileHeight >> 1));

                        for (int y = -1; y <= 1; y++) {
                            for (int x = -1; x <= 1; x++) {
                                // Destroy a tile.
                                if (
                                    !isOpen(row + y, col + x)
                                    && Geom.distance(
                                        ball.position, probe
                                    ) < ball.size
                                    + (cellHeight >> 1)
                                ) {
                                    destroyTile(row + y, col + x, false);
                                    retValue = true;
                                }
                                probe.x += tileWidth;
                            }
                            probe.y += tileHeight;
                            probe.x = startX;
                        }
                    }
                }
                break;
            // Mode 1 bounces the ball off the walls and corners of closed cells next to the ball's
            // cell.
            case 1:
                // Find the cell in which the ball currently is.
                row = (ball.position.y - originY + (tileHeight << 1) >> Units.shift
                      ) / tileCellH;
                // Cell index of the ball's center in the padded grid, computed as in mode 0.
                col = (ball.position.x - originX + (tileWidth << 1) >> Units.shift
                      ) / tileCellW;

                // Test the collision between the ball and the cell's borders.
                if (!isOpen(row, col)) {
                    // A nested call landing inside a closed cell gives up, so the search outside
                    // keeps narrowing.
                    if (nested == true) {
                        // We can go no more!
                        return false;
                    }
                    // The ball is inside a closed square.
                    // Place the ball (at intervals) halfway between its
                    // current and previous position while it's inside a
                    // brick, then outside. This is a binary search for the
                    // closest position to the boundary, then perform the
                    // same tests recursively.
                    scratchStart.copyFrom(ball.previousPosition);
                    // The search range runs from the previous position, assumed outside, to the
                    // current one inside a closed cell.
                    scratchEnd.copyFrom(ball.position);
                    // One iteration per pixel of movement bounds the search; a do-while still runs
                    // at least once when the move is under a pixel.
                    int steps = Geom.distance(scratchStart, scratchEnd);
                    steps >>= Units.shift;
                    do {
                        // Try the midpoint; the ball stays there unless a later iteration moves
                        // it.
                        ball.position.set(
                            (scratchStart.x + scratchEnd.x) >> 1,
                            (scratchStart.y + scratchEnd.y) >> 1
                        );
                        // Cell at the midpoint, used to narrow the search.
                        row = (ball.position.y - originY + (tileHeight << 1)
                               >> Units.shift) / tileCellH;
                        col = (ball.position.x - originX + (tileWidth << 1)
                               >> Units.shift) / tileCellW;
                        // A nested call from outside any closed cell performs the wall and corner
                        // bounces; the first one that destroys something ends the search.
                        retValue = resolveCollision(ball, true);
                        if (retValue) {
                            return true;
                        }
                        // Midpoint inside a closed cell pulls the end in, otherwise the start
                        // moves up, halving the range each time.
                        if (!isOpen(row, col)) {
                            scratchEnd.x = ball.position.x;
                            scratchEnd.y = ball.position.y;
                        }
                        else {
                            scratchStart.x = ball.position.x;
                            scratchStart.y = ball.position.y;
                        }
                        // The loop ends after the bounded number of halvings even if nothing was
                        // hit, leaving the ball at the last midpoint.
                        steps--; // To avoid infinite loops.
                    } while (steps > 0);
                    return retValue;
                }

                // Left neighbour closed: its wall is the left edge of the ball's cell; the ball is
                // pushed out to that edge and its x velocity reversed.
                if (!isOpen(row, col - 1)) {
                    int leftLimit = originX
                                    + (((col - 2) * tileCellW) << Units.shift);
                    if (ball.position.x - ball.size < leftLimit) {
                        // The ball went over the left limit. Collide with
                        // the vertical axis.
                        ball.position.x = leftLimit + ball.size;
                        ball.velocity.set(-ball.velocity.x, ball.velocity.y);
                        destroyTile(row, col - 1, false);
                        retValue = true;
                    }
                }
                else {  // Collide with the corners.
                    // Left side open: the ball may still clip the corner of a diagonal cell, which
                    // counts only when the cell directly above or below is open.
                    if (!isOpen(row - 1, col - 1) && isOpen(row - 1, col)) {
                        tmpA.set(
                            originX + (
                                ((col - 2) * tileCellW - 1) << Units.shift
                            ),
                            originY + (
                                ((row - 2) * tileCellH - 1) << Units.shift
                            )
                        );
                        // Vector signs point from the corner toward the ball's cell and are passed
                        // to Physics.bounceOffPoint with the corner point.
                        tmpB.set(181, 181);
                        if (Physics.bounceOffPoint(ball, tmpA, tmpB)) {
                            destroyTile(row - 1, col - 1, false);
                            retValue = true;
                        }
                    }
                    // Lower-left corner: the point is one pixel left of the ball's cell at its
                    // bottom edge.
                    if (!isOpen(row + 1, col - 1) && isOpen(row + 1, col)) {
                        tmpA.set(
                            originX + (((col - 2) * tileCellW - 1) << Units.shift),
                            originY + (((row - 1) * tileCellH) << Units.shift)
                        );
                        tmpB.set(181, -181);
                        if (Physics.bounceOffPoint(ball, tmpA, tmpB)) {
                            destroyTile(row + 1, col - 1, false);
                            retValue = true;
                        }
                    }
                }

                // Right neighbour closed: the wall is the right edge of the ball's cell, at (col -
                // 1) cells from the origin.
                if (!isOpen(row, col + 1)) {
                    int rightLimit = originX
                                     + (((col - 1) * tileCellW) << Units.shift);
                    if (ball.position.x + ball.size >= rightLimit) {
                        // The ball went over the right limit. Collide with
                        // the vertical axis.
                        ball.position.x = rightLimit - ball.size;
                        ball.velocity.set(-ball.velocity.x, ball.velocity.y);
                        destroyTile(row, col + 1, false);
                        retValue = true;
                    }
                }
                else {
                    // Right side open: test the two right-hand corners the same way as the left
                    // ones.
                    if (!isOpen(row - 1, col + 1) && isOpen(row - 1, col)) {
                        tmpA.set(
                            originX + (((col - 1) * tileCellW) << Units.shift),
                            originY + (((row - 2) * tileCellH - 1) << Units.shift)
                        );
                        tmpB.set(-181, 181);
                        if (Physics.bounceOffPoint(ball, tmpA, tmpB)) {
                            destroyTile(row - 1, col + 1, false);
                            retValue = true;
                        }
                    }
                    if (!isOpen(row + 1, col + 1) && isOpen(row + 1, col)) {
                        tmpA.set(
                            originX + (((col - 1) * tileCellW) << Units.shift),
                            originY + (((row - 1) * tileCellH) << Units.shift)
                        );
                        tmpB.set(-181, -181);
                        if (Physics.bounceOffPoint(ball, tmpA, tmpB)) {
                            destroyTile(row + 1, col + 1, false);
                            retValue = true;
                        }
                    }
                }

                // Upper neighbour closed: push the ball below its lower edge and reverse the y
                // velocity.
                if (!isOpen(row - 1, col)) {
                    int upperLimit = originY
                                     + (((row - 2) * tileCellH) << Units.shift);

                    if (ball.position.y - ball.size < upperLimit) {
                        ball.position.y = upperLimit + ball.size;
                        ball.velocity.set(ball.velocity.x, -ball.velocity.y);
                        destroyTile(row - 1, col, false);
                        retValue = true;
                    }
                }

                // Lower neighbour closed: push the ball above the top edge of that cell and
                // reverse the y velocity; several sides can fire in one call.
                if (!isOpen(row + 1, col)) {
                    int lowerLimit = originY
                                     + (((row - 1) * tileCellH) << Units.shift);
                    if (ball.position.y + ball.size >= lowerLimit) {
                        ball.position.y = lowerLimit - ball.size;
                        ball.velocity.set(ball.velocity.x, -ball.velocity.y);
                        destroyTile(row + 1, col, false);
                        retValue = true;
                    }
                }
                break;
            } // switch
        } // if (ball.position.x ...

        return retValue;
    } // resolveCollision()


    /**
     * Clears one cell and repaints the background over it in the cached image; nested is true for
     * cells removed by spreading, which skips the bonus, the effect and further spreading.
     */
    private void destroyTile(int fieldRow, int fieldColumn, boolean nested) {
        // Every destroyed cell lowers the board's remaining points by one, spread cells included.
        host.remainingPoints--;
        // Which grid is live follows the factory used: color maps have tileColors, sprite maps
        // have tileMask.
        if (tileColors != null) {
            tileColors[fieldRow][fieldColumn] = -0xff01;
        }
        else {
            tileMask[fieldRow][fieldColumn] = 0;
        }
        int col = fieldColumn;
        int row = fieldRow;

        // Restore the background under the tile.
        if (buffer != null) {
            // Without a buffer nothing has been drawn yet, and the next draw() paints the cleared
            // cell from the grid.
            Graphics g = buffer.getGraphics();
            // Top-left of the cell in world units; padded index 2 is the first real cell.
            int x = originX + (((col - 2) * tileCellW) << Units.shift);
            int y = originY + (((row - 2) * tileCellH) << Units.shift);

            // From here on x and y are pixels.
            x >>= Units.shift;
            y >>= Units.shift;

            int startX;
            int startY;
            // Patch size in screen axes with one extra pixel, matching the outlines and borders
            // that reach one pixel past the cell.
            int clipWidth = tileCellH + 1;
            int clipHeight = tileCellW + 1;

            // Convert the cell to screen coordinates, then make them relative to where the buffer
            // is drawn.
            if (GameScreen.mirrored == true) {
                startX = 208 - y - tileCellH;
                startY = x;
                x = startX - (208 - ((originY + heightPx) >> Units.shift));
                y = startY - (originX >> Units.shift);
                // With cell borders on, shrink the patch on each side that touches a still-closed
                // neighbour so that neighbour's border line survives.
                if (borderColor != -0xff01) {
                    // Keep the border lines of the remaining neighbours.
                    if (!isOpen(row + 1, col)) {
                        x++;
                        clipWidth--;
                    }
                    if (!isOpen(row, col - 1)) {
                        y++;
                        clipHeight--;
                    }
                    if (!isOpen(row - 1, col)) {
                        clipWidth--;
                    }
                    if (!isOpen(row, col + 1)) {
                        clipHeight--;
                    }
                }
                else {
                    // Shrink the area by the extra pixel.
                    clipHeight--;
                    clipWidth--;
                }
            }
            else {
                // Unmirrored: world y becomes screen x and world x is flipped against 208, then
                // both are made buffer-relative.
                startX = y;
                startY = 208 - x - tileCellW;
                x = startX - (originY >> Units.shift);
                y = startY - (208 - ((originX + widthPx) >> Units.shift));
                // Same border-keeping rule; which neighbour sits on which screen side is reversed
                // compared with the mirrored layout.
                if (borderColor != -0xff01) {
                    // Keep the border lines of the remaining neighbours.
                    if (!isOpen(row - 1, col)) {
                        x++;
                        clipWidth--;
                    }
                    if (!isOpen(row, col + 1)) {
                        y++;
                        clipHeight--;
                    }
                    if (!isOpen(row + 1, col)) {
                        clipWidth--;
                    }
                    if (!isOpen(row, col - 1)) {
                        clipHeight--;
                    }
                }
                else {
                    // Shrink the area by the extra pixel.
                    clipHeight--;
                    clipWidth--;
                }
            }

            int transform;
            // Paint the same kind of background draw() uses, limited to the patch.
            switch (host.backgroundType) {
            case 0:
                g.setColor(host.backgroundColor);
                g.fillRect(x, y, clipWidth, clipHeight);
                break;
            case 1:
                if (GameScreen.mirrored == true) {
                    host.tiledBackground.setPosition(
                        -(208 - ((originY + heightPx) >> Units.shift)),
                        -(originX >> Units.shift)
                    );
                }
                else {
                    host.tiledBackground.setPosition(
                        -(originY >> Units.shift),
                        -(208 - ((originX + widthPx) >> Units.shift))
                    );
                }
                // The clip stays set on the buffer's Graphics, which later paints do not rely on
                // since each call gets its own from getGraphics().
                g.setClip(x, y, clipWidth, clipHeight);
                host.tiledBackground.paint(g);
                host.tiledBackground.setPosition(0, 0);
                break;
            case 2:
                transform = 0;
                if (GameScreen.mirrored == true) {
                    transform = 3;
                    // In mirrored mode the region is read from the image turned end over end, so
                    // the source start is flipped against 208.
                    startX = 208 - startX - tileCellH - 1;
                    startY = 208 - startY - tileCellW - 1;
                }
                // Keep the source region inside the background image.
                startX = Math.max(0, startX);
                // Clamp the source start inside the image the same way draw() does.
                startY = Math.max(0, startY);
                startX = Math.min(host.backgroundImage.getWidth()
                                  - tileCellH - 1, startX);
                startY = Math.min(host.backgroundImage.getHeight()
                                  - tileCellW - 1, startY);
                try {
                    g.drawRegion(
                        host.backgroundImage, startX, startY,
                        clipWidth, clipHeight, transform, x, y, 0
                    );
                } catch (IllegalArgumentException e) {
                    // Ignore regions outside the image.
                }
                break;
            }
        }

        // Called with 0 on every destroyed cell.
        Board.showHealth((byte) 0);

        // Bonus roll and effect happen at the destroyed cell's center, only for direct hits.
        if (nested == false) {
            int posX = originX + (((col - 2) * tileCellW) << Units.shift)
                       + (tileWidth >> 1);
            int posY = originY + (((row - 2) * tileCellH) << Units.shift)
                       + (tileHeight >> 1);

            // For example, a spawnChance of 25 passes when the random value modulo 100 is 0 to 24.
            if (Math.abs(Rand.random.nextInt()) % 100 < spawnChance) {
                host.tryRandomBonus(posX, posY);
            }
            // The named effect plays at the cell's center for direct hits.
            host.spawnSlotEffect(effectName, posX, posY, false);
        }

        // Every destroyed cell, spread cells included, scores 3.
        GameScreen.addScore(3);

        // When the last cell goes, the map is removed from the board and no spreading happens.
        remaining--;
        if (remaining <= 0) {
            host.removeLane(this);
        }
        else {
            // Spreading happens only from a direct hit in mode 1, and each spread cell is
            // destroyed nested, so chains stop after one ring.
            if (nested == false && mode == 1) {
                for (int y = -1; y <= 1; y++) {
                    for (int x = -1; x <= 1; x++) {
                        // The center cell is already open here, so only the eight neighbours can
                        // be picked; each closed one gets its own roll.
                        if (
                            !isOpen(row + y, col + x)
                            && Math.abs(
                                Rand.random.nextInt()
                            ) % 100 < spreadChance
                        ) {
                            // Spread the destruction to a neighbouring tile
                            // with probability spreadChance.
                            destroyTile(row + y, col + x, true);
                        }
                    }
                }
            }
        }
    } // destroyTile()


    /* Return whether a tile was hit. */
    public final boolean hitTarget(Bullet bullet) {
        // Bullets of type 17 or 18 pass through unless they have an owner; all others are tested
        // against the cell under their center.
        if ((bullet.type != 17 && bullet.type != 18)
                || bullet.owner != null) {
            if (
                bullet.position.x + bullet.size >= originX
                && bullet.position.x - bullet.size <= originX + widthPx
                && bullet.position.y + bullet.size >= originY
                && bullet.position.y - bullet.size <= originY + heightPx
            ) {
                // Padded cell index of the bullet's center, computed as for balls.
                int row = (bullet.position.y - originY + (tileHeight << 1)
                           >> Units.shift) / tileCellH;
                int col = (bullet.position.x - originX + (tileWidth << 1)
                           >> Units.shift) / tileCellW;
                // Only the cell directly under the bullet is tested.
                if (!isOpen(row, col)) {
                    probe.set(
                        originX + (((col - 2) * tileCellW) << Units.shift)
                        + (tileWidth >> 1),
                        originY + (((row - 2) * tileCellH) << Units.shift)
                        + (tileHeight >> 1)
                    );
                    // Hit when the bullet is closer to the cell's center than its size plus half a
                    // cell.
                    if (Geom.distance(bullet.position, probe)
                            < bullet.size + (cellHeight >> 1)) {
                        destroyTile(row, col, false);
                        // The bullet is used up by the hit and detached before returning.
                        bullet.detach();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reports whether a padded-grid cell is empty; indices outside the array count as empty, so
     * callers may probe any neighbour without range checks.
     */
    private boolean isOpen(int row, int col) {
        // Which grid is checked follows whether a sprite was loaded, matching the factory that
        // built the map.
        if (tiles == null) {
            if (
                row < 0 || row >= tileColors.length
                || col < 0 || col >= tileColors[row].length
            ) {
                return true;
            }
            return (tileColors[row][col] == -0xff01);
        }
        else {
            if (
                row < 0 || row >= tileMask.length
                || col < 0 || col >= tileMask[row].length
            ) {
                return true;
            }
            return (tileMask[row][col] == 0);
        }
    }

    /**
     * Writes the remaining count, a count of open cells taken from rows * columns - remaining,
     * then a row and column byte pair for every open real cell.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeShort(remaining);
        // This count tells load() how many pairs to read.
        out.writeShort((short) (rows * columns - remaining));
        // Only real cells are written; the padding ring is rebuilt by the factory.
        for (int y = 2; y < rows + 2; y++) {
            for (int x = 2; x < columns + 2; x++) {
                if ((tileColors != null && tileColors[y][x] == -0xff01)
                        || (tileMask != null && tileMask[y][x] == 0)) {
                    // Indices are padded and written as single bytes, so load() reads them back
                    // correctly only while they stay below 128.
                    out.writeByte(y);
                    out.writeByte(x);
                }
            }
        }
    }

    /**
     * Must be called on a map built from the same level data; it only clears cells and never
     * restores them.
     */
    public final void load(DataInputStream in) throws IOException {
        remaining = in.readShort();
        short removed = in.readShort();
        // Reads as many pairs as the saved count says.
        for (int i = 0; i < removed; i++) {
            byte row = in.readByte();
            byte col = in.readByte();
            // Marks each listed cell empty in whichever grid this map uses.
            if (tileColors != null) {
                tileColors[row][col] = -0xff01;
            }
            else {
                tileMask[row][col] = 0;
            }
        }
        // Forces draw() to rebuild the cache, since destroyTile() never ran for these cells.
        dirty = true;
    }

    /**
     * Returns the kind field as set by callers, -1 by default.
     */
    public final byte getKind() {
        return kind;
    }

}
