/*
 * Device manager provider for the older input path. It does no device monitoring, so devices are
 * fed in through tryAddGamePad. A device counts as a pad when its source bits hold the full
 * joystick or gamepad source. Such a device becomes a GamePad carrying its id and name, which is
 * handed to the inherited addGamePad. Event delivery is a LowerJellyBeanEventDelivery bound to
 * this provider.
 */
package cn.elreza.ko.gp;

import android.content.Context;
import android.view.InputDevice;

import cn.elreza.ko.gp.event.BaseEventDelivery;
import cn.elreza.ko.gp.event.LowerJellyBeanEventDelivery;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.log.Logger;

import java.lang.reflect.Method;

public class LowerJellyBeanDeviceManagerProvider extends BaseDeviceManagerProvider {
    private static final Logger LOG = Logger.getLogger(LowerJellyBeanDeviceManagerProvider.class);

    public LowerJellyBeanDeviceManagerProvider(Context pCtx) {
        super(pCtx);
    }

    /**
     * No listener is installed, so callers must push devices in through tryAddGamePad.
     */
    @Override
    public void startMonitor() {
        // Do nothing.
    }

    @Override
    public void stopMonitor() {
        // Do nothing.
    }

    @Override
    public BaseEventDelivery onCreateEventDelivery() {
        return new LowerJellyBeanEventDelivery(getContext(), this);
    }

    /**
     * Returns true only when a non-null device passes isGamePadValid and is added; any non-null
     * device is logged either way.
     */
    public boolean tryAddGamePad(InputDevice pDevice) {
        boolean isAdd = false;
        if (pDevice != null) {
            logDeviceInfo(pDevice);
            if (isGamePadValid(pDevice)) {
                addGamePad(pDevice);
                isAdd = true;
            }
        }

        return isAdd;
    }

    public boolean isGamePadValid(InputDevice pDevice) {
        return isGamePad(pDevice);
    }

    /**
     * Each test masks with the whole constant and compares against it, so every bit of that
     * constant, its class bit included, must be set.
     */
    public boolean isGamePad(InputDevice pDevice) {
        boolean isGp = false;
        int source = pDevice.getSources();

        // Verify that the device has gamepad buttons, control sticks, or both.
        if (((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                || ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {
            isGp = true;
        }
        return isGp;
    }

    /**
     * Any failure of the reflective lookup or call, including a null result that cannot unbox, is
     * logged and gives false.
     */
    public boolean isExtenalGamePad(InputDevice device) {
        boolean isExtenal = false;
        try {
            Method method = InputDevice.class.getMethod("isExternal");
            isExtenal = (Boolean) method.invoke(device);
        } catch (Exception e) {
            LOG.e("Can't get isExtenal attr (" + e.getMessage() + ")");
        }

        return isExtenal;
    }

    private void logDeviceInfo(InputDevice device) {
        // Pads log at info level, other devices at debug level.
        if (isGamePadValid(device)) {
            LOG.i("================================================");
            LOG.i(device.toString());
            LOG.i("================================================");
        } else {
            LOG.d("================================================");
            LOG.d(device.toString());
            LOG.d("================================================");
        }
    }

    /**
     * Only the id and name are set; the inherited GamePad overload does the rest.
     */
    private void addGamePad(InputDevice device) {
        GamePad pad = new GamePad();
        pad.deviceId = device.getId();
        pad.name = device.getName();
        addGamePad(pad);
    }

}
