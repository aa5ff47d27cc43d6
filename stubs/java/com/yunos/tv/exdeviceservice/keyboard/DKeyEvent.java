/*
 * Stand-in for the YunOS external-device service, which these machines lack: one or more key
 * actions from a device.
 */
package com.yunos.tv.exdeviceservice.keyboard;

public class DKeyEvent {
    private int mDeviceId;
    private DKeyData mData = new DKeyData();

    public DKeyEvent() {
    }

    public DKeyEvent(int pDeviceId, int[] pActions, int[] pKeyCodes) {
        mDeviceId = pDeviceId;
        mData.mSize = Math.min(pActions.length, pKeyCodes.length);
        mData.mActions = pActions;
        mData.mKeyCodes = pKeyCodes;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public DKeyData getEventData() {
        return mData;
    }

    public static class DKeyData {
        public int mSize;
        public int[] mActions = new int[0];
        public int[] mKeyCodes = new int[0];
    }
}
