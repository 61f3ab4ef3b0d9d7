package unnamed;

import javax.microedition.lcdui.Graphics;

/** Something the board draws every frame. */
public interface Actor {
	/**
	 * Paints only; it is given no elapsed time.
	 */
	void draw(Graphics g);
}
