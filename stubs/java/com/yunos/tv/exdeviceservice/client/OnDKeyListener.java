/*
 * Stand-in for the YunOS external-device service, which these machines lack: hears device keys.
 */
package com.yunos.tv.exdeviceservice.client;

import com.yunos.tv.exdeviceservice.keyboard.CombKeyEvent;
import com.yunos.tv.exdeviceservice.keyboard.DKeyEvent;

public interface OnDKeyListener {
    void onDKey(DKeyEvent pEvent);

    void onCombKey(CombKeyEvent pEvent);
}
