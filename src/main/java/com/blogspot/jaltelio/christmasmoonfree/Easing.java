package com.blogspot.jaltelio.christmasmoonfree;

public class Easing {

    //========== Approaches goal smoothly ( 3*(goal - current)*rate + current), clamped to [0, 1]
    public static float smoothApproach(float goal, float current, float rate) {
        // Example: goal 1, current 0, rate 0.1 gives 0.3. Rates above 1/3 overshoot the goal
        // before the clamp.
        return MathUtils.clamp(0f, 1f, (goal - current) * rate * 3f + current);
    }
}
