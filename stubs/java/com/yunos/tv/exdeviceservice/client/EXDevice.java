/*
 * Stand-in for the YunOS external-device service, which these machines lack: an attached device
 * as that service describes it.
 */
package com.yunos.tv.exdeviceservice.client;

public class EXDevice {
    private final int mDeviceId;
    private final int mDeviceType;
    private final String mProductName;
    private final String mVendorName;
    private final int mVendorId;
    private final int mProductId;

    public EXDevice(int pDeviceId, int pDeviceType, String pProductName, String pVendorName, int pVendorId,
            int pProductId) {
        mDeviceId = pDeviceId;
        mDeviceType = pDeviceType;
        mProductName = pProductName;
        mVendorName = pVendorName;
        mVendorId = pVendorId;
        mProductId = pProductId;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public int getDevicetType() {
        return mDeviceType;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getVendorName() {
        return mVendorName;
    }

    public int getVendorId() {
        return mVendorId;
    }

    public int getProductId() {
        return mProductId;
    }
}
