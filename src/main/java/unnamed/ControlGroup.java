/*
 * Lays out a grid of UI controls and drives keyboard selection among them. The constructor turns
 * the row and column size lists into start offsets. addControl and its text and scroll box
 * variants place each control in a cell by alignment bits, give it fonts and lay it out.
 * handleKeys, handleCommand and tick move the selection and fire the listener. Navigation follows
 * each control's order value rather than its slot index, and every declared slot must be filled
 * before paint or navigation reads the slots.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import app.HighScoreNameScreen;

public final class ControlGroup {
    /**
     * create pre-increments this, so the first group gets id 0; because it is a byte, the 129th
     * group gets -128.
     */
    private static byte instanceCount = -1;
    private byte groupId;
    public Control[] controls;
    public IntListener listener;
    public int selectedIndex;
    /**
     * Index of the last filled slot; it starts at -1 so that the first addControl fills slot 0.
     */
    private byte controlCount;
    private TextRenderer fontManager;
    /**
     * A value of 0 navigates with up and down; any other value navigates with left and right.
     */
    private byte navMode;
    /**
     * columnX and columnY hold the pixel start offset of each column and row, filled in by the
     * constructor.
     */
    private int[] columnX;
    private int[] columnY;
    private int width;
    private int height;
    /**
     * Both timers are in milliseconds and are counted down by tick: holdTimer gates repeated
     * direction steps and repeatTimer gates repeated fire.
     */
    private int holdTimer;
    private int repeatTimer;
    private int defaultDelay;
    private int repeatDelay;
    private int lastIndex;
    private int lastCount;

    /**
     * Each entry above zero is a fixed size, read as a percent of the side when valueMode is 0
     * (values over 100 are rejected) or as pixels otherwise; entries of zero or less share the
     * remaining space equally. The sizes are then replaced by running start offsets.
     */
    private ControlGroup(byte id, int controlCount, int[] fixedColumnYs, int[] fixedColumnXs, int width, int height, byte valueMode, byte navMode) {
        this.controlCount = -1;
        this.selectedIndex = -1;
        this.defaultDelay = 200;
        this.repeatDelay = 300;
        this.holdTimer = 0;
        this.repeatTimer = 0;
        this.lastIndex = 0;
        this.lastCount = 0;
        this.height = height;
        this.width = width;
        this.fontManager = TextRenderer.getInstance();
        this.groupId = id;
        this.controls = new Control[controlCount];
        this.columnY = new int[fixedColumnYs.length];
        this.columnX = new int[fixedColumnXs.length];
        this.navMode = navMode;
        int totalY = 0;
        int flexRows = 0;
        int flexYStep = 0;
        for (int i = 0; i < fixedColumnYs.length; i++) {
            if (valueMode == 0 && fixedColumnYs[i] > 100) throw new RuntimeException("Bad percent: " + fixedColumnYs[i]);
            if (fixedColumnYs[i] > 0) {
                this.columnY[i] = valueMode == 0 ? height * fixedColumnYs[i] / 100 : fixedColumnYs[i];
                totalY += this.columnY[i];
            } else {
                flexRows++;
            }
        }
        // Example: height 208 with three flex rows gives a step of 208 / 3 = 69, offsets 0, 69 and
        // 138, and leaves yAccum at 207.
        if (flexRows > 0) flexYStep = (height - totalY) / flexRows;
        int yAccum = 0;
        for (int i = 0; i < fixedColumnYs.length; i++) {
            if (fixedColumnYs[i] > 0) {
                int step = this.columnY[i];
                this.columnY[i] = yAccum;
                yAccum += step;
            } else {
                this.columnY[i] = yAccum;
                yAccum += flexYStep;
            }
        }
        // Shifts the last row's start by the leftover so the row ends exactly at height; in the
        // example the last start becomes 139, making that row 69 pixels. An empty size list throws
        // here.
        this.columnY[this.columnY.length - 1] += height - yAccum;
        int totalX = 0;
        int flexColsX = 0;
        int flexXStep = 0;
        for (int i = 0; i < fixedColumnXs.length; i++) {
            if (valueMode == 0 && fixedColumnXs[i] > 100) throw new RuntimeException("Bad percent: " + fixedColumnXs[i]);
            if (fixedColumnXs[i] > 0) {
                this.columnX[i] = valueMode == 0 ? width * fixedColumnXs[i] / 100 : fixedColumnXs[i];
                totalX += this.columnX[i];
            } else {
                flexColsX++;
            }
        }
        if (flexColsX > 0) flexXStep = (width - totalX) / flexColsX;
        int xAccum = 0;
        for (int i = 0; i < fixedColumnXs.length; i++) {
            if (fixedColumnXs[i] > 0) {
                int step = this.columnX[i];
                this.columnX[i] = xAccum;
                xAccum += step;
            } else {
                this.columnX[i] = xAccum;
                xAccum += flexXStep;
            }
        }
        // Applies the same leftover correction to the columns, measured against width.
        this.columnX[this.columnX.length - 1] += width - xAccum;
    }

    public static ControlGroup create(int controlCount, int[] yPositions, int[] xPositions, int width, int height, byte valueMode, byte navType) {
        ++instanceCount;
        return new ControlGroup(instanceCount, controlCount, yPositions, xPositions, 208, 208, valueMode, navType);
    }

    /**
     * Fills the next slot and returns its index for getControl. order becomes the control's
     * navigation value: -1 keeps it out of the next, lowest and highest searches, and the first
     * control added with order 0 starts selected. align combines one vertical bit (8 top, 16
     * centre, 32 bottom) with one horizontal bit (1 left, 2 centre, 4 right), and the matching
     * Graphics anchors go into flags. When no bit of a group is set, that coordinate is left unset
     * here.
     */
    public final int addControl(int kind, int width, int height, int order, int row, int column,
                               int align, int style, Sprite bgImage, StringBuffer text,
                               int value, int margin) {
        ++controlCount;
        if (controlCount >= controls.length)
            throw new RuntimeException("More controls added the declared!!");
        
        Control control = new Control();
        control.kind = kind;
        control.value = order;
        control.option = style;
        control.image = bgImage;
        control.text = text;
        control.visible = true;
        control.state = 0;
        control.extra = value;
        control.width = width;
        control.height = height;
        control.flags = 0;

        // vertical alignment
        if ((align & 8) != 0) {
            control.y = columnY[row] + margin;
            control.flags |= Graphics.TOP;
        } else if ((align & 16) != 0) {
            // Centre of the row, halfway to the next row's start or to height for the last row.
            // Example: rows starting at 69 and 138 give 69 + 34 = 103.
            control.y = row < columnY.length - 1 
                ? columnY[row] + (columnY[row + 1] - columnY[row])/2 
                : columnY[row] + (this.height - columnY[row])/2;
            control.flags |= Graphics.VCENTER;
        } else if ((align & 32) != 0) {
            // Bottom edge minus the margin; the last row ends at height.
            control.y = row < columnY.length - 1 
                ? columnY[row] + (columnY[row + 1] - columnY[row]) - margin 
                : columnY[row] + (this.height - columnY[row]) - margin;
            control.flags |= Graphics.BOTTOM;
        }

        // horizontal alignment
        if ((align & 1) != 0) {
            control.x = columnX[column] + margin;
            control.flags |= Graphics.LEFT;
        } else if ((align & 2) != 0) {
            // The shift applies to the whole difference, because subtraction binds tighter than
            // >>, which gives half the column width.
            control.x = column < columnX.length - 1 
                ? columnX[column] + (columnX[column + 1] - columnX[column] >> 1) 
                : columnX[column] + (this.width - columnX[column] >> 1);
            control.flags |= Graphics.HCENTER;
        } else if ((align & 4) != 0) {
            control.x = column < columnX.length - 1 
                ? columnX[column] + (columnX[column + 1] - columnX[column]) - margin 
                : this.width - margin;
            control.flags |= Graphics.RIGHT;
        }

        // All kinds are laid out again at the end once the fonts are set; kinds 6 and 1 only skip
        // this first pass.
        if (kind != 6 && kind != 1)
            control.layout(0, 0, fontManager);

        controls[controlCount] = control;
        if (order == 0 && selectedIndex < 0) {
            selectedIndex = controlCount;
            controls[controlCount].state = 1; // selected
        }

        byte id = controlCount;
        String fontName = "FONT_NORMAL";
        String highlightedFont = "FONT_HIGHLIGHTED";
        String highlightedFont2 = "FONT_HIGHLIGHTED_2";

        if (id >= controls.length || id < 0 || controls[id] == null)
            throw new RuntimeException("There is no control with ID " + id);

        // Each control loads its own three fonts by resource name, and the normal font is made
        // current on the shared renderer before the layout that follows.
        controls[id].normalFont = TextRenderer.loadFont(fontName);
        controls[id].highlightedFont = TextRenderer.loadFont(highlightedFont);
        controls[id].highlightedFont2 = TextRenderer.loadFont(highlightedFont2);

        TextRenderer.getInstance().setFont(controls[id].normalFont);
        controls[id].layout(0, 0, fontManager);

        return controlCount;
    }

    /**
     * Returns null for an out-of-range id instead of throwing; an in-range slot that has not been
     * filled is also null.
     */
    public final Control getControl(int controlId) {
        if (controlId >= 0 && controlId < controls.length)
            return controls[controlId];
        return null;
    }

    /**
     * Must be called each frame with the elapsed time for held keys to repeat; both timers stop at
     * zero.
     */
    public final void tick(int deltaMs) {
        if ((holdTimer -= deltaMs) < 0) holdTimer = 0;
        if ((repeatTimer -= deltaMs) < 0) repeatTimer = 0;
    }

    public final void handleKeys(int keyMask) {
        int newSelection = -1;
        // Fire is checked first, so a direction held together with fire does not move the
        // selection. Fire sets the selected control to state 2 and calls the listener with
        // selectedIndex, which is -1 when nothing is selected; repeatTimer then blocks another
        // fire for 300 ms of ticks.
        if ((keyMask & GameCanvas.FIRE_PRESSED) != 0) {
            if (repeatTimer <= 0) {
                if(selectedIndex >= 0) controls[selectedIndex].state = 2;
                if (listener != null) listener.onValue(selectedIndex);
                repeatTimer = repeatDelay;
            }
        } else {
            // Down and right step forward through the orders, up and left step backward, and each
            // step arms holdTimer for 200 ms.
            if (navMode == 0) {
                if ((keyMask & GameCanvas.DOWN_PRESSED) != 0) {
                    if (holdTimer <= 0) {
                        newSelection = findNextIndex(selectedIndex, true);
                        holdTimer = defaultDelay;
                    }
                } else if ((keyMask & GameCanvas.UP_PRESSED) != 0 && holdTimer <= 0) {
                    newSelection = findNextIndex(selectedIndex, false);
                    holdTimer = defaultDelay;
                }
            } else {
                if ((keyMask & GameCanvas.LEFT_PRESSED) != 0) {
                    if (holdTimer <= 0) {
                        newSelection = findNextIndex(selectedIndex, false);
                        holdTimer = defaultDelay;
                    }
                } else if ((keyMask & GameCanvas.RIGHT_PRESSED) != 0 && holdTimer <= 0) {
                    newSelection = findNextIndex(selectedIndex, true);
                    holdTimer = defaultDelay;
                }
            }

            // The old control returns to state 0 and the new one takes state 1.
            if (newSelection >= 0) {
                if(selectedIndex >= 0) controls[selectedIndex].state = 0;
                controls[newSelection].state = 1;
                selectedIndex = newSelection;
            }
        }
    }

    public final void handleCommand(int commandKey) {
        // Only key code -6 is handled; it activates the selection like fire, but with no repeat
        // delay.
        if (commandKey == -6) {
            if(selectedIndex >= 0) controls[selectedIndex].state = 2;
            if (listener != null) listener.onValue(selectedIndex);
        }
    }

    /**
     * Returns the first control whose order is one above (forward) or one below (backward) the
     * current order. When there is no match, it returns -1 if nothing is selected, the highest
     * order when stepping back from order 0, and otherwise the lowest order, so navigation wraps.
     * Example: with orders 0, 1 and 2, stepping forward from 2 gives the index holding 0. minVal
     * starts at 100, so orders of 100 or more never count as the lowest.
     */
    private int findNextIndex(int currentIndex, boolean forward) {
        int minVal = 100;
        int maxVal = 0;
        int minIndex = 0;
        int maxIndex = 0;
        int currentVal = currentIndex >= 0 && currentIndex < controls.length ? controls[currentIndex].value : -1;

        for(int i = 0; i < controls.length; ++i) {
            if (controls[i].value > maxVal) {
                maxVal = controls[i].value;
                maxIndex = i;
            }
            if (controls[i].value != -1 && controls[i].value < minVal) {
                minVal = controls[i].value;
                minIndex = i;
            }
            if (forward && controls[i].value == currentVal + 1 && currentVal >= 0) return i;
            if (!forward && currentVal != 0 && controls[i].value == currentVal - 1 && currentVal >= 0)
                return i;
        }

        if (selectedIndex < 0 && currentVal < 0) {
            return -1;
        } else if (selectedIndex >= 0 && currentVal >= 0) {
            if (!forward && currentVal == 0)
                return maxIndex;
            else
                return forward && currentVal == maxVal ? minIndex : minIndex;
        } else {
            return minIndex;
        }
    }

    /**
     * Adds an image control of kind 5 with order -1, which keeps it out of the navigation order
     * chain.
     */
    public final int addControl(int width, int height, int row, int column, int align, Sprite image) {
        return addControl(5, width, height, -1, 0, 1, 10, 18, image, (StringBuffer)null, 0, 0);
    }

    public final int addTextBox(int width, int height, int order, int row, int column, int align, int style, StringBuffer text, int flags) {
        int controlId = addControl(1, width, 160, -1, 2, 1, 10, 10, (Sprite)null, text, 0, 0);
        int wrappedLines = 1;
        // If counting lines fails, the error is logged and the count stays 1; any count of zero or
        // less is also raised to 1.
        try {
            wrappedLines = fontManager.countWrappedLines(width, 160, text, true);
        } catch (Exception e) {
            System.out.println("TextBox area is to small to render text!" + e.toString());
        }
        if (wrappedLines <= 0) wrappedLines = 1;
        controls[controlId].lineCount = wrappedLines;
        controls[controlId].layout(0, 0, fontManager);
        return controlId;
    }

    public final int addScrollBox(int width, int height, int order, int row, int column, int align, int style, StringBuffer text, int flags) {
        int controlId = addControl(6, width, height, -1, row, column, align, style, (Sprite)null, text, 0, 0);
        int wrappedLines = 1;
        try {
            // Word wrapping is on when style bit 2 is set.
            wrappedLines = fontManager.countWrappedLines(width, height, text, (style & 2) != 0);
        } catch (Exception e) {
            System.out.println("ScrollBox area is to small to render text!" + e.toString());
        }
        if (wrappedLines <= 0) wrappedLines = 1;
        controls[controlId].lineCount = wrappedLines;
        // The number of lines visible at once; integer division makes this 0 when height is less
        // than one line.
        controls[controlId].pageLines = height / fontManager.getLineHeight();
        controls[controlId].scrollOffset = 0;
        // Laid out again now that lineCount and pageLines are set.
        controls[controlId].layout(0, 0, fontManager);
        return controlId;
    }

    public final void paint(Graphics g) {
        // When HighScoreNameScreen.nameBlank is true, the last control is neither checked nor
        // painted.
        if (HighScoreNameScreen.nameBlank) {
            for(int i = 0; i < controls.length - 1; ++i) {
                if (controls[i] == null) {
                    throw new RuntimeException("More controls declared than added! Added: " + i + ", declared: " + controls.length);
                }
                controls[i].paint(g, fontManager);
            }
        } else {
            for(int i = 0; i < controls.length; ++i) {
                if (controls[i] == null) {
                    throw new RuntimeException("More controls declared than added! Added: " + i + ", declared: " + controls.length);
                }
                controls[i].paint(g, fontManager);
            }
        }
    }
}
