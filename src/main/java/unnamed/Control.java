package unnamed;

import javax.microedition.lcdui.Graphics;

/** One item of a ControlGroup: a label or button (kinds 2, 4), text box (1), image (5) or scroll box (6), drawn upright in screen coordinates. */
public final class Control {
	public int kind;
	/** navigation order, -1 = not focusable */
	public int value;
	/** style; bit 2 centres the lines of a box */
	public int option;
	public Sprite image;
	public StringBuffer text;
	public boolean visible;
	/** 0 normal, 1 selected, 2 pressed or disabled */
	public int state;
	public int extra;
	public int x;
	public int y;
	public int width;
	public int height;
	/** MIDP Graphics anchor of (x, y) */
	public int flags;
	public Sprite normalFont;
	public Sprite highlightedFont;
	public Sprite highlightedFont2;
	public int lineCount;
	public int pageLines;
	public int scrollOffset;
	/** top-left of the text or image */
	private int left;
	private int top;

	/** Places the text (or image) by the anchor, moved by (dx, dy); boxes use lineCount. */
	public final void layout(int dx, int dy, TextRenderer renderer) {
		int w, h;
		if (text == null) {
			w = image.width;
			h = image.height;
		} else if (kind == 1 || kind == 6) {
			w = width;
			h = renderer.getLinesHeight(lineCount);
			if (h > height) {
				h = height;
			}
		} else {
			w = renderer.getCharsWidth(text.length());
			h = renderer.getLinesHeight(1);
		}
		left = x + dx;
		top = y + dy;
		if ((flags & Graphics.HCENTER) != 0) {
			left -= w >> 1;
		} else if ((flags & Graphics.RIGHT) != 0) {
			left -= w;
		}
		if ((flags & Graphics.VCENTER) != 0) {
			top -= h >> 1;
		} else if ((flags & Graphics.BOTTOM) != 0) {
			top -= h;
		}
	}

	/** Draws the control in the font of its state; an image shows frame state (at most its last frame). */
	public final void paint(Graphics g, TextRenderer renderer) {
		if (!visible) {
			return;
		}
		if (text == null) {
			image.draw(g, left, top, state < image.frameCount ? state : image.frameCount - 1);
			return;
		}
		renderer.setFont(state == 1 ? highlightedFont : state == 2 ? highlightedFont2 : normalFont);
		if (kind == 1 || kind == 6) {
			int last = lineCount - pageLines;
			if (scrollOffset > last) {
				scrollOffset = last;
			}
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			renderer.drawWrappedText(g, left, top, width, height, scrollOffset, text, (option & 2) != 0);
		} else {
			renderer.drawText(g, left, top, text);
		}
	}
}
