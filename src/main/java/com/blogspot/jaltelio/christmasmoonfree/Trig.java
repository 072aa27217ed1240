/*
 * Float sine of an angle in radians, computed by Math.sin.
 */
package com.blogspot.jaltelio.christmasmoonfree;

public final class Trig {
    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }
}
