/*
 * Turns Android KeyEvent and MotionEvent objects, plus the KOMotionEvent value type, into the base
 * class's onKeyEvent and onMotionEvent calls or the event handler. Each Android path takes the
 * device identifier from the event's InputDevice. It uses the descriptor on Jelly Bean and later,
 * the device name before that, and an empty string when the event has no device. Motion events
 * also carry a snapshot of every axis the device reports, keyed by axis constant.
 */
package cn.elreza.ko.gp.event;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.elreza.ko.gp.BaseDeviceManagerProvider;
import cn.elreza.ko.gp.vo.KOMotionEvent;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.AppUtils;

import java.util.List;

/**
 * 键盘消息、手柄事件传递类. <br/>
 * Android原生版本的手柄事件传递类. 用于Android原生手柄的监听和事件传递
 *
 * @see cn.elreza.ko.gp.event.BaseEventDelivery
 * @see cn.elreza.ko.gp.AlibabaExDeviceManagerProvider
 * @see cn.elreza.ko.gp.event.VirtualGamePadEventDelivery
 */
public class AndroidEventDelivery extends BaseEventDelivery {
    private static final Logger LOG = Logger.getLogger(AndroidEventDelivery.class);

    public AndroidEventDelivery(Context pCtx, BaseDeviceManagerProvider pDeviceManagerProvider) {
        super(pCtx, pDeviceManagerProvider);
    }

    public AndroidEventDelivery(Context pCtx, BaseDeviceManagerProvider pDeviceManagerProvider, IEventHandler pHandler) {
        super(pCtx, pDeviceManagerProvider, pHandler);
    }

    /**
     * Input that is not a KeyEvent is logged and returns false. Otherwise the result of onKeyEvent
     * is returned, with device id, action, key code and repeat count taken straight from the
     * event.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean deliverKeyEvent(Object pEventObj) {
        boolean handled = false;
        if (pEventObj instanceof KeyEvent) {
            KeyEvent event = (KeyEvent) pEventObj;
            String identifier = "";
            InputDevice dev = event.getDevice();
            if (dev != null) {
                // getDescriptor exists from API 16 on, so older versions fall back to the device
                // name, and @TargetApi only silences the lint check.
                if (AppUtils.isJellyBeanUpperVersion()) {
                    identifier = dev.getDescriptor();
                } else {
                    identifier = dev.getName();
                }
            }
            handled = onKeyEvent(event.getDeviceId(), identifier, event.getAction(),
                    event.getKeyCode(), event.getRepeatCount());
        } else {
            LOG.e("Param pEventObj should be type of 'KeyEvent'.");
        }
        return handled;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean deliverMotionEvent(Object pMotionEventObj) {
        boolean handled = false;
        if (pMotionEventObj != null) {
            if (pMotionEventObj instanceof MotionEvent) {
                MotionEvent event = (MotionEvent) pMotionEventObj;
                String identifier = "";
                InputDevice dev = event.getDevice();
                SparseArray<Float> axisValues = new SparseArray<Float>();
                if (dev != null) {
                    if (AppUtils.isJellyBeanUpperVersion()) {
                        identifier = dev.getDescriptor();
                    } else {
                        identifier = dev.getName();
                    }
                    // Every axis in the device's motion ranges is read from this event, so axes
                    // the device lacks never appear in the map.
                    List<InputDevice.MotionRange> motionRanges = dev.getMotionRanges();
                    for (InputDevice.MotionRange motionRange : motionRanges) {
                        int key = motionRange.getAxis();
                        float value = event.getAxisValue(key);
                        axisValues.put(key, value);
                        LOG.d("axisValues: put ( " + key + ", " + value + ")");
                    }
                    LOG.d("axisValues: size = " + axisValues.size() + ", deliverMotionEvent: deviceId = " + dev.getId());
                } else {
                    LOG.w("deliverMotionEvent: device of MotionEvent is NULL!");
                }
                // Without a device, the map and the identifier stay empty, yet the event is still
                // reported with its X and Y.
                handled = onMotionEvent(event.getDeviceId(),
                        identifier, event.getX(), event.getY(), axisValues);
            } else if (pMotionEventObj instanceof KOMotionEvent) {
                KOMotionEvent motionEvent = (KOMotionEvent) pMotionEventObj;
                // This loop only logs the axes, and the values travel inside motionEvent itself.
                if (motionEvent.axisValues != null) {
                    int size = motionEvent.axisValues.size();
                    for (int i = 0; i < size; i++) {
                        int key = motionEvent.axisValues.keyAt(i);
                        float value = motionEvent.axisValues.valueAt(i);
                        LOG.d("axisValues: ( " + key + ", " + value + ")");
                    }
                }
                // [找到正确的GamePad对象]
                motionEvent.gamePad = findCorrectGamePad(motionEvent.deviceId, motionEvent.gamePad.getIdentifier());
                // A pad that is not in a supported mode is logged and the method returns false. A
                // supported one reaches the handler if one is set.
                if (motionEvent.gamePad.isModeSupported) {
                    if (mEventHandler != null) {
                        handled = mEventHandler.handleKOMotionEvent(motionEvent);
                    }
                } else {
                    LOG.d("gamePad is not in Supported mode, ignore: " + motionEvent);
                }
            }
        }
        // Null or any other object type falls through and returns false.
        return handled;
    }
}
