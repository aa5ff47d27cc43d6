/*
 * Stand-in for the YunOS external-device service, which these machines lack. Devices are given to
 * it with connectDevice and disconnectDevice, which it reports to its device listener; their keys
 * and motion, given with deliverKey and deliverMotion, go to the key and motion listeners. Nothing
 * is reported between deinit and the next init.
 */
package com.yunos.tv.exdeviceservice.client;

import android.content.Context;

import com.yunos.tv.exdeviceservice.exdevice.EXDeviceEvent;
import com.yunos.tv.exdeviceservice.keyboard.DKeyEvent;
import com.yunos.tv.exdeviceservice.motion.JMotionEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EXDeviceManager {
    private static EXDeviceManager sInstance;

    private final Map<Integer, EXDevice> mDevices = new LinkedHashMap<Integer, EXDevice>();
    private boolean mInited;
    private OnEXDeviceListener mDeviceListener;
    private OnDKeyListener mKeyListener;
    private OnJMotionListener mMotionListener;

    public interface InitListener {
        void onSuccess();

        void onFailed();
    }

    public static synchronized EXDeviceManager getInstance() {
        if (sInstance == null) {
            sInstance = new EXDeviceManager();
        }
        return sInstance;
    }

    public synchronized void init(Context pContext, InitListener pListener) {
        mInited = true;
        if (pListener != null) {
            pListener.onSuccess();
        }
    }

    public synchronized void deinit() {
        mInited = false;
    }

    public synchronized void setOnEXDeviceListener(OnEXDeviceListener pListener) {
        mDeviceListener = pListener;
    }

    public synchronized void setOnDKeyListener(OnDKeyListener pListener) {
        mKeyListener = pListener;
    }

    public synchronized void setOnJMotionListener(OnJMotionListener pListener) {
        mMotionListener = pListener;
    }

    /** The service's filters; this stand-in reports every device and event it is given. */
    public void setExpectedDeviceProperty(boolean pKeyboard, long pProperty, boolean pMotion) {
    }

    public void setEnableSysEventMode(boolean pEnable) {
    }

    public synchronized List<EXDevice> getDeviceList() {
        return new ArrayList<EXDevice>(mDevices.values());
    }

    public synchronized EXDevice getDevice(int pDeviceId) {
        return mDevices.get(pDeviceId);
    }

    public void connectDevice(EXDevice pDevice) {
        OnEXDeviceListener listener;
        synchronized (this) {
            mDevices.put(pDevice.getDeviceId(), pDevice);
            listener = mInited ? mDeviceListener : null;
        }
        if (listener != null) {
            listener.onEXDevice(new EXDeviceEvent(pDevice.getDeviceId(), 2));
        }
    }

    public void disconnectDevice(int pDeviceId) {
        OnEXDeviceListener listener;
        synchronized (this) {
            mDevices.remove(pDeviceId);
            listener = mInited ? mDeviceListener : null;
        }
        if (listener != null) {
            listener.onEXDevice(new EXDeviceEvent(pDeviceId, 0));
        }
    }

    public void deliverKey(DKeyEvent pEvent) {
        OnDKeyListener listener;
        synchronized (this) {
            listener = mInited ? mKeyListener : null;
        }
        if (listener != null) {
            listener.onDKey(pEvent);
        }
    }

    public void deliverMotion(JMotionEvent pEvent) {
        OnJMotionListener listener;
        synchronized (this) {
            listener = mInited ? mMotionListener : null;
        }
        if (listener != null) {
            listener.onJMotion(pEvent);
        }
    }
}
