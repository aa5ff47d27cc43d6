/*
 * Turns stick or hat positions of one game pad into d-pad key presses and releases.
 * handleMotionEvent rounds each axis to -1, 0 or 1 and looks up one of nine directions.
 * handleDpadKeyEvent then compares that direction's pressed keys with those of the previous
 * direction and sends only the changed keys to the handler. mLastAction carries state between
 * calls, so events must arrive in order and each pad needs its own instance.
 */
package cn.elreza.ko.gp.misc;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.elreza.ko.gp.event.IEventHandler;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.gp.vo.KOKeyEvent;
import cn.elreza.ko.log.Logger;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class JoystickState {

    private Logger         LOG         = Logger.getLogger(JoystickState.class);

    /**
     * Direction codes double as row indexes into sStickCodeList, so their values must follow its
     * row order.
     */
    public static final int STICK_NONE       = 0;
    public static final int STICK_UP_LEFT    = 1;
    public static final int STICK_UP         = 2;
    public static final int STICK_UP_RIGHT   = 3;
    public static final int STICK_LEFT       = 4;
    public static final int STICK_RIGHT      = 5;
    public static final int STICK_DOWN_LEFT   = 6;
    public static final int STICK_DOWN       = 7;
    public static final int STICK_DOWN_RIGHT = 8;

    /**
     * Indexed [x + 1][y + 1] with y growing downward: x -1, y -1 gives STICK_UP_LEFT, and x 0, y 1
     * gives STICK_DOWN.
     */
    private static int[][]  sJoyStick2ValueTable = { { STICK_UP_LEFT, STICK_LEFT, STICK_DOWN_LEFT },
                                                       { STICK_UP, STICK_NONE, STICK_DOWN },
                                                       { STICK_UP_RIGHT, STICK_RIGHT, STICK_DOWN_RIGHT } };
    /**
     * true:press false:up
     * [0]:up
     * [1]:left
     * [2]:right
     * [3]:down
     */
    private static boolean[][] sStickCodeList       = { { false, false, false, false }, //None
                                                       { true, true, false, false }, // Up_Left
                                                       { true, false, false, false }, //Up
                                                       { true, false, true, false }, //Up_Right
                                                       { false, true, false, false }, //left
                                                       { false, false, true, false }, //right
                                                       { false, true, false, true }, //Down_left
                                                       { false, false, false, true }, //Down
                                                       { false, false, true, true }, //Down_right
                                                     };

    private GamePad         mGamePad;

    /**
     * Starts centred, so the first move off centre sends only key-down events.
     */
    private int             mLastAction = STICK_NONE;

    public JoystickState(final GamePad pGamePad) {
        mGamePad = pGamePad;
    }

    public boolean handleMotionEvent(final Float pX, final Float pY, final SparseArray<Float> pAxisValues,
            final IEventHandler handler) {
        LOG.d("handleMotionEvent x,y:" + pX + "," + pY + " axis:" + pAxisValues);
        // Math.round sends 0.5 to 1 but -0.5 to 0; results outside -1..1 would index past the
        // table.
        final int roundedX = Math.round(pX);
        final int roundedY = Math.round(pY);
        int x = 0;
        int y = 0;

        if (pAxisValues != null) {
            // A missing hat axis stays 0, which maps to centre.
            final Float axisX = pAxisValues.get(MotionEvent.AXIS_HAT_X);
            if (axisX != null) {
                x = Math.round(axisX);
            }
            final Float axisY = pAxisValues.get(MotionEvent.AXIS_HAT_Y);
            if (axisY != null) {
                y = Math.round(axisY);
            }

        }

        int action = sJoyStick2ValueTable[roundedX + 1][roundedY + 1];
        // The stick wins; the hat is consulted only when the stick is centred.
        if (action == STICK_NONE) {
            action = sJoyStick2ValueTable[x + 1][y + 1];
        }
        return handleDpadKeyEvent(action,handler);
    }

    /**
     * Returns false when the direction is unchanged; otherwise ret holds the result of the last
     * key sent, not of all of them.
     */
    private boolean handleDpadKeyEvent(final int action,IEventHandler handler) {
        boolean ret = false;
        LOG.d("dispatchDpadKeyEvent act:" + mLastAction + "->" + action);
        if (mLastAction == action) {
            return ret;
        }
        // Keys are checked in the order up, left, right, down; moving from UP_LEFT to DOWN_RIGHT
        // changes all four, giving up and left releases, then right and down presses.
        if (sStickCodeList[action][0] != sStickCodeList[mLastAction][0]) {
            final int keyAction = sStickCodeList[action][0] ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
            ret = handler.handleKOKeyEvent(new KOKeyEvent(keyAction, KeyEvent.KEYCODE_DPAD_UP, mGamePad));
        }

        if (sStickCodeList[action][1] != sStickCodeList[mLastAction][1]) {
            final int keyAction = sStickCodeList[action][1] ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
            ret = handler.handleKOKeyEvent(new KOKeyEvent(keyAction, KeyEvent.KEYCODE_DPAD_LEFT, mGamePad));
        }
        if (sStickCodeList[action][2] != sStickCodeList[mLastAction][2]) {
            final int keyAction = sStickCodeList[action][2] ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
            ret = handler.handleKOKeyEvent(new KOKeyEvent(keyAction, KeyEvent.KEYCODE_DPAD_RIGHT, mGamePad));
        }
        if (sStickCodeList[action][3] != sStickCodeList[mLastAction][3]) {
            final int keyAction = sStickCodeList[action][3] ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
            ret = handler.handleKOKeyEvent(new KOKeyEvent(keyAction, KeyEvent.KEYCODE_DPAD_DOWN, mGamePad));
        }

        // Saved only after dispatch, so the next call compares against this direction.
        mLastAction = action;

        return ret;
    }

}
