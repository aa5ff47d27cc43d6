/*
 * Receives gamepad key and motion callbacks from the EXDeviceManager client and turns them into
 * the onKeyEvent and onMotionEvent calls inherited from AndroidEventDelivery. onDKey filters
 * near-duplicate key events and keeps its own repeat count for each device and key. onJMotion
 * packs stick and hat axes into a SparseArray. Behaviour also depends on the sensor SDK version.
 * From 2.2 up, Android motion events from devices the client does not know are dropped. Below 2.2,
 * a new pad is added from its Android input device when it first presses a key. pause and resume
 * stop and replace the transform thread.
 */
package cn.elreza.ko.gp.event;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.elreza.ko.gp.AlibabaExDeviceManagerProvider;
import cn.elreza.ko.gp.BaseDeviceManagerProvider;
import cn.elreza.ko.gp.misc.GamePadUtils;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.AppUtils;
import cn.elreza.ko.util.VersionUtils;

import com.yunos.tv.exdeviceservice.client.EXDevice;
import com.yunos.tv.exdeviceservice.client.EXDeviceManager;
import com.yunos.tv.exdeviceservice.client.OnDKeyListener;
import com.yunos.tv.exdeviceservice.client.OnJMotionListener;
import com.yunos.tv.exdeviceservice.keyboard.CombKeyEvent;
import com.yunos.tv.exdeviceservice.keyboard.DKeyEvent;
import com.yunos.tv.exdeviceservice.motion.JMotionEvent;

/**
 * Alibaba键盘消息、手柄事件传递类. <br/>
 * Alibaba版本的手柄事件传递类. 用于阿里手柄的监听和事件传递
 *
 * @see cn.elreza.ko.gp.event.AndroidEventDelivery
 * @see cn.elreza.ko.gp.AlibabaExDeviceManagerProvider
 */
public class AlibabaEventDelivery extends AndroidEventDelivery implements OnDKeyListener, OnJMotionListener {
    private static final Logger LOG = Logger.getLogger(AlibabaEventDelivery.class);
    /**
     * 阿里事件转换线程
     */
    private EventTransformThread mEventTransformThread;
    private AlibabaExDeviceManagerProvider mAlibabaExDeviceProvider;
    public boolean isSensorVersion2_2Upper;
    /**
     * Window in milliseconds within which an identical key event counts as a duplicate.
     */
    private static final int MIN_DKEY_DELAY = 50;
    /**
     * Together with mLastDKeyIdentifier, remembers only the last handled key event across all
     * devices.
     */
    private long mLastDKeyActionTime = 0;
    private String mLastDKeyIdentifier = "";
    /**
     * Maps a device-and-key value to its repeat count. An entry exists while a key-down has been
     * recorded and no key-up has arrived yet.
     */
    private SparseIntArray mKeyDownRepeatCounts = new SparseIntArray();

    /**
     * 阿里事件传递类,用于手柄和键盘事件的传递
     */
    public AlibabaEventDelivery(Context pCtx, BaseDeviceManagerProvider pDeviceManagerProvider) {
        super(pCtx, pDeviceManagerProvider);
        init(pDeviceManagerProvider);
    }

    public AlibabaEventDelivery(Context pCtx, BaseDeviceManagerProvider pDeviceManagerProvider, IEventHandler pEventHandler) {
        super(pCtx, pDeviceManagerProvider, pEventHandler);
        init(pDeviceManagerProvider);
    }

    private void init(BaseDeviceManagerProvider pDeviceManagerProvider) {
        mAlibabaExDeviceProvider = ((AlibabaExDeviceManagerProvider) pDeviceManagerProvider);
        mEventTransformThread = new EventTransformThread();
    }

    @Override
    public void onDKey(DKeyEvent dKeyEvent) {
        int deviceId = dKeyEvent.getDeviceId();
        DKeyEvent.DKeyData keyData = dKeyEvent.getEventData();
        // One DKeyEvent can carry several actions, and each entry is filtered and reported on its
        // own.
        for (int i = 0; i < keyData.mSize; i++) {
            int action = keyData.mActions[i];
            int keyCode = keyData.mKeyCodes[i];

            // The identifier combines key code, action and device, so only an exact repeat of the
            // last event is suppressed.
            String currentDKeyIdentifier = keyCode + ",action:" + action + ", deviceID=" + deviceId;
            boolean needHandle = false;
            long currentTime = System.currentTimeMillis();
            // Skip an identical key event repeated within MIN_DKEY_DELAY ms
            if (!mLastDKeyIdentifier.equals(currentDKeyIdentifier)
                    || (currentTime - mLastDKeyActionTime > MIN_DKEY_DELAY)) {
                // Example: a key-down at t=1000 is handled, the same key-down at t=1030 is
                // skipped, and at t=1060 it is handled again because the gap is over 50.
                needHandle = true;
                mLastDKeyActionTime = currentTime;
                mLastDKeyIdentifier = currentDKeyIdentifier;
            }

            if (needHandle) {
                LOG.d("onDKey: " + currentDKeyIdentifier);
                // Calculate RepeatCount, counted apart for each device and key
                final int countKey = deviceId * 1000 + keyCode;
                // The default of -1 means no key-down is recorded for this device and key.
                int repeatCount = mKeyDownRepeatCounts.get(countKey, -1);
                if (repeatCount == -1) {
                    // The first event for a key reports 0; only a key-down stores it.
                    ++repeatCount;
                    // A key-up with no stored count is reported with 0 and stores nothing.
                    if (action == KeyEvent.ACTION_DOWN) {
                        mKeyDownRepeatCounts.put(countKey, repeatCount);
                    }
                    LOG.d("Add RepeatCount for: " + keyCode);
                } else { // Exists
                    // A key-up with a stored count reports the last count and then drops the
                    // entry.
                    if (action == KeyEvent.ACTION_UP) {
                        mKeyDownRepeatCounts.delete(countKey);
                        LOG.d("Clear RepeatCount for: " + keyCode);
                    } else {
                        // Example: down, down, down report 0, 1 and 2, and the following up
                        // reports 2.
                        LOG.d("RepeatCount = " + (++repeatCount) + " for: " + keyCode);
                        mKeyDownRepeatCounts.put(countKey, repeatCount);
                    }
                }
                // Listen to KeyEvent and Handle Event
                EXDevice exDevice = EXDeviceManager.getInstance().getDevice(deviceId);
                String identifier = GamePadUtils.generateIdentifier(exDevice);
                // A center key from the device whose identifier equals this fixed string is logged
                // and dropped. Other keys from that device pass through.
                if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode && identifier.equalsIgnoreCase("485d69228e24f5e46da1598745890b214130dbc4")){
                    LOG.w("onDKey repeat albabasdk event,had be ignore:" + dKeyEvent);
                } else {
                    onKeyEvent(deviceId, identifier, action, keyCode, repeatCount);
                }
            }

        }
    }

    @Override
    public void onCombKey(CombKeyEvent cbe) {
    }

    @Override
    public void onJMotion(JMotionEvent jEvent) {
        int deviceId = jEvent.getDeviceId();
        JMotionEvent.JMotionData motionData = jEvent.getEventData();
        // Values at indices 0, 1, 6 and 7 are read as X, Y, hat X and hat Y.
        float axisX = motionData.getValue(0);
        float axisY = motionData.getValue(1);
        float axisHATX = motionData.getValue(6);
        float axisHATY = motionData.getValue(7);
        LOG.d("onJMotion : axisX=" + axisX + " axisY=" + axisY + " axisHATX="
                + axisHATX + " axisHATY=" + axisHATY + " jEvent:" + jEvent);
        // X and Y must both be valid, otherwise the whole event is ignored, hat values included.
        if (!(JMotionEvent.JMotionData.isValidValue(axisX) && JMotionEvent.JMotionData.isValidValue(axisY))) {
            return;
        }

        // Report Event.
        EXDevice exDevice = EXDeviceManager.getInstance().getDevice(deviceId);
        String identifier = GamePadUtils.generateIdentifier(exDevice);

        SparseArray<Float> axisValues = new SparseArray<Float>();
        axisValues.put(MotionEvent.AXIS_X, axisX);
        axisValues.put(MotionEvent.AXIS_Y, axisY);

        // 3.4E38F marks a missing hat axis value
        if (axisHATX != 3.4E38F) {
            axisValues.put(MotionEvent.AXIS_HAT_X, axisHATX);
        }
        if (axisHATY != 3.4E38F) {
            axisValues.put(MotionEvent.AXIS_HAT_Y, axisHATY);
        }

        int eventMode = getEventMode();
        if (eventMode == EVENT_MODE_SYSTEM) {
            onMotionEvent(deviceId, identifier, axisX, axisY, axisValues);
        } else {
            onMotionEvent(deviceId, identifier, axisX, axisY, axisValues);
        }
    }

    @Override
    public void setEventMode(int pMode) {
        super.setEventMode(pMode);
        LOG.d("setEventMode: " + pMode);
        // Called on every mode change, so motion-to-key conversion is on only in system mode.
        if (pMode == EVENT_MODE_SYSTEM) {
            // [启用将方向键转成Key事件的机制]
            setConvertMotion2KeyEnable(true);
        } else {
            // [关闭将方向键转成Key事件的机制]
            setConvertMotion2KeyEnable(false);
        }
    }

    @Override
    public void resume() {
        super.resume();
        // Each resume starts a new thread object, and pause quits the current one and clears the
        // field.
        mEventTransformThread = new EventTransformThread();
        mEventTransformThread.start();
    }

    @Override
    public void pause() {
        super.pause();
        if (mEventTransformThread != null) {
            mEventTransformThread.quit();
            mEventTransformThread = null;
        }
    }

    @Override
    public boolean deliverMotionEvent(Object pMotionEventObj) {
        if (pMotionEventObj instanceof MotionEvent) {
            MotionEvent event = (MotionEvent) pMotionEventObj;
            final int deviceId = event.getDeviceId();
            EXDevice device = EXDeviceManager.getInstance().getDevice(deviceId);
            // From SDK 2.2 up, motion events whose device the client cannot find are dropped.
            // Below 2.2 they all reach the base delivery.
            if (isSensorVersion2_2Upper() && device == null) {
                LOG.d("EXDevice is not found: " + deviceId + ", ignored.");
            } else {
                super.deliverMotionEvent(pMotionEventObj);
            }
        }
        // Returns true whether or not the event was passed on.
        return true;
    }

    @Override
    protected boolean discoverNewGamePad(int pDeviceId, String pDescriptor, int pKeyAction, int pKeyCode) {
        // Runs only below SDK 2.2 on Jelly Bean or later. Otherwise no pad is discovered here and
        // false is returned.
        if (!isSensorVersion2_2Upper() && AppUtils.isJellyBeanUpperVersion()) {
            final InputDevice inputDevice = InputDevice.getDevice(pDeviceId);
            if (inputDevice != null && mAlibabaExDeviceProvider.isGamePadValid(inputDevice)) {
                GamePad gamePad = GamePad.from(inputDevice);
                boolean added = mAlibabaExDeviceProvider.addGamePad(gamePad);
                // Android monitoring starts after the add attempt, whether or not it succeeded.
                mAlibabaExDeviceProvider.startAndroidMonitor();
                return added;
            }
        }
        return false;
    }

    public static boolean isSensorVersion2_2Upper() {
        return VersionUtils.compare(AlibabaExDeviceManagerProvider.sensorSdkVersion, "2.2") >= 0;
    }

    public static boolean isSensorVersion2_4Upper() {
        return VersionUtils.compare(AlibabaExDeviceManagerProvider.sensorSdkVersion, "2.40") >= 0;
    }
}
