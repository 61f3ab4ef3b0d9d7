package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Frames of equal size cut from one image, drawn top-left anchored with a MIDP Sprite.TRANS_* transform. */
public final class Sprite {
	public int frameCount;
	public int frameWidth;
	public int frameHeight;
	/** Same as frameWidth / frameHeight: the size of one frame. */
	public int width;
	public int height;
	private Image image;
	private int columns;

	/** frames in one horizontal row. */
	public Sprite(Image image, int frames) {
		this(image, image.getWidth() / frames, image.getHeight());
		frameCount = frames;
	}

	/** frameWidth x frameHeight frames, left to right then top to bottom. */
	public Sprite(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = width = frameWidth;
		this.frameHeight = height = frameHeight;
		columns = image.getWidth() / frameWidth;
		frameCount = columns * (image.getHeight() / frameHeight);
	}

	public final void draw(Graphics g, int x, int y, int frame) {
		draw(g, x, y, frame, 0);
	}

	/** With ROT90/ROT270 the drawn box is frameHeight x frameWidth. */
	public final void draw(Graphics g, int x, int y, int frame, int transform) {
		g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight,
				frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawFrame(Graphics g, int x, int y, int frame, int transform) {
		draw(g, x, y, frame, transform);
	}
}
