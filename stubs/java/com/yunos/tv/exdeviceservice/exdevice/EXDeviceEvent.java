/*
 * Stand-in for the YunOS external-device service, which these machines lack: a device connected
 * (state 2) or disconnected (state 0).
 */
package com.yunos.tv.exdeviceservice.exdevice;

public class EXDeviceEvent {
    private final int mDeviceId;
    private final EXDeviceData mData = new EXDeviceData();

    public EXDeviceEvent(int pDeviceId, int pConnectionState) {
        mDeviceId = pDeviceId;
        mData.mConnectionState = pConnectionState;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public EXDeviceData getEventData() {
        return mData;
    }

    public static class EXDeviceData {
        public int mConnectionState;

        @Override
        public String toString() {
            return "connectionState:" + mConnectionState;
        }
    }
}
