package unnamed;

/**
 * Fixed-point (8.8) geometry: whole-degree angles, counter-clockwise with y up on y-down coordinates.
 */
public final class Geom {
	/** Vec2.roughMagnitude = beta * max + alpha * min (8.8). */
	public static final int alpha = 102;
	public static final int beta = 246;

	/** sin of 0..90 degrees, 1.0 = 65536. */
	private static final int[] SIN = {
		0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252,
		11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336,
		22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772,
		32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
		42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461,
		50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175,
		56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
		61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
		64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526,
		65536
	};

	// sin of any whole angle, 1.0 = 65536.
	private static int sin16(int deg) {
		// Java's remainder keeps the sign: -30 stays -30 here, then becomes 330.
		deg %= 360;
		if (deg < 0) {
			deg += 360;
		}
		if (deg <= 90) {
			return SIN[deg];
		} else if (deg <= 180) {
			return SIN[180 - deg];
		} else if (deg <= 270) {
			return -SIN[deg - 180];
		}
		return -SIN[360 - deg];
	}

	/** sin of deg degrees, 8.8. */
	public static final int sin(int deg) {
		// Adding 128 rounds to nearest: sin 30 = 32768 gives 128, which is 0.5.
		return (sin16(deg) + 128) >> 8;
	}

	// Integer square root of n; 0 when n <= 0 (an overflowed square).
	private static int isqrt(long n) {
		long r = 0, bit = 1L << 62;

		// For n <= 0 bit stops at 1, and the result is 0.
		while (bit > n && bit > 1) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= r + bit) {
				n -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return (int) r;
	}

	/** Square root of an 8.8 number, 8.8. */
	public static final int sqrt(int v) {
		// Shifting first keeps the 8.8 scale: 4.0 (1024) becomes 262144, whose root 512 is 2.0.
		return isqrt((long) v << Units.shift);
	}

	/** Degrees [0,360) of the vector (dx, dy), counter-clockwise with y up: atan2(-dy, dx). */
	public static final int angleOf(int dy, int dx) {
		long y = Math.abs((long) dy), x = Math.abs((long) dx);
		int lo = 0, hi = 90, mid;

		// largest a in 0..90 with y cos a > x sin a, then the nearer of a, a + 1
		while (lo < hi) {
			mid = (lo + hi + 1) >> 1;
			if (y * SIN[90 - mid] > x * SIN[mid]) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		// Takes a + 1 when its residual is the smaller; dx 1, dy -1 ends at 45.
		if (lo < 90 && x * SIN[lo + 1] - y * SIN[89 - lo] < y * SIN[90 - lo] - x * SIN[lo]) {
			lo++;
		}
		if (dx < 0) {
			lo = 180 - lo;
		}
		if (dy > 0) {
			lo = 360 - lo;
		}
		return lo % 360;
	}

	/** Half-angle in degrees of an arc: chord half-width -x, centre y behind the chord (y < 0: over half a circle). */
	public static final int arcStart(int x, int y) {
		// x goes in as dy and y as dx, so this is atan2(-x, y).
		return angleOf(x, y);
	}

	/** Distance from a to b, 8.8. */
	public static final int distance(Vec2 a, Vec2 b) {
		// Squares are summed in long; an overflowed sum goes negative, and isqrt returns 0 for it.
		long dx = b.x - a.x, dy = b.y - a.y;

		return isqrt(dx * dx + dy * dy);
	}

	public static final int distanceTo(Vec2 a, Vec2 b) {
		return distance(a, b);
	}

	public static final int distanceBetween(Vec2 a, Vec2 b) {
		return distance(a, b);
	}

	public static final int approxDistance(Vec2 a, Vec2 b) {
		return distance(a, b);
	}

	/** Rotates v by deg degrees about (0,0) into out. */
	public static final void rotate(Vec2 v, int deg, Vec2 out) {
		long s = sin16(deg), c = sin16(deg + 90);
		// Copied first so that out may be v itself.
		int x = v.x, y = v.y;

		// (256, 0) at 90 degrees gives (0, -256), which is up on screen.
		out.x = (int) ((x * c + y * s + 32768) >> 16);
		out.y = (int) ((y * c - x * s + 32768) >> 16);
	}

	/** Rotates p by deg degrees about origin into out. */
	public static final void rotate(Vec2 p, Vec2 origin, int deg, Vec2 out) {
		int ox = origin.x, oy = origin.y;

		out.set(p.x - ox, p.y - oy);
		rotate(out, deg, out);
		out.translate(ox, oy);
	}

	public static final void rotatePoint(Vec2 p, Vec2 origin, int deg, Vec2 out) {
		rotate(p, origin, deg, out);
	}

	// Moves a and b along their line to dist apart (only if closer when push); a takes wA of the change.
	private static void fit(Vec2 a, Vec2 b, int dist, int wA, boolean push) {
		long dx = b.x - a.x, dy = b.y - a.y, len = distance(a, b), d = len - dist;

		// A zero length has no direction and would divide by zero.
		if (len == 0 || (push && d >= 0)) {
			return;
		}
		// With b 10.0 right of a, dist 6.0 and wA 0.5, d is 4.0 and each end moves 2.0.
		a.translate((int) (dx * d * wA / (len << Units.shift)), (int) (dy * d * wA / (len << Units.shift)));
		wA = Units.one - wA;
		b.translate((int) (-dx * d * wA / (len << Units.shift)), (int) (-dy * d * wA / (len << Units.shift)));
	}

	/** Makes |a - b| = dist; a moves by share wA (8.8) of the correction, b by the rest. */
	public static final void constrain(Vec2 a, Vec2 b, int dist, int wA) {
		fit(a, b, dist, wA, false);
	}

	public static final void placeRelative(Vec2 anchor, Vec2 p, int dist, int wA) {
		fit(anchor, p, dist, wA, false);
	}

	public static final void moveToward(Vec2 p, Vec2 q, int dist, int wA) {
		fit(p, q, dist, wA, false);
	}

	/** Pushes p and centre apart to minDist if closer; centre moves by share wA. */
	public static final void pushAway(Vec2 centre, Vec2 p, int minDist, int wA) {
		fit(centre, p, minDist, wA, true);
	}

	public static final void separate(Vec2 a, Vec2 b, int minDist, int wA) {
		fit(a, b, minDist, wA, true);
	}
}
