/*
 * Turns analog stick and hat axis values into d-pad key presses and releases for one GamePad. Each
 * motion event is reduced to one of nine directions. Only a change from the previous direction
 * produces events, with one event for each arrow whose state flipped. The object therefore keeps
 * state between calls and belongs to a single pad.
 */
package cn.elreza.ko.gp.vo;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.elreza.ko.gp.event.IEventHandler;

/**
 * 表示一个摇杆
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class Joystick {
	private static final String TAG = "Joystick";
	private GamePad mGamePad;

	public Joystick(GamePad pGamePad) {
		mGamePad = pGamePad;
	}

	/**
	 * The eight directions are numbered 1 to 8 around a 3x3 grid, with 0 for centred; these values
	 * index the rows of sStickCodeList.
	 */
	public static final int STICK_NONE = 0;
	public static final int STICK_UP = 2;
	public static final int STICK_DOWN = 7;
	public static final int STICK_LEFT = 4;
	public static final int STICK_RIGHT = 5;
	public static final int STICK_UP_LEFT = 1;
	public static final int STICK_UP_RIGHT = 3;
	public static final int STICK_DOWN_LEFT = 6;
	public static final int STICK_DOWN_RIGHT = 8;

	/**
	 * Indexed as [x+1][y+1] with x and y each in -1..1, and negative y means up. For example, x=0
	 * and y=-1 give STICK_UP, while x=1 and y=1 give STICK_DOWN_RIGHT.
	 */
	private static int[][] sJoyStick2ValueTable = { //
	{ STICK_UP_LEFT, STICK_LEFT, STICK_DOWN_LEFT }, //
			{ STICK_UP, STICK_NONE, STICK_DOWN }, //
			{ STICK_UP_RIGHT, STICK_RIGHT, STICK_DOWN_RIGHT } //
	};
	/**
	 * Has one row per direction value, with columns for up, left, right and down; for example, row
	 * 3 (STICK_UP_RIGHT) holds up and right.
	 */
	private static boolean[][] sStickCodeList = { //
	{ false, false, false, false }, //
			{ true, true, false, false }, //
			{ true, false, false, false }, //
			{ true, false, true, false }, //
			{ false, true, false, false }, //
			{ false, false, true, false }, //
			{ false, true, false, true }, //
			{ false, false, false, true }, //
			{ false, false, true, true } //
	};
	private int mLastAction = STICK_NONE;

	public boolean handleMotionEvent(Float pX, Float pY, SparseArray<Float> pAxisValues,
	        IEventHandler handler) {
		// 参数x, y取值范围[-1, 1]
		// 取中间值假设为0，则范围分别对应[-1, 0, 1]
		Log.d(TAG, "handleMotionEvent x,y:" + pX + "," + pY + " axis:" + pAxisValues);
		// Rounding snaps each value to -1, 0 or 1, as the table index needs; for example, 0.6
		// becomes 1 and -0.4 becomes 0.
		int x = Math.round(pX);
		int y = Math.round(pY);

		// 不同的手柄有不同的十字键值，x, y其中任何一个是否有效，另一个十字键的有效性
		int xRange = 0, yRange = 0;
		if (pAxisValues != null) {
			// The hat axes carry the d-pad on many pads.
			Float hatx = pAxisValues.get(MotionEvent.AXIS_HAT_X);
			if (hatx != null) {
				xRange = Math.round(hatx);
			}
			Float haty = pAxisValues.get(MotionEvent.AXIS_HAT_Y);
			if (haty != null) {
				yRange = Math.round(haty);
			}
		}
		int val = sJoyStick2ValueTable[x + 1][y + 1];
		// The stick wins whenever it points somewhere, and the hat axes decide only when the stick
		// is centred.
		if (0 == val) {
			val = sJoyStick2ValueTable[xRange + 1][yRange + 1];
		}
		return handleDpadKeyEvent(val, handler);
	}

	private boolean handleDpadKeyEvent(int action, IEventHandler pEventHandler) {
		boolean fired = false;
		Log.d(TAG, "dispatchDpadKeyEvent act:" + mLastAction + "->" + action);
		// Nothing is sent while the direction stays the same, so holding a direction produces no
		// repeated events.
		if (mLastAction != action) {
			// up
			if (sStickCodeList[action][0] != sStickCodeList[mLastAction][0]) {
				// Each column is compared with the previous direction; for example, going from
				// STICK_UP to STICK_UP_RIGHT flips only the right column and sends a single
				// DPAD_RIGHT press.
				int act = sStickCodeList[action][0] ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
				fired = pEventHandler.handleKOKeyEvent(new KOKeyEvent(act, KeyEvent.KEYCODE_DPAD_UP, mGamePad));
			}
			// left
			if (sStickCodeList[action][1] != sStickCodeList[mLastAction][1]) {
				int act = sStickCodeList[action][1] ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
				fired = pEventHandler.handleKOKeyEvent(new KOKeyEvent(act, KeyEvent.KEYCODE_DPAD_LEFT, mGamePad));
			}
			// right
			if (sStickCodeList[action][2] != sStickCodeList[mLastAction][2]) {
				int act = sStickCodeList[action][2] ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
				fired = pEventHandler.handleKOKeyEvent(new KOKeyEvent(act, KeyEvent.KEYCODE_DPAD_RIGHT,
						mGamePad));
			}
			// down
			if (sStickCodeList[action][3] != sStickCodeList[mLastAction][3]) {
				int act = sStickCodeList[action][3] ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
				fired = pEventHandler.handleKOKeyEvent(new KOKeyEvent(act, KeyEvent.KEYCODE_DPAD_DOWN,
						mGamePad));
			}
			mLastAction = action;
		}
		// Returns the result of the last handler call only, or false when the direction did not
		// change.
		return fired;
	}
}
