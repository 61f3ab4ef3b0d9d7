/*
 * Simulates one ball in fixed-point units: update folds gravity, the applied acceleration and a
 * one-step target term into the velocity and moves the position, draw renders the ball as a
 * circle, and save and load stream its state. Coordinates and size are stored shifted left by
 * Units.shift, and draw shifts them back to pixels. The three temporary vectors are reused on
 * every update.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 2D ball entity with physics properties.
 * Uses Vec2 for vector operations.
 */
public class Ball {
    public final Vec2 position; // position in 2D space
    public final Vec2 velocity; // velocity vector
    public final Vec2 acceleration; // acceleration vector
    public int size = DEFAULT_SIZE;
    public int mass = Units.one;
    public boolean active = true;
    public int damping = Units.one;
    /**
     * Five pixels in the shifted units that draw converts back with >> Units.shift.
     */
    private static final int DEFAULT_SIZE = 5 << Units.shift;
    private final Vec2 tempA = new Vec2();
    private final Vec2 tempB = new Vec2();
    private final Vec2 tempC = new Vec2();
    /**
     * Divided by mass and scaled by Tuning.smallStep, it is added to the velocity during the next
     * update only, because update then zeroes it.
     */
    private Vec2 target = new Vec2();

    public Ball() {
        this.position = new Vec2();
        this.velocity = new Vec2();
        this.acceleration = new Vec2();
    }

    public Ball(int x, int y, int size, int mass) {
        this();
        this.position.x = x;
        this.position.y = y;
        this.size = size;
        this.mass = mass;
    }

    public Ball(int x, int y, int mass) {
        this(x, y, DEFAULT_SIZE, mass);
    }

    /**
     * Advances position and velocity by one step.
     * @param step factor applied to the accumulated force before it is added to the velocity
     */
    public void update(int step) {
        // Inactive balls get no gravity, but they still move and still take the acceleration and
        // target terms.
        if (this.active) {
            Tuning.gravity.copyTo(this.tempA);
            this.tempA.scale(this.mass);
        } else {
            this.tempA.set(Units.zero, Units.zero);
        }

        this.tempA.add(this.acceleration);
        this.tempA.copyTo(this.tempB);
        this.tempB.divide(this.mass);
        this.target.copyTo(this.tempC);
        this.tempC.divide(this.mass);
        // Position advances with the velocity from before this step, so the forces computed here
        // first move the ball on the next update.
        this.position.add(this.velocity);
        this.tempB.scale(step);
        this.velocity.add(this.tempB);
        this.tempC.scale(Tuning.smallStep);
        this.velocity.add(this.tempC);
        this.velocity.scale(this.damping);
        this.target.set(Units.zero, Units.zero);
    }

    /**
     * Draws the ball as a circle on the canvas.
     */
    public void draw(Graphics g2d) {
        int w = this.size >> Units.shift;
        int h = this.size >> Units.shift;
        // Subtracting half the size turns the centre into the top-left corner that drawArc
        // expects; the shift is arithmetic, so negative coordinates round down.
        int x = this.position.x - (this.size >> 1);
        x >>= Units.shift;
        int y = this.position.y - (this.size >> 1);
        y >>= Units.shift;
        g2d.drawArc(x, y, w, h, 0, 360);
    }

    /**
     * Saves ball state to DataOutputStream.
     */
    public void save(DataOutputStream out) throws IOException {
        // The field order here must match load exactly, since the stream carries no tags.
        Physics.writeVec(out, this.position);
        Physics.writeVec(out, this.velocity);
        Physics.writeVec(out, this.acceleration);
        Physics.writeVec(out, this.target);
        out.writeInt(this.size);
        out.writeInt(this.mass);
        out.writeInt(this.damping);
        out.writeBoolean(this.active);
    }

    /**
     * Loads ball state from DataInputStream.
     */
    public void load(DataInputStream in) throws IOException {
        Physics.readVec(in, this.position);
        Physics.readVec(in, this.velocity);
        Physics.readVec(in, this.acceleration);
        Physics.readVec(in, this.target);
        this.size = in.readInt();
        this.mass = in.readInt();
        this.damping = in.readInt();
        this.active = in.readBoolean();
    }
}
