/*
 * Fixed-point scale used throughout: values carry 8 fractional bits, so one is 256 and half is
 * 128; the named constants are common numbers pre-scaled to that format.
 */
package unnamed;

public final class Units {
	public static int shift = 8;
	public static int tileSize = 256;
	public static int zero = 0 << shift;
	public static int one = 1 << shift;
	public static int two = 2 << shift;
	public static int ten = 10 << shift;
	public static int hundred = 100 << shift;
	public static int thousand = 1000 << shift;
	/**
	 * Written for 10 fractional bits and shifted down: 3216 >> 2 = 804, about 3.14 × 256.
	 */
	public static int pi = 3216 >> (10 - shift);
	public static int degreesPerRadian = 58670 >> (10 - shift);
	public static int half = (one << shift) / (2 << shift);
	public static int threeQuarters = (75 << shift << shift) / hundred;
	public static int damping = 10 << shift;
}
