/*
 * Stand-in for the YunOS external-device service, which these machines lack: hears devices come
 * and go.
 */
package com.yunos.tv.exdeviceservice.client;

import com.yunos.tv.exdeviceservice.exdevice.EXDeviceEvent;

public interface OnEXDeviceListener {
    void onEXDevice(EXDeviceEvent pEvent);
}
