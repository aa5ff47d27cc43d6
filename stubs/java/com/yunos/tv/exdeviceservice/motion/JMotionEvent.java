/*
 * Stand-in for the YunOS external-device service, which these machines lack: axis values from a
 * device, by index (0 x, 1 y, 6 hat x, 7 hat y); an index not given reads as the no-value mark.
 */
package com.yunos.tv.exdeviceservice.motion;

public class JMotionEvent {
    private final int mDeviceId;
    private final JMotionData mData;

    public JMotionEvent(int pDeviceId, float... pValues) {
        mDeviceId = pDeviceId;
        mData = new JMotionData(pValues);
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public JMotionData getEventData() {
        return mData;
    }

    public static class JMotionData {
        public static final float NO_VALUE = 3.4E38F;

        private final float[] mValues;

        JMotionData(float[] pValues) {
            mValues = pValues;
        }

        public float getValue(int pIndex) {
            return pIndex < mValues.length ? mValues[pIndex] : NO_VALUE;
        }

        /** An axis value lies in -1..1; the no-value mark does not. */
        public static boolean isValidValue(float pValue) {
            return pValue >= -1f && pValue <= 1f;
        }
    }
}
