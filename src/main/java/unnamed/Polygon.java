package unnamed;

/**
 * A finite, non-intersecting polygon.
 */
public final class Polygon {

	/**
	 * List of points around the polygon.
	 */
	public final Vec2[] points;

	/**
	 * Length of the edge from each point to the next one.
	 */
	public final int[] edgeLengths;

	/**
	 * Unit vector from point pA to pB.
	 */
	public final Vec2[] edges;

	/**
	 * Normal vector from edge between points pA and pB.
	 */
	public final Vec2[] normals;

	/**
	 * Diagonal of the bounding box.
	 */
    public int diagonal = 0;

	/**
	 * Create a polygon with the given point list and normals.
	 *
	 * @param points of polygon edges.
	 * @param normals of polygon edges.
	 */
	public Polygon(Vec2[] points, Vec2[] normals) {
		// The points array is kept as given, not copied, so translate() moves the caller's
		// vectors.
		this.points = points;
		this.edgeLengths = new int[points.length];
		this.computeEdgeLengths();
		this.edges = new Vec2[points.length];
		for(int i = 0; i < points.length; i++)
			this.edges[i] = new Vec2();
		this.computeEdges();
		// The given normals are taken as they are, without checking their count or recomputing
		// them from the points.
		this.normals = normals;
		// computeBounds can use min and max here because field initializers run before the
		// constructor body. It reads points[0], so an empty point array throws.
		this.computeBounds();
	}

    /**
     * Create a polygon with the given vertex list. Automatically
     * computes edge normals.
     *
     * @param points of polygon edges.
     */
    public Polygon(Vec2[] points) {
        this.points = points;
        this.edgeLengths = new int[points.length];
        this.computeEdgeLengths();
        this.edges = new Vec2[points.length];
        for(int i = 0; i < points.length; i++)
            this.edges[i] = new Vec2();
        this.computeEdges();
        this.normals = new Vec2[points.length];
        for(int i = 0; i < points.length; i++)
            this.normals[i] = new Vec2();
        this.computeNormals();
        this.computeBounds();
    }
	
	/**
	 * Minimum corner of the bounding box.
	 */
	public final Vec2 min = new Vec2();

	/**
	 * Maximum corner of the bounding box.
	 */
	public final Vec2 max = new Vec2();
	/**
	 * Computes the unit values of edges from point to point of
	 * this polygon.
	 */
	public final void computeEdges() {
		for(int i = 0; i < points.length; i++) {
			// Edge i runs from point i to the next point, and the last point wraps around to the
			// first.
			edges[i].set(
            points[(i + 1) % points.length].x - points[i].x,
            points[(i + 1) % points.length].y - points[i].y);

			edges[i].normalize();
		}
	}
	
	/**
	 * Computes the length of each edge of this polygon.
	 */
	public final void computeEdgeLengths() {
		for(int i = 0; i < points.length; i++)
			edgeLengths[i] = Geom.distance(
            points[i],
            points[(i + 1) % points.length]);
	}

	/**
	 * Computes normals from point to point of this polygon
	 * where:
	 * pA is indexed point in points array
	 * pB is point after indexed point
	 */
	public final void computeNormals() {
		for(int i = 0; i < points.length; i++) {
			Vec2.difference(
            points[(i + 1) % points.length],
            points[i],
            normals[i]);

			// The edge direction (x, y) is turned to (y, -x). For example, edge (1, 0) gives
			// normal (0, -1). Which side is outward depends on the winding order of the points.
			normals[i].set(normals[i].y, -normals[i].x);

			normals[i].normalize();
		}
	}

	/**
	 * Compute normals from point to point of this polygon.
	 */
	public final void updateNormals() {
		for(int i = 0; i < points.length; i++) {
			Vec2.difference(
            points[(i + 1) % points.length],
            points[i],
            normals[i]);

			normals[i].set(normals[i].y, -normals[i].x);
			// Unlike computeNormals, this uses the approximate normalization and derives the edge
			// by turning the normal back with (-y, x), which recovers the edge direction.
			normals[i].normalizeApprox();
			edges[i].set(-normals[i].y, normals[i].x);
		}
	}

    /**
     * Compute the bounding box of this polygon, represented
     * by an integer minimum and maximum x, y point.
     */
    public final void computeBounds() {
        min.copyFrom(points[0]);
        max.copyFrom(points[0]);

        // The else is sound because min and max start at the same point, so no coordinate can be
        // both below min and above max.
        for(int i = 0; i < points.length; i++) {
            if(points[i].x < min.x)
                min.x = points[i].x;
            else
            if(points[i].x > max.x)
                max.x = points[i].x;


            if(points[i].y < min.y)
                min.y = points[i].y;
            else
            if(points[i].y > max.y)
                max.y = points[i].y;
        }

        // The box is padded by two units on every side, and the diagonal is measured on the padded
        // box.
        min.translate(-Units.two, -Units.two);
        max.translate(Units.two, Units.two);
        this.diagonal = Geom.distance(min, max);
    }

	/**
	 * Get an duplicate copy of this polygon data.
	 *
	 * @return duplicate polygon data.
	 */
	public final Polygon copy() {
		Vec2[] copies = new Vec2[points.length];

		for(int i = 0; i < copies.length; i++) {
			final Vec2 p = points[i];
            copies[i] = new Vec2(p);
		}

		// The copy recomputes its normals from the points and does not copy this polygon's
		// normals.
		return new Polygon(copies);
	}
	
	/**
	 * Check if the point lies within the polygon.
	 * 
	 * @param   point    point to check.
	 * @param   polygon  polygon to check.
	 * 
	 * @return  true if the point lies within the polygon, false otherwise.
	 */
	public static final boolean contains(Vec2 point, Polygon polygon) {
		// winding number of the polygon around the point; non-zero means inside
		int sum = 0;

		for (int i = 0; i < polygon.points.length; i++) {
			// This computes the winding number. An upward crossing with the point left of the edge
			// adds one, and a downward crossing with the point right of the edge subtracts one.
			// The cross products are shifted back into fixed point term by term.
			if (polygon.points[i].y <= point.y) {
				if (polygon.points[ (i + 1) % polygon.points.length ].y > point.y) {
					if (((polygon.points[ (i + 1) % polygon.points.length].x - polygon.points[i].x) * (point.y - polygon.points[i].y)
					 >> Units.shift)
					-   ((point.x - polygon.points[i].x) * (polygon.points[(i + 1) % polygon.points.length].y - polygon.points[i].y)
					 >> Units.shift) > 0)
						sum++;
				}
			} else {
				if (polygon.points[(i + 1) % polygon.points.length].y <= point.y) {
					if (((polygon.points[ (i + 1) % polygon.points.length].x - polygon.points[i].x) * (point.y - polygon.points[i].y)
					 >> Units.shift)
					-   ((point.x - polygon.points[i].x) * (polygon.points[(i + 1) % polygon.points.length].y - polygon.points[i].y)
					 >> Units.shift) < 0)
						sum--;
				}
			}
		}

		return sum != 0;
	}

    /**
     * Translate this polygon in place.
     *
     * @param x translation along the x axis.
     * @param y translation along the y axis.
     */
    public final void translate(int x, int y) {
        for(int i = 0; i < points.length; i++) {
            points[i].x += x;
            points[i].y += y;
        }
    }

    /**
     * Rotate a polygon around a point and store the rotated data in a
     * reusable structure.
     *
     * @param polygon input.
     * @param origin of rotation.
     * @param storage where rotated data is placed.
     * @param angle of rotation.
     */
	public static void rotateInto(
        Polygon polygon,
		Polygon storage,
        Vec2 origin,
        int angle) {

		// storage must hold at least as many points as polygon. Its lengths, normals, edges and
		// bounds are then rebuilt from the rotated points.
		for(int i = 0; i < polygon.points.length; i++)
			Geom.rotate(
            polygon.points[i],
            origin,
            angle,
            storage.points[i]);
		
        storage.computeEdgeLengths();
		storage.updateNormals();
		storage.computeBounds();
	}
}
