package cn.elreza.ko.gp.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.KeyEvent;

import cn.elreza.ko.log.Logger;

import java.io.Serializable;
import java.util.Locale;

/**
 * 表示按键事件。
 * <p />
 */
public class KOKeyEvent implements Parcelable, Serializable {

    private static final Logger LOG = Logger.getLogger(KOKeyEvent.class);

    /**
     * 实现Parcelable接口所需的Creator。
     */
    public static final Creator<KOKeyEvent> CREATOR = new Creator<KOKeyEvent>() {
        public KOKeyEvent createFromParcel(Parcel source) {
            return new KOKeyEvent(source);
        }

        public KOKeyEvent[] newArray(int size) {
            return new KOKeyEvent[size];
        }
    };

    public int action;
    public int code;
    /**
     * Integer.MIN_VALUE means no device and -1 means no player. Constructors without those
     * arguments keep these defaults.
     */
    public int deviceId = Integer.MIN_VALUE;
    public int playerId = -1;
    public int repeatCount;
    /**
     * Set by no constructor here; it is only carried through the parcel.
     */
    public int originalCode;  //原始的Code

    public GamePad gamePad;

    public KOKeyEvent() {
        super();
    }

    /**
     * The constructor for KOKeyEvent. This constructor creates a KOKeyEvent
     * instance with the default 'ACTION_DOWN' action type, indicating
     * that user holds down a key. And you can specify the key code of
     * this key event.
     *
     * @param pKeyCode
     *     The key code of this key event.
     */
    public KOKeyEvent(int pKeyCode) {
        super();
        this.action = KeyEvent.ACTION_DOWN;
        this.code = pKeyCode;
    }

    /**
     * The constructor for KOKeyEvent.
     *
     * @param pAction
     *     The action type of this key event.
     * @param pKeyCode
     *     The key code of this key event.
     */
    public KOKeyEvent(int pAction, int pKeyCode) {
        this.action = pAction;
        this.code = pKeyCode;
    }

    /**
     * The constructor for KOKeyEvent.
     *
     * @param pAction
     *     The action type of this key event.
     * @param pKeyCode
     *     The key code of this key event.
     * @param pDeviceId
     *     The device ID of this key event which is equal to what used
     *     in android KeyEvent class.
     * @param pPlayerId
     *     The player ID of the gamepad which triggered this key event.
     */
    public KOKeyEvent(
            int pAction,
            int pKeyCode,
            int pDeviceId,
            int pPlayerId) {
        super();
        this.action = pAction;
        this.code = pKeyCode;
        this.deviceId = pDeviceId;
        this.playerId = pPlayerId;
    }

    /**
     * The constructor for KOKeyEvent.
     *
     * @param pAction
     *      The action type of this key event.
     * @param pKeyCode
     *      The key code of this key event.
     * @param pGamePad
     *      The GamePad which this key event triggered from.
     */
    public KOKeyEvent(
            int pAction,
            int pKeyCode,
            GamePad pGamePad) {
        super();
        this.action = pAction;
        this.code = pKeyCode;
        this.gamePad = pGamePad;

        // With a null gamePad, the player and device ids keep their unset defaults.
        if (null != this.gamePad) {
            this.playerId = this.gamePad.playerId;
            this.deviceId = this.gamePad.deviceId;
        }
    }

    /**
     * The read order must match writeToParcel: action, code, deviceId, originalCode, playerId.
     * gamePad and repeatCount are not in the parcel, so gamePad is null here and repeatCount is 0.
     */
    public KOKeyEvent(Parcel source) {
        this.action = source.readInt();
        this.code = source.readInt();
        this.deviceId = source.readInt();
        LOG.d("read gamePad: " + this.gamePad);
        this.originalCode = source.readInt();
        this.playerId = source.readInt();
    }

    
    /**
     * Retrieve a new {@link android.view.KeyEvent} instance ad-hoc, comparing to this.
     * @return new instance of {@link android.view.KeyEvent} ad-hoc.
     */
    public KeyEvent toKeyEvent() {
        // This temporary event only supplies platform defaults for the fields the final event
        // needs.
        KeyEvent res = new KeyEvent(this.action, this.code);
        
        long downTime = res.getDownTime();
        long eventTime = res.getEventTime();
        int repeatCnt = res.getRepeatCount();
        int metaState = res.getMetaState();
        int scanCode = res.getScanCode();
        // The source goes in the source slot below, while this.deviceId fills the device slot.
        int source = res.getSource();
        int flags = res.getFlags();
        
        // 未指定输入来源时使用固定的来源值
        if (source == 0) {
            source = 16778001;
        }
        
        if (eventTime == 0) {
            // A KeyEvent built from action and code alone carries zero times, so the current
            // uptime is used. downTime then equals eventTime, as for a fresh press.
            eventTime = SystemClock.uptimeMillis();
        }
        
        if (downTime == 0) {
            downTime = eventTime;
        }
        
        // FLAG_FROM_SYSTEM is added to whatever flags the temporary event had.
        res = new KeyEvent(downTime, eventTime, this.action, this.code, repeatCnt, metaState,
                this.deviceId, scanCode, flags | KeyEvent.FLAG_FROM_SYSTEM, source);
        
        return res;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor.
        dest.writeInt(this.action);
        dest.writeInt(this.code);
        dest.writeInt(this.deviceId);
        dest.writeInt(this.originalCode);
        dest.writeInt(this.playerId);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "player:%d action:%d, code:%d, deviceId:%d,",
                this.playerId, this.action, this.code, this.deviceId);
    }

}
