package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A frame strip that is drawn centred and turned by any angle (frames turned in 10 degree steps, cached). */
public final class Drawable {
	private static final int STEP = 10;

	public int frameCount;
	private int frameWidth;
	private int frameHeight;
	private int imageWidth;
	private int[] pixels;
	/** side of the square that holds a frame at any angle */
	private int size;
	private Image[][] turned;

	/** frames in one horizontal row, as Sprite(image, frames). */
	public Drawable(Image image, int frames) {
		frameCount = frames;
		imageWidth = image.getWidth();
		frameWidth = imageWidth / frames;
		frameHeight = image.getHeight();
		pixels = new int[imageWidth * frameHeight];
		image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, frameHeight);
		size = frameWidth > frameHeight ? frameWidth : frameHeight;
		while (size * size < frameWidth * frameWidth + frameHeight * frameHeight) {
			size++;
		}
		turned = new Image[frames][360 / STEP];
	}

	public Drawable(String fileName, int frames) throws IOException {
		this(Image.createImage(fileName), frames);
	}

	/** Frame k of the result is frame k / n turned by (k % n) * step degrees, n = 360 / step; frames keep their size. */
	public final Sprite getRotatedSprite(short step) {
		int n = 360 / step;
		int count = frameCount * n;
		int[] out = new int[count * frameWidth * frameHeight];
		for (int k = 0; k < count; k++) {
			turn(k / n, k % n * step, out, k * frameWidth, count * frameWidth, frameWidth, frameHeight);
		}
		return new Sprite(Image.createRGBImage(out, count * frameWidth, frameHeight, true), count);
	}

	/**
	 * Draws frame centred at (x, y), turned counter-clockwise by angle degrees (as Geom.rotate);
	 * flag 1 (mirrored view) adds 180 degrees.
	 */
	public final void draw(Graphics g, int x, int y, short angle, byte flag, int frame, boolean b) {
		int a = (angle + (flag == 1 ? 180 : 0)) % 360;
		if (a < 0) {
			a += 360;
		}
		a = (a + (STEP >> 1)) / STEP % (360 / STEP);
		Image img = turned[frame][a];
		if (img == null) {
			int[] out = new int[size * size];
			turn(frame, a * STEP, out, 0, size, size, size);
			img = turned[frame][a] = Image.createRGBImage(out, size, size, true);
		}
		g.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	// Writes frame turned by deg about its centre into a w x h box of out (nearest pixel; outside stays transparent).
	private void turn(int frame, int deg, int[] out, int offset, int scan, int w, int h) {
		int s = Geom.sin(deg), c = Geom.sin(deg + 90);
		for (int j = 0; j < h; j++) {
			int py = (j << Units.shift) + 128 - (h << 7);
			for (int i = 0; i < w; i++) {
				int px = (i << Units.shift) + 128 - (w << 7);
				int sx = (px * c - py * s >> Units.shift) + (frameWidth << 7) >> Units.shift;
				int sy = (px * s + py * c >> Units.shift) + (frameHeight << 7) >> Units.shift;
				if (sx >= 0 && sx < frameWidth && sy >= 0 && sy < frameHeight) {
					out[offset + j * scan + i] = pixels[sy * imageWidth + frame * frameWidth + sx];
				}
			}
		}
	}
}
