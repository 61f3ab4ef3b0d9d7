package unnamed;

import app.BreakQuestMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** The paddle's weapon: lasers and rockets (power-ups 12-16) on FIRE, mortars (17, 18) put on the balls it touches. */
public final class Grabber {
	private static final short damage = 20;
	private static final int shotSpeed = 3 << Units.shift;
	private static final int shotLife = 2 << Units.shift;

	public byte lastAction = -1;
	public byte held = -1;
	public byte heldIndex = -1;
	public boolean enabled;
	public boolean holding;
	private Sprite icon;

	public Grabber(Board board) {
		icon = (Sprite) ResourceManager.getInstance().getResource("POWERUPS", BreakQuestMIDlet.commonResourcesPoolId);
	}

	public final void setAction(byte action) {
		lastAction = held = heldIndex = action;
		enabled = action >= 12 && action <= 16;
		holding = true;
	}

	// mortars need the arc and the feelers of an active paddle
	public static boolean isBlocked(byte action) {
		return action == 17 || action == 18;
	}

	public static boolean canGrab(byte action) {
		return isBlocked(action);
	}

	// ball == null: one shot up from the paddle per FIRE press; else a mortar carried by the ball
	public final void grab(Board board, Ship ship, Ball2 ball) {
		if (ball != null) {
			board.fireLaser(held, ball.position.x, ball.position.y, Units.zero, Units.zero, Units.one, damage, damage, Integer.MIN_VALUE, ball);
			ball.released = true;
		} else if (holding) {
			holding = false;
			board.fireLaser(held, ship.tipPoint.x, ship.position.y + Ship.halfSize - ship.hitHeight, Units.zero, -Units.one, shotSpeed, damage, damage, shotLife, null);
		}
	}

	public final void draw(Graphics g) {
		// Ship.reset and the hold power-up drop the weapon through lastAction
		if (lastAction != -1) {
			Physics.drawSpriteFlipped(g, icon, 52 << Units.shift, 2 << Units.shift, heldIndex);
		}
	}

	public final void save(DataOutputStream out) throws IOException {
		out.writeBoolean(holding);
	}

	public final void load(DataInputStream in) throws IOException {
		holding = in.readBoolean();
	}
}
