package com.blogspot.jaltelio.christmasmoonfree;

/**
 * A 2-D vector. rotate turns it counterclockwise by degrees, as SpriteBatch turns its corners.
 */
public class AngleConversion {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    public float x, y;

    public AngleConversion(float x, float y) {
        set(x, y);
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Positive degrees turn counterclockwise: (1, 0) turned by 90 gives about (0, 1), because the
     * float cosine of 90 degrees is not exactly 0.
     */
    public void rotate(float degrees) {
        float cos = (float) Math.cos(degrees * DEG_TO_RAD);
        float sin = (float) Math.sin(degrees * DEG_TO_RAD);
        set(x * cos - y * sin, x * sin + y * cos);
    }

    public void add(float x, float y) {
        set(this.x + x, this.y + y);
    }
}
