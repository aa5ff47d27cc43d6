/*
 * Maps stick x and y to one d-pad key code and tests readings against a 0.99 dead zone.
 */
package cn.elreza.ko.gp.misc;

import android.view.KeyEvent;

import cn.elreza.ko.log.Logger;

public class MotionEventUtils {

    public static final float DEAD_ZONE_FACTOR     = 0.99f;
    @SuppressWarnings("unused")
    private static final Logger LOG                = Logger.getLogger(MotionEventUtils.class);

    /**
     * 把Motion值转换成dpad对应的key code
     */
    public static int convertMotion2KeyCode(final float pX, final float pY) {
        // cos(π/4) is about 0.7071, and x alone picks the branch: above it gives right, from -1 to
        // -0.7071 gives left, and between them gives down when y is positive and up otherwise,
        // even at rest; x below -1 stays unknown.
        final float threshold = (float) Math.cos(Math.PI / 4);

        int keyCode = KeyEvent.KEYCODE_UNKNOWN;
        if (pX > threshold) {
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        } else if (pX > -threshold && pX <= threshold) {
            if (pY > 0) {
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
            } else {
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
            }
        } else if (pX >= -1 && pX <= -threshold) {
            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        }

        return keyCode;
    }

    public static boolean isValidValue(final float pX, final float pY) {
        // Per-axis test: (0.8, 0.8) fails here yet passes isValid, whose vector length of 1.13
        // exceeds 0.99.
        return (Math.abs(pX) > DEAD_ZONE_FACTOR) || (Math.abs(pY) > DEAD_ZONE_FACTOR);
    }

    public static boolean isValid(final float pX, final float pY) {
        final double range = Math.hypot(pX, pY);
        return range > DEAD_ZONE_FACTOR;
    }

}
