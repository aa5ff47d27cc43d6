/*
 * Carries one gamepad input, either a bitmask of pressed keys (T_PADDATA) or an analog stick
 * position, and converts it to and from the EventReq protobuf. newFormPB and buildKOMsg map the
 * same fields, so a round trip keeps eventType, action, emuType and whichever payload the type
 * selects.
 */
package cn.elreza.gamepad.net;

import cn.elreza.gamepad.net.KOMsgProtos.EventReq;
import cn.elreza.gamepad.net.KOMsgProtos.KOMsg;

import java.io.Serializable;

/**
 * event.
 */

public class MEvent implements Serializable {
    private static final long serialVersionUID = 7187586024382292362L;
    public static final int T_UNKNOW = 0;
    public static final int T_PADDATA = 1;
    public static final int T_ANALOG = 2;

    public static final int EMU_T_SYS = 9999;

    public int eventType;
    public int keyCodes;
    public float analogX;
    public float analogY;
    public int action;
    public int emuType;

    /**
     * Bit 28 of keyCodes marks a system key; for example, keyCodes 0x10000003 has it set, so
     * isSysKey returns true.
     */
    public static final int MASK_SYSKEY = (1 << 28);

    public MEvent() {
        this.eventType = T_UNKNOW;

    }

    public MEvent(int data) {
        this.eventType = T_PADDATA;
        keyCodes = data;
    }

    public MEvent(float x, float y) {
        this.eventType = T_ANALOG;
        this.analogX = x;
        this.analogY = y;
    }

    public static MEvent newFormPB(EventReq req) {
        final MEvent event = new MEvent();
        event.eventType = req.getEtype();
        event.action = req.getAction();
        event.emuType = req.getEmuType();

        // Any type other than T_PADDATA, including T_UNKNOW, is read as analog.
        if (event.eventType == T_PADDATA) {
            event.keyCodes = req.getPaddata();
        } else {
            event.analogX = req.getAnalogx();
            event.analogY = req.getAnalogy();
        }

        return event;
    }

    public KOMsg buildKOMsg() {
        KOMsg.Builder komsg = KOMsg.newBuilder();
        EventReq.Builder req = EventReq.newBuilder();
        req.setEtype(eventType);
        req.setAction(action);
        req.setEmuType(emuType);

        if (eventType == T_PADDATA) {
            req.setPaddata(keyCodes);
        } else {
            req.setAnalogx(analogX);
            req.setAnalogy(analogY);
        }

        // Every event is sent as CMD_EVENT_REQ, the command GPServer forwards to its event
        // listener.
        komsg.setCmdtype(IGP.CMD_EVENT_REQ);
        komsg.setEreq(req.build());
        return komsg.build();
    }

    // key data
    public boolean isSysKey() {
        return eventType == T_PADDATA && (keyCodes & MASK_SYSKEY) != 0;
    }
}
