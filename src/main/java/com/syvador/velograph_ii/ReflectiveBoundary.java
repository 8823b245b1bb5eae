package com.syvador.velograph_ii;

import android.graphics.PointF;

/**
 * A named straight segment from (x1, y1) to (x2, y2) that reflects a traced beam. Coordinates
 * are canvas pixels, and angles are in radians in the same frame, so a direction angle a means
 * the vector (cos a, sin a).
 */
public class ReflectiveBoundary {
    private final float x1;
    private final float y1;
    private final float x2;
    private final float y2;
    private final String name;

    public ReflectiveBoundary(float x1, float y1, float x2, float y2, String name) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.name = name;
    }

    /**
     * The label given at construction, e.g. "top_P1O_P2O" or "bottom_P1K_P2K".
     */
    public String getName() {
        return name;
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

    /**
     * Angle of the unit normal, in [-π, π]: the direction from (x1, y1) to (x2, y2) turned by
     * +π/2 in the same frame as the ray angles, so a segment drawn left to right has +π/2. The
     * reflection r = d − 2(d·n)n gives the same result for either side of the normal.
     */
    public float getNormalAngle() {
        return (float) Math.atan2(x2 - x1, -(y2 - y1));
    }

    /**
     * Casts a ray from (x, y) in the direction (cos angleRad, sin angleRad) against this segment,
     * endpoints included. On a hit at t &gt;= 0 it stores the hit point in outHit and the distance
     * along the ray in outT[0] and returns true. A ray parallel to the segment, a hit behind the
     * origin or a miss returns false and leaves both outputs unchanged.
     */
    public boolean intersect(float x, float y, float angleRad, PointF outHit, float[] outT) {
        double dx = Math.cos(angleRad);
        double dy = Math.sin(angleRad);
        double ex = x2 - x1;
        double ey = y2 - y1;
        double denom = dx * ey - dy * ex;
        if (Math.abs(denom) < 1e-9) return false;
        double wx = x1 - x;
        double wy = y1 - y;
        // Solves (x, y) + t*(dx, dy) = (x1, y1) + u*(ex, ey); the direction is a unit vector, so
        // t is the distance along the ray and u the fraction of the segment.
        double t = (wx * ey - wy * ex) / denom;
        double u = (wx * dy - wy * dx) / denom;
        if (t < 0 || u < 0 || u > 1) return false;
        outHit.set((float) (x + t * dx), (float) (y + t * dy));
        outT[0] = (float) t;
        return true;
    }
}
