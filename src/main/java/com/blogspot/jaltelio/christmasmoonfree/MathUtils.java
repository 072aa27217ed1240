/*
 * Float helpers: clamp takes min and max before value and returns value pinned to that range, and
 * randomRange returns a uniform float between min and max.
 */
package com.blogspot.jaltelio.christmasmoonfree;

public final class MathUtils {
    private static String TAG = "rimo";
    public static final float clamp(float min, float max, float value) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        } else {
            return value;
        }
    }
    public static final float randomRange(float min, float max) {
        return (float) (min + Math.random() * (max - min));
    }
}
