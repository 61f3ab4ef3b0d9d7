/*
 * Pins down the fixed-point conventions of Geom: angles in degrees turning from +x towards -y,
 * angles normalised by full turns, rotation that may write into its own input, angleOf as the
 * inverse of rotate, fixed-point square roots and distances, and how constrain, separate and
 * pushAway split a correction between two points.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The geometry rules the engine rests on. */
public class GeomTest {
	private static final int ONE = Units.one;

	/**
	 * Converts whole pixels into fixed-point units.
	 */
	private static Vec2 px(int x, int y) {
		return new Vec2(x << Units.shift, y << Units.shift);
	}

	/**
	 * Allows for the rounding of repeated fixed-point steps.
	 */
	private static void assertNear(String what, int expected, int actual, int tolerance) {
		assertTrue(what + ": expected " + expected + " got " + actual, Math.abs(expected - actual) <= tolerance);
	}

	@Test
	public void rotationIsCounterClockwiseWithYUp() {
		Vec2 out = new Vec2();

		Geom.rotate(new Vec2(ONE, 0), 90, out);
		assertEquals(0, out.x);
		assertEquals(-ONE, out.y);
		// -270 and 450 land where 90 does, so angles are reduced by whole turns.
		Geom.rotate(new Vec2(ONE, 0), -270, out);
		assertEquals(-ONE, out.y);
		Geom.rotate(new Vec2(ONE, 0), 450, out);
		assertEquals(-ONE, out.y);

		// (60,50) about (50,50) by 90 and by 180
		Geom.rotate(px(60, 50), px(50, 50), 90, out);
		assertEquals(px(50, 40).x, out.x);
		assertEquals(px(50, 40).y, out.y);
		Geom.rotatePoint(px(60, 50), px(50, 50), 180, out);
		assertEquals(px(40, 50).x, out.x);
		assertEquals(px(40, 50).y, out.y);

		// out may be the input: three turns of 120 come back
		Vec2 p = px(80, 30);
		for (int i = 0; i < 3; i++) {
			// The output is the input point; three turns of 120 degrees come back within 2 units
			// of rounding.
			Geom.rotate(p, px(50, 50), 120, p);
		}
		assertNear("x", px(80, 30).x, p.x, 2);
		assertNear("y", px(80, 30).y, p.y, 2);
		assertEquals(ONE, Geom.sin(90));
		assertEquals(ONE >> 1, Geom.sin(30));
		assertEquals(-ONE, Geom.sin(270));
	}

	@Test
	public void angleOfIsAtan2OfMinusDy() {
		assertEquals(0, Geom.angleOf(0, ONE));
		assertEquals(90, Geom.angleOf(-ONE, 0));
		assertEquals(180, Geom.angleOf(0, -ONE));
		assertEquals(270, Geom.angleOf(ONE, 0));
		assertEquals(45, Geom.angleOf(-ONE, ONE));
		assertEquals(135, Geom.angleOf(-ONE, -ONE));
		assertEquals(225, Geom.angleOf(ONE, -ONE));
		assertEquals(315, Geom.angleOf(ONE, ONE));
		// 100 to 173 is close to tan 30 degrees, so the exact result is 30.
		assertEquals(30, Geom.angleOf(-100 << Units.shift, 173 << Units.shift));

		// angleOf undoes rotate
		Vec2 v = new Vec2();
		for (int deg = 0; deg < 360; deg += 7) {
			Geom.rotate(px(90, 0), deg, v);
			// angleOf takes y before x; at every 7-degree step it returns the angle the vector was
			// rotated by.
			assertEquals(deg, Geom.angleOf(v.y, v.x));
		}
		// Ship's paddle arc: width 35, sagitta 10, radius 20
		assertEquals(60, Geom.arcStart(-(35 << Units.shift) / 2, 10 << Units.shift));
	}

	@Test
	public void sqrtAndDistanceAreExactAcrossTheBoard() {
		assertEquals(0, Geom.sqrt(0));
		assertEquals(2 * ONE, Geom.sqrt(4 * ONE));
		// Roots are fixed-point: the root of 4 units is 2 units, so the root of 2 units is about
		// 1.414 units, which the test pins as 362.
		assertEquals(362, Geom.sqrt(2 * ONE));
		assertEquals(200 * ONE, Geom.sqrt(40000 * ONE));

		// The diagonal of a 208 by 208 board is the largest span, and its distance agrees with
		// both the fixed-point and the floating-point root.
		assertEquals(Geom.sqrt(2 * 208 * 208 * ONE), Geom.distance(px(0, 0), px(208, 208)));
		assertNear("diagonal", (int) (208 * Math.sqrt(2) * ONE), Geom.distance(px(0, 0), px(208, 208)), 1);
		assertEquals(300 * ONE, Geom.distance(px(-100, 0), px(200, 0)));
	}

	@Test
	public void constrainSharesTheCorrection() {
		Vec2 a = px(0, 0), b = px(20, 0);
		// A weight of 0 moves only b: 20 apart with target 10 brings b to 10. Half splits the
		// move, a to 5 and b to 15; a full unit moves only a, from 0 to -6 when b stays at 4.
		Geom.constrain(a, b, 10 * ONE, 0);
		assertEquals(0, a.x);
		assertEquals(10 * ONE, b.x);

		a = px(0, 0);
		b = px(20, 0);
		Geom.constrain(a, b, 10 * ONE, Units.half);
		assertEquals(5 * ONE, a.x);
		assertEquals(15 * ONE, b.x);

		a = px(0, 0);
		b = px(0, 4);
		Geom.constrain(a, b, 10 * ONE, ONE);
		assertEquals(-6 * ONE, a.y);
		assertEquals(4 * ONE, b.y);

		// minimum distance only: far apart is left alone, too close is pushed out
		a = px(0, 0);
		b = px(30, 40);
		// The points are 50 apart, past the minimum of 10, so separate leaves them; pushAway to
		// 100 with weight 0 moves b along the (3,4) direction to (60,80).
		Geom.separate(a, b, 10 * ONE, Units.half);
		assertEquals(30 * ONE, b.x);
		Geom.pushAway(a, b, 100 * ONE, 0);
		assertEquals(0, a.x);
		assertEquals(60 * ONE, b.x);
		assertEquals(80 * ONE, b.y);
	}
}
