/*
 * Event delivery that, before each key or motion event, registers the sending device if the device
 * manager does not yet know it. It then hands the event to the parent delivery. Objects that are
 * not KeyEvent or MotionEvent are rejected with false. The manager is kept under its concrete type
 * so that tryAddGamePad can be called.
 */
package cn.elreza.ko.gp.event;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.elreza.ko.gp.LowerJellyBeanDeviceManagerProvider;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.log.Logger;

/**
 * 低版本系统的事件分发, 分发前先从事件中发现手柄设备.
 * 
 */
public class LowerJellyBeanEventDelivery extends AndroidEventDelivery {

    /**
     * 日志输出.
     */
    private static final Logger LOG = Logger.getLogger(LowerJellyBeanEventDelivery.class);

    /**
     * 设备管理器.
     */
    private LowerJellyBeanDeviceManagerProvider mLowerJellyBeanDeviceManager;

    /**
     * Constructor.
     * 
     * @param pContext Android Context.
     * @param pDeviceManagerProvider 设备管理器.
     */
    public LowerJellyBeanEventDelivery(Context pContext, LowerJellyBeanDeviceManagerProvider pDeviceManagerProvider) {
        // The same manager is stored twice: once as the base provider and once as the concrete
        // type for tryAddGamePad.
        super(pContext, pDeviceManagerProvider);
        mLowerJellyBeanDeviceManager = pDeviceManagerProvider;
    }

    /**
     * @see AndroidEventDelivery#deliverKeyEvent(Object)
     */
    @Override
    public boolean deliverKeyEvent(Object pEventObj) {
        // Discovery runs before the parent delivery, so the pad lookups during delivery can see a
        // pad added here.
        if (pEventObj instanceof KeyEvent) {
            KeyEvent event = (KeyEvent) pEventObj;
            // 从Key事件中查询手柄设备.
            discoverGamePadFromEvent(event);

            // @see AndroidEventDelivery#deliverKeyEvent.
            return super.deliverKeyEvent(pEventObj);
        } else {
            return false;
        }
    }

    /**
     * @see AndroidEventDelivery#deliverMotionEvent(Object)
     */
    @Override
    public boolean deliverMotionEvent(Object pMotionEventObj) {
        if (pMotionEventObj instanceof MotionEvent) {
            MotionEvent event = (MotionEvent) pMotionEventObj;
            // 从Motion事件中查询手柄设备.
            discoverGamePadFromEvent(event);

            // @see AndroidEventDelivery#deliverMotionEvent.
            return super.deliverMotionEvent(pMotionEventObj);
        } else {
            return false;
        }
    }

    /**
     * 通过KEY事件分析出触发该事件的所属设备, 未知设备则尝试添加.
     * 
     * @param pEvent KEY事件.
     */
    private void discoverGamePadFromEvent(KeyEvent pEvent) {
        // getDevice() can return null when the device is no longer present. It is passed to
        // tryAddGamePad as is.
        int deviceId = pEvent.getDeviceId();
        InputDevice device = pEvent.getDevice();
        GamePad pad = mLowerJellyBeanDeviceManager.getGamePad(deviceId);
        if (pad == null) {
            mLowerJellyBeanDeviceManager.tryAddGamePad(device);
        }
    }

    /**
     * 通过MotionEvent事件分析出触发该事件的所属设备, 未知设备则尝试添加.
     * 
     * @param pEvent: Motion事件.
     */
    private void discoverGamePadFromEvent(MotionEvent pEvent) {
        // Same steps as the KeyEvent overload; only the event type differs.
        int deviceId = pEvent.getDeviceId();
        InputDevice device = pEvent.getDevice();
        GamePad pad = mLowerJellyBeanDeviceManager.getGamePad(deviceId);
        if (pad == null) {
            mLowerJellyBeanDeviceManager.tryAddGamePad(device);
        }
    }
}
