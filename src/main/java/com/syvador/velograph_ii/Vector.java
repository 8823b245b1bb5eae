/*
 * A 2D float vector, built from x and y or as a unit vector from an angle in radians. It can be
 * reflected across a unit normal and turned back into an angle with atan2.
 */
package com.syvador.velograph_ii;

class Vector {

    private float x;
    private float y;


    public Vector (float angle) {
        x = (float) Math.cos((double) angle);
        y = (float) Math.sin((double) angle);
    }

    public Vector (float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector reflect (Vector n) {
        //  this.   инцидент. вектор
        //  n.      единичная нормаль (необходимое условие!)

        float T = 2.0f * (this.x * n.x + this.y * n.y);

        // T is twice the dot product with n, so the result is d − 2(d·n)n. For example, (1, −1)
        // against the normal (0, 1) gives T = −2 and the result (1, 1).
        return new Vector(this.x - T * n.x, this.y - T * n.y);
    }

    public float getAngle() {
        return (float) Math.atan2(y, x);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
