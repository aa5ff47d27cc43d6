package cn.elreza.ko.gp.vo;

import android.view.KeyEvent;

import cn.elreza.ko.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 组合按键事件。
 *
 */
public class KOCombKeyEvent extends KOKeyEvent implements Serializable {

    private static final long serialVersionUID = 6746370344636250443L;

    private static final Logger LOG = Logger.getLogger(KOCombKeyEvent.class);

    /**
     * This field hides the inherited gamePad, so code holding the event as a KOKeyEvent reads the
     * superclass field, not this one.
     */
    public GamePad gamePad;

    /**
     * Key codes that make up the combination, in the order they were added.
     */
    private List<Integer> mKeyCodes = new ArrayList<Integer>();
    private List<Integer> mOriginalKeyCodes = new ArrayList<Integer>();

    /**
     * The default constructor.
     */
    public KOCombKeyEvent() {
        super();
        // The default instance has an empty key list and code 0 until keys are added.
        this.action = KeyEvent.ACTION_DOWN;
    }

    /**
     * The constructor.
     *
     * @param pKeyCode    合组键的按键键值。
     * @param pDeviceId   合组键的按键手柄的设备ID。
     * @param pPlayerId   合组键的按键手柄的玩家索引。
     */
    public KOCombKeyEvent(
            int pKeyCode,
            int pDeviceId,
            int pPlayerId) {
        super(
                KeyEvent.ACTION_DOWN,
                pKeyCode,
                pDeviceId,
                pPlayerId);

        // A single-key combination keeps its key both in code and as the only list entry.
        this.mKeyCodes.add(pKeyCode);
    }

    /**
     * The constructor.
     *
     * @param pDeviceId
     *     The combination key's device ID.
     * @param pKeyCodes
     *     The combination key's key codes. Each represents a single
     *     key code.
     */
    public KOCombKeyEvent(
            int pDeviceId,
            Integer... pKeyCodes) {
        this(pDeviceId, 0, pKeyCodes);
    }

    /**
     * The constructor.
     *
     * @param pDeviceId
     *      The combination key's device ID.
     * @param pPlayerId
     *     The player index of gamepad who triggered this combination key.
     * @param pKeyCodes
     *     The combination key's key codes. Each represents a single
     *     key code.
     */
    public KOCombKeyEvent(
            int pDeviceId,
            int pPlayerId,
            Integer... pKeyCodes) {
        // code mirrors the first key code, or is 0 when none are given, so readers of code alone
        // see the leading key.
        super(KeyEvent.ACTION_DOWN,
                (null != pKeyCodes && pKeyCodes.length > 0) ? pKeyCodes[0] : 0,
                pDeviceId, pPlayerId);

        this.mKeyCodes.addAll(Arrays.asList(pKeyCodes));
    }

    /**
     * The function to query all the element key codes in this combination key.
     *
     * @return A list of all the element key codes.
     */
    public List<Integer> getKeys() {
        // Returns the live list, so changes made through it change this event.
        return this.mKeyCodes;
    }

    /**
     * The function to record all thoses key codes to original. 看方法名，自动内部将mKeyCodes->mOriginalKeyCodes
     */
    public void backupKeyCodes2Original() {
        // Clearing first keeps repeated backups from piling up. Copying element by element means
        // later addKey calls do not reach the backup.
        this.mOriginalKeyCodes.clear();

        for (int keyCode : this.mKeyCodes) {
            this.mOriginalKeyCodes.add(keyCode);
        }
    }

    /**
     * The function to query all the element original key codes in this combination key.
     *
     * @return A list of all the element original key codes.
     */
    public List<Integer> getOriginalKeyCodes() {
        return this.mOriginalKeyCodes;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // An event with no keys prints as an empty string.
        if (mKeyCodes.size() > 0) {
            sb.append("Action=ACTION_DOWN, KeyCodes = {");
            for (int i = 0; i < mKeyCodes.size(); i++) {
                if (i != mKeyCodes.size() - 1) {
                    sb.append(mKeyCodes.get(i) + " , ");
                } else {
                    sb.append(mKeyCodes.get(i));
                }
            }
            sb.append("}");
        }
        return sb.toString();
    }

    /**
     * Appends to the list only; code keeps the first key.
     */
    public void addKey(int newKeyCode) {
        this.mKeyCodes.add(newKeyCode);
    }

}
