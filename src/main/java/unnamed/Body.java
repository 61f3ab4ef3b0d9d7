package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A set of equations of motion that make up a dynamic 2D physics model
 * using direct numerical integration.
 */
public final class Body {

	/**
	 * Default drag constant used as a fallback.
	 */
	private final static int DEFAULT_DRAG = 5 << Units.shift;

	/**
	 * Current position of this object in 2D space.
	 */
	public final Vec2 position;
	
	/**
	 * Position of this object in the previous step.
	 */
	public final Vec2 previousPosition;
	
	/**
	 * Drag constant.
	 */
	public int drag = DEFAULT_DRAG;
	
	/**
	 * Speed limit; scales the base force and divides the applied forces.
	 */
	public int maxSpeed = Units.one;

    /**
	 * Denotes whether this body is "active".
	 */
	public boolean enabled = true;
	
	/**
	 * Accumulated force to item this frame.
	 */
	public final Vec2 force;
	
	/**
	 * Angular force to item this frame.
	 */
	public final Vec2 torque;
	
	/**
	 * Direct acceleration constant.
	 */
	public final Vec2 acceleration;

    /**
	 * Scale applied to the movement carried over from the previous step.
	 */
	public int angle = Units.one;

	/**
	 * Duration of the previous step.
	 */
	private int stepScale = Integer.MAX_VALUE;

	/**
	 * Reusable vector.
	 */
	private final Vec2 scratch1;
	
	/**
	 * Reusable vector.
	 */
	private final Vec2 scratch2;
	
	/**
	 * Reusable vector.
	 */
	private final Vec2 scratch3;

	public Body() {
		this.position = new Vec2();
		this.previousPosition = new Vec2();
		this.force = new Vec2();
		this.torque = new Vec2();
		this.scratch1 = new Vec2();
		this.scratch2 = new Vec2();
		this.scratch3 = new Vec2();
		this.acceleration = new Vec2();
	}

	/**
	 * The previous position is set equal to the start position, so the first step carries over no
	 * movement.
	 */
	private Body(int startX, int startY, int d, int limit) {
		this();
		this.position.x = startX;
		this.position.y = startY;
		this.drag = d;
		this.maxSpeed = limit;
		position.copyTo(this.previousPosition);
	}

	/**
	 * Create a body with the default drag.
	 *
	 * @param startX starting x position.
	 * @param startY starting y position.
	 * @param limit maximum speed limit.
	 */
	public Body(int startX, int startY, int limit) {
		this(startX, startY, DEFAULT_DRAG, limit);
	}

	/**
	 * Advance the body by one step, applying the accumulated forces.
	 *
	 * @param dt delta of time since last computation tick.
	 */
	public final void step(int dt) {
		// A disabled body gets no gravity, but its force, acceleration and torque are still
		// applied.
		if(this.enabled) {
			Tuning.gravity.copyTo(scratch1);
			scratch1.scale(maxSpeed);
		} else {
			scratch1.set(Units.zero, Units.zero);
		}
		
		scratch1.add(force);
		scratch1.add(acceleration);
		scratch1.copyTo(scratch2);
		scratch2.divide(maxSpeed);

		torque.copyTo(scratch3);
		scratch3.divide(maxSpeed);

		// The position from before this step is saved first, because position is changed below and
		// this copy becomes previousPosition at the end.
		position.copyTo(Scratch.oldPosition);
		position.copyTo(Scratch.carryOver);
		Scratch.carryOver.subtract(previousPosition);
		Scratch.carryOver.scale(angle);
		// The carried-over movement is scaled by dt over the previous step's duration, in fixed
		// point. With the same dt twice the factor is one unit (dt << shift / dt). With half the
		// previous dt it is half a unit. stepScale starts at Integer.MAX_VALUE, so on a first step
		// the factor is almost always 0. dt << Units.shift must fit in an int.
		Scratch.carryOver.scale((dt << Units.shift) / stepScale);
		
		position.add(Scratch.carryOver);
		// The shift after each multiply keeps the result in fixed point, so displacement grows
		// with dt squared.
		scratch2.scale((Tuning.speedLimit * dt >> Units.shift) * dt >> Units.shift);
		position.add(scratch2);
		scratch3.scale(Tuning.accelLimit);
		position.add(scratch3);
		// Only torque is cleared each step. Force and acceleration stay until the caller changes
		// them.
		torque.set(Units.zero, Units.zero);

		Scratch.oldPosition.copyTo(previousPosition);
		// A zero dt is never stored, so the division by stepScale above never divides by zero.
		if (dt != 0) stepScale = dt;
	}

    /**
     * Field order here must match read().
     */
    public final void write(DataOutputStream o) throws IOException {
        Physics.writeVec(o, this.position);
        Physics.writeVec(o, this.previousPosition);
        Physics.writeVec(o, this.force);
        Physics.writeVec(o, this.torque);
        Physics.writeVec(o, this.acceleration);

        o.writeInt(drag);
        o.writeInt(maxSpeed);
        o.writeInt(angle);
        o.writeBoolean(enabled);
        o.writeInt(stepScale);
    }

    /**
     * Fields are read in exactly the order write() writes them.
     */
    public final void read(DataInputStream i) throws IOException {
        Physics.readVec(i, this.position);
        Physics.readVec(i, this.previousPosition);
        Physics.readVec(i, this.force);
        Physics.readVec(i, this.torque);
        Physics.readVec(i, this.acceleration);

        drag = i.readInt();
        maxSpeed = i.readInt();
        angle = i.readInt();
        enabled = i.readBoolean();
        stepScale = i.readInt();
    }
}
