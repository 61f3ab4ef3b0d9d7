/*
 * Shared 8.8 fixed-point physics constants: gravity.y is 2511, about 9.81 × 256, the step is about
 * 0.1, and speed and acceleration have caps.
 */
package unnamed;

public final class Tuning {
	public static final Vec2 gravity = new Vec2(Units.zero, (9 << Units.shift) + (81 << Units.shift << Units.shift) / Units.hundred);
	public static int smallStep = (Units.one << Units.shift) / (10 << Units.shift);
	private static int baseSpeed = 80;
	public static int speedLimit = baseSpeed << Units.shift;
	public static int accelLimit = speedLimit * ((smallStep * smallStep) >> Units.shift) >> Units.shift;
}
