/*
 * Stand-in for the YunOS external-device service, which these machines lack: hears stick motion.
 */
package com.yunos.tv.exdeviceservice.client;

import com.yunos.tv.exdeviceservice.motion.JMotionEvent;

public interface OnJMotionListener {
    void onJMotion(JMotionEvent pEvent);
}
