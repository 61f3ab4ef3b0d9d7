/*
 * Static helpers for a fixed-point ball game: collision response of a ball against polygon edges
 * and corners, circles, a bounding box and other bodies; drawing of polygons, sprites and
 * drawables onto a 208-pixel screen whose axes are rotated from game space; and binary save and
 * load helpers. Positions and sizes are scaled by Units.shift and are shifted down only for
 * drawing. The collision routines share static scratch vectors, so one call must finish before
 * another begins; nested calls made during a binary search write only scratch and
 * relativePosition, leaving tempC, tempD and tempE to the outer search.
 */
package unnamed;

import app.BreakQuestMIDlet;
import app.Difficulty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Physics {

    /**
     * Scratch vector for bounceOffPoint, holding the rough unit direction from the contact point
     * to the ball center.
     */
    private static final Vec2 relativePosition = new Vec2();

    /**
     * Fills a polygon as a fan of triangles from point 0, so n points give n - 2 triangles, and
     * the fill is exact only when every point is visible from point 0, as in a convex polygon.
     * Unmirrored, game (x, y) maps to screen (y, 208 - x) after the fraction bits are dropped;
     * mirrored, it maps to (208 - y, x). For example the point (16, 40) in whole units lands at
     * (40, 192), or at (168, 16) when mirrored.
     */
    public static final void fillPolygon(Graphics g, Polygon p, boolean shouldMirror) {
        int i;

        if (shouldMirror) {
            for (i = 1; i < p.points.length - 1; i++) {
                g.fillTriangle(208 - (p.points[0].y >> Units.shift), p.points[0].x >> Units.shift, 208 - (p.points[i].y >> Units.shift), p.points[i].x >> Units.shift, 208 - (p.points[i + 1].y >> Units.shift), p.points[i + 1].x >> Units.shift);
            }
        } else {
            for (i = 1; i < p.points.length - 1; i++) {
                g.fillTriangle(p.points[0].y >> Units.shift, 208 - (p.points[0].x >> Units.shift), p.points[i].y >> Units.shift, 208 - (p.points[i].x >> Units.shift), p.points[i + 1].y >> Units.shift, 208 - (p.points[i + 1].x >> Units.shift));
            }
        }
    }

    /**
     * Draws each edge from point i to point i + 1 and then the closing edge back to point 0, with
     * the same mapping as fillPolygon; the closing line reads points[length - 1], so the polygon
     * needs at least one point.
     */
    public static final void drawPolygon(Graphics g, Polygon p, boolean shouldMirror) {
        int i;

        if (shouldMirror) {
            for (i = 0; i < p.points.length - 1; i++) {
                g.drawLine(208 - (p.points[i].y >> Units.shift), p.points[i].x >> Units.shift, 208 - (p.points[i + 1].y >> Units.shift), p.points[i + 1].x >> Units.shift);
            }

            g.drawLine(208 - (p.points[p.points.length - 1].y >> Units.shift), p.points[p.points.length - 1].x >> Units.shift, 208 - (p.points[0].y >> Units.shift), p.points[0].x >> Units.shift);
        } else {
            for (i = 0; i < p.points.length - 1; i++) {
                g.drawLine(p.points[i].y >> Units.shift, 208 - (p.points[i].x >> Units.shift), p.points[i + 1].y >> Units.shift, 208 - (p.points[i + 1].x >> Units.shift));
            }

            g.drawLine(p.points[p.points.length - 1].y >> Units.shift, 208 - (p.points[p.points.length - 1].x >> Units.shift), p.points[0].y >> Units.shift, 208 - (p.points[0].x >> Units.shift));
        }
    }

    /**
     * Returns true when the ball's circle reaches the contact point, after pushing the ball clear
     * and changing its velocity; normal is used as a unit vector in fixed point.
     */
    public static boolean bounceOffPoint(Ball2 ball, Vec2 contact, Vec2 normal) {
        int distance;
        int i;
        int overlap;

        if ((distance = Geom.distance(contact, ball.position)) <= ball.size) {

            // see if it's moving in or out
            i = Vec2.dot(ball.velocity, normal) >= 0 ? 1 : 0;
            // Depth of penetration; the push below adds one more unit so the ball ends just
            // outside the point rather than exactly touching it.
            overlap = ball.size - distance;

            // push the ball out along the direction from the contact point to its center
            relativePosition.set(ball.position.x - contact.x,
                    ball.position.y - contact.y);
            relativePosition.normalizeRough();
            ball.position.translate((relativePosition.x * (overlap + Units.one)) >> Units.shift,
                    (relativePosition.y * (overlap + Units.one)) >> Units.shift);

            // Velocity already along the normal: twice its normal component is added, then the
            // vector is rescaled to the earlier rough magnitude so the speed is kept and only the
            // direction changes.
            if (i != 0) {
                int mag;

                // get the ball's magnitude
                // reflect this vector over the normal
                mag = ball.velocity.roughMagnitude();
                i = Vec2.dot(ball.velocity, normal);
                ball.velocity.set(
                        ball.velocity.x + ((2 << Units.shift) * ((i * normal.x) >> Units.shift) >> Units.shift),
                        ball.velocity.y + ((2 << Units.shift) * ((i * normal.y) >> Units.shift) >> Units.shift));

                // restore the magnitude
                ball.velocity.normalizeRough();
                ball.velocity.scale(mag);
            } else {
                // Velocity against the normal: the usual reflection v - 2(v.n)n, written as adding
                // twice the negated dot. For example velocity (3, -5) on normal (0, 1) gives a dot
                // of -5, i of 5 and a y change of +10, so the result is (3, 5).
                i = -(Vec2.dot(ball.velocity, normal));
                ball.velocity.set(
                        ball.velocity.x + ((2 << Units.shift) * ((i * normal.x) >> Units.shift) >> Units.shift),
                        ball.velocity.y + ((2 << Units.shift) * ((i * normal.y) >> Units.shift) >> Units.shift));
            }
            return true;
        }
        return false;
    }
    /**
     * Shared scratch vectors for the polygon and circle collisions; tempC and tempD bound a binary
     * search interval and tempE holds its far end.
     */
    private static final Vec2 scratch = new Vec2();
    private static final Vec2 tempC = new Vec2();
    private static final Vec2 tempD = new Vec2();
    private static final Vec2 tempE = new Vec2();

    /**
     * Bit i of skipEdges leaves out edge i (from point i to the next) and, in the corner pass,
     * both corners at its ends; since Java uses only the low five bits of an int shift count, edge
     * 32 would share bit 0 with edge 0.
     */
    public static boolean collideSkipping(Ball2 ball, Polygon polygon, int skipEdges) {
        return Physics.collideWithPolygon(ball, polygon, false, skipEdges);
    }

    /**
     * Same as collideSkipping with no edges masked.
     */
    public static boolean collide(Ball2 ball, Polygon polygon) {
        return Physics.collideWithPolygon(ball, polygon, false, 0);
    }

    /**
     * Resolves the ball against the polygon in up to three passes and returns whether it hit:
     * edges first, then corners, and only at the top level a search back out when the center
     * already lies inside. The edge pass needs edges to be unit directions and edgeLengths in the
     * same fixed-point units, so that a dot product gives distance along the edge. recursive is
     * true only for calls made by that search, which stops them from starting another.
     */
    private static boolean collideWithPolygon(Ball2 ball, Polygon polygon, boolean recursive, int skipEdges) {
        int i;
        int j;
        int triangleRadius;
        int mag;
        int segments;
        boolean hit = false;
        // triangleRadius holds the best distance found by the inside search and mag the index of
        // the chosen edge; -1 marks none chosen yet.
        triangleRadius = -1;
        mag = -1;

        // first algo (sweep through line segments)
        for (i = 0; i < polygon.points.length; i++) {
            if ((skipEdges & (1 << i)) != 0) continue;
            scratch.set(ball.position.x - polygon.points[i].x, ball.position.y - polygon.points[i].y);
            // The center projects onto this edge's span when its distance along the edge lies
            // between 0 and the edge length.
            if (((j = Vec2.dot(scratch, polygon.edges[i])) >= 0) && (j <= polygon.edgeLengths[i])) {
                // On the side the normal points to, a push of size - d leaves the center exactly
                // size from the edge line; e.g. size 8 and d = 3 move it 5.
                if ((j = Vec2.dot(scratch, polygon.normals[i])) >= Units.zero) {
                    if (j <= ball.size) {
                        j = ball.size - j;
                        ball.position.translate((j * polygon.normals[i].x) >> Units.shift, (j * polygon.normals[i].y) >> Units.shift);
                        mag = i;
                        hit = true;
                        // Only the first qualifying edge in index order is used.
                        break;
                    }
                } else {
                    // On the other side j is negative, so size - j is size plus the depth and the
                    // push carries the center through to size beyond the line; e.g. size 8 and d =
                    // -3 move it 11.
                    if (-j <= ball.size) {
                        j = ball.size - j;

                        ball.position.translate((j * polygon.normals[i].x) >> Units.shift, (j * polygon.normals[i].y) >> Units.shift);
                        mag = i;
                        hit = true;
                        break;
                    }
                }
            }
        }

        // A corner hit is reflected inside bounceOffPoint, so this branch returns at its end and
        // never reaches the edge reflection below.
        if (!hit) {
            // next, sweep through points
            for (i = 0; i < polygon.points.length; i++) {
                // j is the previous edge, wrapping from 0 to the last, so corner i is left out
                // when either edge meeting there is masked.
                j = (i - 1) < 0 ? polygon.points.length - 1 : i - 1;
                if (((skipEdges & (1 << i)) != 0) || ((skipEdges & (1 << j)) != 0)) {
                    continue;
                }
                // The corner normal is the rough unit sum of the normals of the two edges that
                // meet at point i.
                Vec2.sum(polygon.normals[(i == 0 ? polygon.points.length - 1 : i - 1)],
                        polygon.normals[i], scratch);

                scratch.normalizeRough();
                if ((hit = bounceOffPoint(ball, polygon.points[i], scratch)) == true) {
                    break;
                }
            }

            // the ball ended up inside the polygon: find the nearest edge and search back out along the velocity
            if (!hit && !recursive && Polygon.contains(ball.position, polygon)) {
                // find the edge or corner nearest to the ball
                for (i = 0; i < polygon.points.length; i++) {
                    if ((skipEdges & (1 << i)) != 0) continue;
                    scratch.set(ball.position.x - polygon.points[i].x, ball.position.y - polygon.points[i].y);
                    int pos = Vec2.dot(scratch, polygon.normals[i]);
                    int dist = Math.abs(pos);
                    scratch.set(ball.position.x - polygon.points[i].x, ball.position.y - polygon.points[i].y);
                    j = Vec2.dot(scratch, polygon.edges[i]);

                    // An edge competes with its perpendicular distance when the center projects
                    // onto its span and beats the best so far; otherwise it competes with the
                    // distance to its start point. If every edge is masked, mag stays -1 and the
                    // normals lookup below throws.
                    if ((j >= 0) && (j <= polygon.edgeLengths[i]) && ((mag == -1) || (dist < triangleRadius))) {
                        // it's on the inside edge of this box
                        triangleRadius = dist;
                        mag = i;
                    } else if ((mag == -1) || (triangleRadius > (dist = Geom.distance(ball.position, polygon.points[i])))) {
                        triangleRadius = dist;
                        mag = i;
                    }
                }

                // now we need to find the point where the movement vector will take the object to
                j = Vec2.dot(ball.velocity, polygon.normals[mag]) >= 0 ? 1 : 0;
                // The far end lies one polygon diagonal from the ball along the velocity direction
                // when the velocity has a non-negative component along the chosen normal, and
                // against it otherwise.
                tempE.copyFrom(ball.velocity);
                tempE.normalizeRough();
                tempE.scale((j != 0 ? 1 : -1) * polygon.diagonal);
                tempE.add(ball.position);

                // recursively sweep forward
                tempC.copyFrom(tempE);
                tempD.copyFrom(ball.position);
                // One halving per whole unit of distance, and at least one since this is a
                // do-while; e.g. 40 units allow 40 steps, though after 6 the interval is already
                // 40/64 of a unit wide.
                segments = Geom.distance(tempC, tempD) >> Units.shift;
                do {
                    ball.position.set(
                            (tempC.x + tempD.x) >> 1,
                            (tempC.y + tempD.y) >> 1);

                    // The nested call runs only the edge and corner passes at the midpoint and
                    // resolves any hit there.
                    if ((hit = collideWithPolygon(ball, polygon, true, skipEdges)) == true) {
                        break;
                    }

                    // reduce the interval size in halves
                    if (Polygon.contains(ball.position, polygon)) {
                        // A midpoint inside becomes the new inner end and one outside the new
                        // outer end, so the interval closes on the boundary; if no step hits, the
                        // ball stays at the last midpoint and false is returned.
                        tempD.x = ball.position.x;
                        tempD.y = ball.position.y;
                    } else {
                        tempC.x = ball.position.x;
                        tempC.y = ball.position.y;
                    }
                } while (--segments > 0);
            }
            return hit;
        }

        // hit == true, so we have to calculate the reflect vector
        j = Vec2.dot(ball.velocity, polygon.normals[mag]) >= 0 ? 1 : 0;
        // Edge hit: the same two reflection cases as bounceOffPoint, against the normal of edge
        // mag.
        if ((j != 0)) {
            int vm = ball.velocity.roughMagnitude();
            j = Vec2.dot(ball.velocity, polygon.normals[mag]);
            ball.velocity.set(
                    ball.velocity.x + ((2 << Units.shift) * ((j * polygon.normals[mag].x) >> Units.shift) >> Units.shift),
                    ball.velocity.y + ((2 << Units.shift) * ((j * polygon.normals[mag].y) >> Units.shift) >> Units.shift));

            ball.velocity.normalizeRough();
            ball.velocity.scale(vm);
        } else {
            j = -Vec2.dot(ball.velocity, polygon.normals[mag]);
            ball.velocity.set(
                    ball.velocity.x + ((2 << Units.shift) * ((j * polygon.normals[mag].x) >> Units.shift) >> Units.shift),
                    ball.velocity.y + ((2 << Units.shift) * ((j * polygon.normals[mag].y) >> Units.shift) >> Units.shift));
        }

        return hit;
    }

    /**
     * Collides the ball with a circle of radius contactRadius centered at contact and returns
     * whether it hit.
     */
    public static boolean collidePointRadius(Ball2 ball, Vec2 contact, int contactRadius) {
        return collidePointRadiusInner(ball, contact, contactRadius, false);
    }

    private static boolean collidePointRadiusInner(Ball2 ball, Vec2 contact, int contactRadius, boolean recursive) {
        int segments;
        boolean hit = false;
        int totalSize1;
        int distance;
        int movementDirection = 0;
        // The hit test uses the sum of both radii; e.g. contactRadius 10 and size 4 give 14.
        totalSize1 = contactRadius + ball.size;

        // just a distance check for now
        if ((distance = Geom.distance(contact, ball.position)) <= totalSize1) {

            // see if it's moving in or out
            Vec2.difference(ball.position, contact, scratch);
            // movementDirection is 1 when the velocity points away from the contact center or runs
            // perpendicular, 0 when it points toward it.
            if (Vec2.dot(scratch, ball.velocity) >= 0) {
                movementDirection = 1;
            }
            if (distance < contactRadius) {
                // the ball is inside the contact circle; a nested check that is still inside gives up
                if (recursive) {
                    return false;
                }

                // otherwise binary-search along the velocity ray, reaching out
                // (contactRadius << 1) + ball.size from the ball position
                Vec2 v = ball.velocity;
                // The search ray has length 2 * contactRadius + size along the velocity, forward
                // when moving away and backward otherwise; e.g. 24 units for radii 10 and 4,
                // allowing up to 24 halvings. A zero speed gives no direction, so the method
                // returns false before dividing by it.
                int mag = v.roughMagnitude();
                if (mag == 0) {
                    return false;
                }
                // The unit direction comes from exact division by the rough magnitude, not from
                // normalizeRough.
                scratch.x = (v.x << Units.shift) / mag;
                scratch.y = (v.y << Units.shift) / mag;
                scratch.scale((movementDirection != 0 ? 1 : -1) * ((contactRadius << 1) + ball.size));
                Vec2.sum(ball.position, scratch, tempC);
                tempD.copyFrom(ball.position);
                segments = Geom.distance(tempC, tempD) >> Units.shift;
                do {
                    ball.position.set(
                            (tempC.x + tempD.x) >> 1,
                            (tempC.y + tempD.y) >> 1);

                    // The nested call returns false while the midpoint is still inside the contact
                    // circle, so the interval shrinks toward that circle's edge; a midpoint within
                    // reach but outside it is pushed out and reflected there.
                    if ((hit = collidePointRadiusInner(ball, contact, contactRadius, true)) == true) {
                        break;
                    } else if (Geom.distance(contact, ball.position) < contactRadius) {
                        tempD.x = ball.position.x;
                        tempD.y = ball.position.y;
                    } else {
                        tempC.x = ball.position.x;
                        tempC.y = ball.position.y;
                    }
                } while (--segments > 0);
                return hit;
            }

            // push the ball out of the contact circle along the center line
            Vec2.difference(ball.position, contact, scratch);
            // The push equals the overlap, so the center ends about totalSize1 from contact; e.g.
            // 14 and a distance of 11 move it 3.
            scratch.normalizeRough();
            scratch.scale(totalSize1 - distance);
            ball.position.add(scratch);

            // reflect the velocity over the contact normal
            scratch.set(ball.position.x - contact.x, ball.position.y - contact.y);
            scratch.normalizeRough();
            // Same two reflection cases as bounceOffPoint, applied with translate.
            if ((movementDirection != 0)) {
                int vm = ball.velocity.roughMagnitude();
                movementDirection = Vec2.dot(ball.velocity, scratch);
                ball.velocity.translate(((2 << Units.shift) * ((movementDirection * scratch.x) >> Units.shift) >> Units.shift), ((2 << Units.shift) * ((movementDirection * scratch.y) >> Units.shift) >> Units.shift));
                ball.velocity.normalizeRough();
                ball.velocity.scale(vm);
            } else {
                movementDirection = -Vec2.dot(ball.velocity, scratch);
                ball.velocity.translate(((2 << Units.shift) * ((movementDirection * scratch.x) >> Units.shift) >> Units.shift), ((2 << Units.shift) * ((movementDirection * scratch.y) >> Units.shift) >> Units.shift));

            }
            return true;
        }
        return false;
    }

    /**
     * Tests the left, right, top and bottom walls in that order and corrects only the first one
     * touched, so a ball past both an x and a y wall needs two calls. Touching counts; the ball is
     * set one unit inside the wall and that velocity component is negated whatever its sign. For
     * example left 0, size 8 and x 5 in whole units give x 9.
     */
    public static boolean keepInBounds(Ball ball, int left, int right, int top, int bottom) {
        if (ball.position.x - ball.size <= left) {
            ball.position.x = ((left + ball.size) + Units.one);
            ball.velocity.x = -ball.velocity.x;
            return true;
        } else if (ball.position.x + ball.size >= right) {
            ball.position.x = ((right - ball.size) - Units.one);
            ball.velocity.x = -ball.velocity.x;
            return true;
        }
        if (ball.position.y - ball.size <= top) {
            ball.position.y = ((top + ball.size) + Units.one);
            ball.velocity.y = -ball.velocity.y;
            return true;
        } else if (ball.position.y + ball.size >= bottom) {
            ball.position.y = ((bottom - ball.size) - Units.one);
            ball.velocity.y = -ball.velocity.y;
            return true;
        }
        return false;
    }
    private static final Vec2 separation = new Vec2();
    private static final Vec2 n = new Vec2();

    /**
     * Elastic collision of two discs whose velocity is implicit as position minus
     * previousPosition, divided by minTangentSlow. The field drag serves as the radius and
     * maxSpeed as the mass. Along the center line each normal component is replaced by the
     * one-dimensional elastic result ((m1 - m2)v1 + 2 m2 v2) / (m1 + m2), while tangential parts
     * are kept; a zero mass sum throws ArithmeticException.
     */
    public static boolean collideDiscs(Body body1, Body body2, int minTangentSlow) {
        int magBefore1, magBefore2, magAfter1, magAfter2;
        int magTotal;
        Vec2 newV1, newV2;

        Vec2.difference(body1.position, body2.position, separation);
        int totalRadius = body1.drag + body2.drag;

        // rough distance check
        if (separation.approxMagnitude() > totalRadius) {
            return false;
        }

        n.copyFrom(separation);
        n.normalizeRough();

        Vec2 v1 = new Vec2();
        Vec2.difference(body1.position, body1.previousPosition, v1);
        v1.divide(minTangentSlow);
        Vec2 v2 = new Vec2();
        Vec2.difference(body2.position, body2.previousPosition, v2);
        v2.divide(minTangentSlow);
        // dots
        magBefore1 = Vec2.dot(v1, n);
        magBefore2 = Vec2.dot(v2, n);

        magTotal = body1.maxSpeed + body2.maxSpeed;
        // For equal masses and normal components 4 and -2 this yields -2 and 4, so the discs swap
        // them, and the subtractions below turn the results into changes of -6 and +6.
        magAfter1 = (((((body1.maxSpeed - body2.maxSpeed) * magBefore1) >> Units.shift)
                + ((((2 << Units.shift) * body2.maxSpeed) >> Units.shift) * magBefore2 >> Units.shift)) << Units.shift) / magTotal;
        magAfter2 = (((((body2.maxSpeed - body1.maxSpeed) * magBefore2) >> Units.shift)
                + ((((2 << Units.shift) * body1.maxSpeed) >> Units.shift) * magBefore1 >> Units.shift)) << Units.shift) / magTotal;

        magAfter1 -= magBefore1;
        magAfter2 -= magBefore2;

        newV1 = new Vec2();
        newV2 = new Vec2();
        // v copies n before n is scaled, because n then carries the change for body1 and v the
        // change for body2; reversing the order would scale one change by the other.
        Vec2 v = new Vec2();
        v.copyFrom(n);
        v.scale(magAfter2);
        n.scale(magAfter1);

        newV1.copyFrom(v1);
        newV1.add(n);
        newV2.copyFrom(v2);
        newV2.add(v);
        // Separating after the velocities are taken, then resetting previousPosition to the
        // separated spot, keeps the push apart from being read as velocity on the next step;
        // position then advances by the new velocity scaled back up.
        Geom.separate(body1.position, body2.position, totalRadius + ((2 << Units.shift)), Units.half);
        // adjust velocity based off of (magAfter - magBefore) * direction (aka. 'n')
        body1.previousPosition.copyFrom(body1.position);
        newV1.scale(minTangentSlow);
        body1.position.add(newV1);
        body2.previousPosition.copyFrom(body2.position);
        newV2.scale(minTangentSlow);
        body2.position.add(newV2);
        return true;
    }

    /**
     * Same elastic exchange as collideDiscs for balls that keep an explicit velocity, with mass as
     * the weight and size as the radius; each change is added straight to the velocity.
     */
    public static boolean collideBalls(Ball ball1, Ball ball2) {
        int magBefore1, magBefore2, magAfter1, magAfter2;
        int magTotal;

        Vec2.difference(ball1.position, ball2.position, separation);
        int totalSize1 = ball1.size + ball2.size;

        // rough distance check
        if (separation.approxMagnitude() > totalSize1) {
            return false;
        }

        // separation is not measured again after this push, so the normal below uses the pre-push
        // offset.
        Geom.separate(ball1.position, ball2.position, totalSize1 + ((2 << Units.shift)), Units.half);

        n.copyFrom(separation);
        n.normalizeRough();
        // dots
        magBefore1 = Vec2.dot(ball1.velocity, n);
        magBefore2 = Vec2.dot(ball2.velocity, n);

        magTotal = ball1.mass + ball2.mass;
        magAfter1 = (((((ball1.mass - ball2.mass) * magBefore1) >> Units.shift)
                + ((((2 << Units.shift) * ball2.mass) >> Units.shift) * magBefore2 >> Units.shift)) << Units.shift) / magTotal;
        magAfter2 = (((((ball2.mass - ball1.mass) * magBefore2) >> Units.shift)
                + ((((2 << Units.shift) * ball1.mass) >> Units.shift) * magBefore1 >> Units.shift)) << Units.shift) / magTotal;

        magAfter1 -= magBefore1;
        ball1.velocity.translate((magAfter1 * n.x) >> Units.shift, (magAfter1 * n.y) >> Units.shift);
        magAfter2 -= magBefore2;
        ball2.velocity.translate((magAfter2 * n.x) >> Units.shift, (magAfter2 * n.y) >> Units.shift);
        return true;
    }

    /**
     * Maps a fixed-point game position to screen pixels with pw and ppw as the screen extents:
     * mirrored gives (pw - y - width, x) and transform 3, otherwise (y, ppw - x - height) and
     * transform 0. Subtracting the sprite size moves the anchor to the opposite corner along the
     * reversed axis; e.g. ppw 208, x 16 and height 10 give screen y 182.
     */
    public static void drawSprite(Graphics g, int pw, int ppw, Sprite s, int px, int py, int seq) {
        int x, y;
        int t;

        if (GameScreen.mirrored) {
            x = pw - (py >> Units.shift) - s.width;
            y = (px >> Units.shift);
            t = 3;
        } else {
            x = (py >> Units.shift);
            y = ppw - (px >> Units.shift) - s.height;

            t = 0;
        }

        s.draw(g, x, y, seq, t);
    }

    /**
     * Same as drawSprite with both extents fixed at 208.
     */
    public static void drawSpriteFlipped(Graphics g, Sprite s, int px, int py, int seq) {
        int x, y;
        int transform;

        if (GameScreen.mirrored) {
            x = 208 - (py >> Units.shift) - s.width;
            y = (px >> Units.shift);

            transform = 3;
        } else {
            x = (py >> Units.shift);
            y = 208 - (px >> Units.shift) - s.height;

            transform = 0;
        }
        s.draw(g, x, y, seq, transform);
    }

    /**
     * Same mapping with 208 as the extent but no sprite size subtracted, and transform 1 when
     * mirrored; seq, option and animate pass straight to the drawable.
     */
    public static void drawDrawable(Graphics g, Drawable d, int px, int py, short seq, int option, boolean animate) {
        int x, y;
        int transform;

        if (GameScreen.mirrored) {
            x = 208 - (py >> Units.shift);
            y = (px >> Units.shift);

            transform = 1;
        } else {
            x = (py >> Units.shift);
            y = 208 - (px >> Units.shift);

            transform = 0;
        }

        d.draw(g, x, y, seq, (byte) transform, option, animate);
    }

    /**
     * Writes a one-byte length, then the bytes; null writes length 0, which reads back as empty.
     * readBytes reads the length as a signed byte, so only lengths up to 127 round-trip.
     */
    public static void writeBytes(DataOutputStream dos, byte[] bytes) throws IOException {
        if (bytes == null) {
            dos.writeByte(0);
            return;
        }

        dos.writeByte(bytes.length);
        dos.write(bytes);
    }

    /**
     * Fills the caller's array from the start, so it must be at least as long as the stored
     * length; entries past that length are left unchanged.
     */
    public static void readBytes(DataInputStream dis, byte[] bytes) throws IOException {
        byte size = dis.readByte();
        for (int i = 0; i < size; i++) {
            bytes[i] = dis.readByte();
        }
    }

    /**
     * Linear scan; a null array counts as containing nothing.
     */
    public static boolean containsByte(byte[] bytes, byte b) {
        if (bytes == null) {
            return false;
        }

        for (int i = 0; i < bytes.length; i++) {

            if (bytes[i] == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two ints, x then y, the order readVec reads back.
     */
    public static void writeVec(DataOutputStream dos, Vec2 a) throws IOException {
        dos.writeInt(a.x);
        dos.writeInt(a.y);
    }

    public static void readVec(DataInputStream dis, Vec2 a) throws IOException {
        a.x = dis.readInt();
        a.y = dis.readInt();
    }

    /**
     * Writes the element count as one byte followed by each element's own save; every element must
     * implement Persistable, and the count must be at most 127 to be read back.
     */
    public static void writeList(DataOutputStream dos, Vector a) throws IOException {
        byte size = (byte) a.size();
        dos.writeByte(size);

        for (int i = 0; i < size; i++) {
            ((Persistable) a.elementAt(i)).save(dos);
        }
    }

    /**
     * Loads into elements already in the vector, in order, without adding any, so it must already
     * hold at least the stored count of Persistable objects.
     */
    public static void readList(DataInputStream dis, Vector a) throws IOException {
        byte size = dis.readByte();

        for (int i = 0; i < size; i++) {
            ((Persistable) a.elementAt(i)).load(dis);
        }
    }

    /**
     * spriteInfo holds one to three space-separated fields: frame count, then frame interval
     * (default 3), then a play flag that starts playback unless the rest of the string is exactly
     * "0". For example "8" gives 8 frames at interval 3 not playing, and "8 2 1" gives 8, 2 and
     * playing. A non-numeric or empty field, as a doubled space produces, makes parseShort throw
     * NumberFormatException.
     */
    public static Object createAnimation(short id, String token, String breakLine, String spriteInfo, boolean active) {
        int firstSpaceIndex;
        int secondSpaceIndex;
        boolean beginPlaying;
        short frames;
        short interval;

        interval = 3;
        beginPlaying = false;
        if ((firstSpaceIndex = spriteInfo.indexOf(" ")) == -1) {
            frames = Short.parseShort(spriteInfo);
        } else if ((secondSpaceIndex = spriteInfo.indexOf(" ", firstSpaceIndex + 1)) == -1) {
            frames = Short.parseShort(spriteInfo.substring(0, firstSpaceIndex));
            interval = Short.parseShort(spriteInfo.substring(firstSpaceIndex + 1));
        } else {
            frames = Short.parseShort(spriteInfo.substring(0, firstSpaceIndex));
            interval = Short.parseShort(spriteInfo.substring(firstSpaceIndex + 1, secondSpaceIndex));
            beginPlaying = !(spriteInfo.substring(secondSpaceIndex + 1).equals("0"));
        }

        return new SimpleAnimation(token, breakLine, id, frames, interval, beginPlaying, active);
    }

    /**
     * Does nothing for a null id or when music is off; the volume is applied after playback
     * starts.
     */
    public static void playMusic(Integer musicId) {
        if ((musicId == null) || !BreakQuestMIDlet.musicOn) {
            return;
        }
        MidiPlayer.play(musicId);
        MidiPlayer.setVolume(Difficulty.settings.getMusicVolumePercent());
    }

    /**
     * Sums pairs, nibbles, bytes and 16-bit halves within each 32-bit half; the masks keep only
     * the low 32 bits, so the sign bits that l >> 32 copies in are not counted. The result runs
     * from 0 to 64; e.g. 0xFF gives 8 and -1 gives 32 + 32 = 64.
     */
    public static byte bitCount(long l) {
        // counts the set bits of each 32-bit half separately
        long high = l >> 32;
        long lowPairs = l - ((l >> 1) & 0x55555555L);
        long lowNibbles = (lowPairs & 0x33333333L) + ((lowPairs >> 2) & 0x33333333L);
        long lowBytes = (lowNibbles + (lowNibbles >> 4)) & 0xf0f0f0fL;
        long lowWords = lowBytes + (lowBytes >> 8);
        long highPairs = high - ((high >> 1) & 0x55555555L);
        long highNibbles = (highPairs & 0x33333333L) + ((highPairs >> 2) & 0x33333333L);
        long highBytes = (highNibbles + (highNibbles >> 4)) & 0xf0f0f0fL;
        long highWords = highBytes + (highBytes >> 8);
        return (byte) (((lowWords + (lowWords >> 16)) & 0x3fL) + ((highWords + (highWords >> 16)) & 0x3fL));
    }

    /**
     * Sets every entry to v; a null array is ignored.
     */
    public static void fillArray(int[] values, int v) {
        if (values == null) {
            return;
        }

        for (int i = 0; i < values.length; i++) {
            values[i] = v;
        }
    }

    /**
     * Tiles a 6 by 6 grid of 40-pixel cells over the 208-pixel screen, each drawing the same ARGB
     * block with alpha; the last row and column are clipped to 208 - 200 = 8 pixels. With
     * scanlength 40 a full cell reads 40 * 40 = 1600 values, so the array needs at least that
     * many.
     */
    public static void drawPalette(Graphics g, int[] values) {
        int x, y;
        int width, height;

        if (values == null) {
            return;
        }
        width = height = 40;
        for (x = 0; x < 6; x++) {
            for (y = 0; y < 6; y++) {
                g.drawRGB(values, 0, width, x * width, y * height, Math.min(width, 208 - x * width), Math.min(height, 208 - y * height), true);
            }
        }
    }
}
