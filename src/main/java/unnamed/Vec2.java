/*
 * A mutable two-component vector of fixed-point ints scaled by Units.shift. Instance methods
 * change the vector in place, and the static ones write into a result argument so callers can
 * reuse objects. The three normalizations differ only in how they estimate the length.
 */
package unnamed;

public final class Vec2 {
	public int x, y;
	
	public Vec2() {
		x = Units.zero;
		y = Units.zero;
	}

	public Vec2(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	public Vec2(Vec2 src) {
		this(src.x, src.y);
	}

	public final void copyFrom(Vec2 src) {
		x = src.x;
		y = src.y;
	}
	
	public final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void copyTo(Vec2 dest) {
		dest.x = x;
		dest.y = y;
	}

	// Approximates the length of the vector.
	public final int approxMagnitude() {
		int a, b, s;
		
		a = Math.abs(x);
		b = Math.abs(y);
		
		if (a < b) {
			s = a;
			a = b;
			b = s;
		}
		s = b + (b >> 1);
		// Estimates length as about 0.96 of the larger side plus 0.40 of the smaller: for 400 and
		// 300 it gives 400 - 12 - 3 + 112 + 7 = 504 against an exact 500.
		return a - (a >> 5) - (a >> 7) + (s >> 2) + (s >> 6);
	}
	
	public final int roughMagnitude() {
		int absA;
		int absB;
		
		absA = Math.abs(x);
		absB = Math.abs(y);
		
		if (absA < absB) {
			return ((Geom.alpha * absA) >> Units.shift) + ((Geom.beta * absB) >> Units.shift);
		} else {
			return ((Geom.beta * absA ) >> Units.shift) + ((Geom.alpha * absB) >> Units.shift);
		}
	}
		
	public final void normalize() {		
		int mag;

		// Squares are shifted back to fixed-point before Geom.sqrt; a zero length gives the zero
		// vector instead of dividing by zero.
		if ((mag = Geom.sqrt(((x * this.x) >> Units.shift) + ((y * y) >> Units.shift))) != 0) {							
			x = (x << Units.shift) / mag;
			y = (y << Units.shift) / mag;
		} else {
			x = 0;
			y = 0;
		}		
	}

	public final void normalizeApprox() {
		int mag;
		
		if ((mag = approxMagnitude()) != 0) {
			x = (x << Units.shift) / mag;
			y = (y << Units.shift) / mag;
		} else {
			x = 0;
			y = 0;
		}
	}

	public final void normalizeRough() {
		int mag;
		
		if ((mag = roughMagnitude()) != 0) {
			x = (x << Units.shift) / mag;
			y = (y << Units.shift) / mag;
		} else {
			x = 0;
			y = 0;
		}		
	}

	public final void add(Vec2 v) {
		x += v.x;
		y += v.y;
	}
	
	public final void subtract(Vec2 v) {
		x -= v.x;
		y -= v.y;
	}
	
	public final void scale(int k) {
		// k is a fixed-point factor, so each product is shifted back down.
		x = (x * k) >> Units.shift;
		y = (y * k) >> Units.shift;
	}
	
	public final void divide(int k) {
		x = (x << Units.shift) / k;
		y = (y << Units.shift) / k;
	}
	
	public final void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}
	
	public static final void sum(Vec2 v1, Vec2 v2, Vec2 result) {
		result.x = v1.x + v2.x;
		result.y = v1.y + v2.y;		
	}
	
	public static final void difference(Vec2 v1, Vec2 v2, Vec2 result) {
		result.x = v1.x - v2.x;
		result.y = v1.y - v2.y;		
	}
	
	public static final int dot(Vec2 v1, Vec2 v2) {
		// Each product is shifted separately before the sum.
		return ((v1.x * v2.x) >> Units.shift) + ((v1.y * v2.y) >> Units.shift);
	}
}
