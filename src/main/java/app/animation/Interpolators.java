package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Shared interpolator instances and static linear interpolation helpers.
 */
public abstract class Interpolators {

    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();

    public static final TimeInterpolator anticipateInterpolator = new AnticipateInterpolator();

    public static final TimeInterpolator overshootInterpolator = new OvershootInterpolator();

    public static final TimeInterpolator bounceInterpolator = new BounceInterpolator();

    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Calculates the linear interpolation between two values.
     */
    public static float lerp(float x0, float x1, float t) {
        // t is not clamped, so values outside 0..1 extrapolate past x0 or x1. Example: lerp(10,
        // 20, 0.25f) = 12.5, lerp(10, 20, 1.5f) = 25.
        return x0 + t * (x1 - x0);
    }

    /**
     * Linear interpolation between given range. If {@code x <= startX} then
     * startY is returned and if {@code x >= endX}, endY is returned.
     */
    public static float lerpRange(float startY, float endY,
                                  float startX, float endX, float x) {
        if (x <= startX) {
            return startY;
        }
        if (x >= endX) {
            return endY;
        }
        // The early returns leave only startX < x < endX here, so the divisor is positive.
        // Example: x = 15 in 10..20 gives t = 0.5.
        float t = (x - startX) / (endX - startX);
        return lerp(startY, endY, t);
    }

    /**
     * Interpolates between integers, rounding the scaled difference.
     */
    public static int lerpInt(int x0, int x1, float t) {
        // Only the scaled difference is rounded, so t = 0 returns x0 exactly. Example: lerpInt(0,
        // 3, 0.5f) = round(1.5) = 2.
        return x0 + Math.round(t * (x1 - x0));
    }
}
