package cn.elreza.ko.gp.event;

import android.app.Instrumentation;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.elreza.ko.log.Logger;

/**
 * Worker thread with its own Looper that injects key and motion events through Instrumentation,
 * whose sync methods refuse to run on the main thread.
 */
public class EventTransformThread extends Thread {
    /**
     * the what code of the keyevent message
     */
    public static final int WHAT_KEY_EVENT = 1;
    /**
     * the bundle key of the Parcelable object,use the key to put the KeyEvent to the bundle while sending message.
     */
    public static final String BUNDLE_KEY_KEY_EVENT = "key_event";
    /**
     * the what code of the motionevent message
     */
    public static final int WHAT_MOTION_EVENT = 2;
    /**
     * the bundle key of the Parcelable object,use the key to put the MotionEvent to the bundle while sending message.
     */
    public static final String BUNDLE_KEY_MOTION_EVENT = "motion_event";

    private static final Logger LOG = Logger.getLogger(EventTransformThread.class);

    private EventTransformHandler mHandler;
    private Looper mCurrentLooper;


    @Override
    public void run() {
        super.run();
        Looper.prepare();
        // mHandler exists only once run() reaches here. Until then getHandler() waits for it, so
        // both send methods may be called right after start().
        synchronized (this) {
            mCurrentLooper = Looper.myLooper();
            mHandler = new EventTransformHandler();
            notifyAll();
        }
        LOG.d("Looper is prepared...");
        Looper.loop();
    }

    /**
     * Stopping the Looper discards messages still queued.
     */
    public void quit() {
        if (mCurrentLooper != null) {
            mCurrentLooper.quit();
        }
        if (mMotionEvent != null){
            mMotionEvent.recycle();
        }
    }

    public synchronized EventTransformHandler getHandler() {
        // Returns null only when the thread was never started or has ended.
        while (mHandler == null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return mHandler;
    }

    static class EventTransformHandler extends Handler {

        private Instrumentation mInstrumentation = new Instrumentation();

        public EventTransformHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_KEY_EVENT:
                if (msg.getData() != null) {
                    KeyEvent keyEvent = msg.getData().getParcelable(BUNDLE_KEY_KEY_EVENT);
                    try {
                        // sendKeySync blocks this thread until the event is dispatched. Failures
                        // are only logged, so the loop keeps running.
                        mInstrumentation.sendKeySync(keyEvent);
                        LOG.d("handleMessage: sendKeySync by Instrumentation: " + keyEvent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LOG.e(e);
                    }
                }
                break;
            case WHAT_MOTION_EVENT:
                if (msg.getData() != null) {
                    MotionEvent motionEvent = msg.getData().getParcelable(BUNDLE_KEY_MOTION_EVENT);
                    // A refused injection is only logged, like a key, so the loop keeps running.
                    try {
                        mInstrumentation.sendPointerSync(motionEvent);
                        LOG.d("handleMessage: sendPointerSync by Instrumentation: " + motionEvent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LOG.e(e);
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * send KeyEvent message.
     * @param deviceId : deviceId
     * @param action : action
     * @param keyCode : keyCode
     */
    public void sendMessage4KeyEvent(int deviceId,int action,int keyCode){
        
        int source = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_JOYSTICK;

        // Down time and event time are both now; repeat count, meta state and scan code are zero.
        // The source marks the event as keyboard, D-pad and joystick at once.
        final KeyEvent keyEvent = new KeyEvent(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), action, keyCode, 0,0,
                deviceId,0,KeyEvent.FLAG_FROM_SYSTEM, source);
        //send the key event by message.
        Message msg = Message.obtain();
        msg.what = WHAT_KEY_EVENT;
        msg.getData().putParcelable(BUNDLE_KEY_KEY_EVENT, keyEvent);
        getHandler().sendMessage(msg);
    }

    private MotionEvent mMotionEvent = null;
    /**
     * send MotionEvent message.
     * @param deviceId : deviceId
     * @param x : x-axis value
     * @param y : y-axis value
     */
    public void sendMessage4MotioinEvent(int deviceId,float x,float y){
        // Each call replaces this field, so quit() recycles only the last event obtained here.
        mMotionEvent = MotionEvent.obtain(0,
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_MOVE,
                x,
                y,
                1.0f,
                1.0f,
                0,
                1.0f,
                1.0f,
                deviceId,
                0);
        Message msg = Message.obtain();
        msg.what = WHAT_MOTION_EVENT;
        msg.getData().putParcelable(BUNDLE_KEY_MOTION_EVENT, mMotionEvent);
        getHandler().sendMessage(msg);
    }
}
