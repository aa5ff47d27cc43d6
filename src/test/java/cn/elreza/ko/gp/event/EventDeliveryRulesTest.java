/*
 * Tests the key rules of the BaseEventDelivery held by an AndroidInputManagerProvider: mapping
 * through a pad's key map, the conversion of pad buttons into remote keys in system mode, and
 * dropping a BACK that follows another key too soon. Further tests cover bit-mask events from a
 * VirtualGamePadManagerProvider pad and cancelling a Combo from another thread. One Handler
 * records each delivered key as "action:code". The pad helper builds and registers pads, and press
 * clears that record and sends only downs. Pads are cleared after each test.
 */
package cn.elreza.ko.gp.event;

import android.app.Application;
import android.view.KeyEvent;

import cn.elreza.gamepad.net.MEvent;
import cn.elreza.ko.gp.AndroidInputManagerProvider;
import cn.elreza.ko.gp.VirtualGamePadManagerProvider;
import cn.elreza.ko.gp.vo.Combo;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.gp.vo.KOKeyEvent;
import cn.elreza.ko.gp.vo.KOKeyMap;
import cn.elreza.ko.gp.vo.KOKeyMapEntry;
import cn.elreza.ko.testing.PadRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventDeliveryRulesTest {

    static class Handler extends PadRecorder {
        final List<String> keys = new ArrayList<>();

        @Override public boolean handleKOKeyEvent(KOKeyEvent e) { keys.add(e.action + ":" + e.code); return true; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidInputManagerProvider provider = new AndroidInputManagerProvider(app);
    private final BaseEventDelivery delivery = provider.getEventDelivery();
    private final Handler handler = new Handler();

    {
        // JUnit makes a new instance for each test, so each test gets its own provider, delivery
        // and handler, wired here.
        delivery.setEventHandler(handler);
    }

    @After
    public void clear() {
        provider.clearGamePads();
    }

    /**
     * Arguments after the name are KO code and raw code pairs; with none, the pad keeps whatever
     * keyMapInfo it was built with, and an odd count fails on the missing raw code.
     */
    private GamePad pad(int pId, String pName, int... pKoRawPairs) {
        GamePad pad = new GamePad();
        pad.deviceId = pId;
        pad.name = pName;
        if (pKoRawPairs.length > 0) {
            pad.keyMapInfo = new KOKeyMap();
            pad.keyMapInfo.mappingList = new ArrayList<>();
            for (int i = 0; i < pKoRawPairs.length; i += 2) {
                pad.keyMapInfo.mappingList.add(new KOKeyMapEntry(pKoRawPairs[i], pKoRawPairs[i + 1]));
            }
        }
        provider.addGamePad(pad);
        return pad;
    }

    /**
     * Returns a copy, so the record can be cleared by the next call without changing earlier
     * results.
     */
    private List<String> press(int pDeviceId, int... pCodes) {
        handler.keys.clear();
        for (int code : pCodes) {
            delivery.deliverKeyEvent(new KeyEvent(0, 0, ACTION_DOWN, code, 0, 0, pDeviceId, 0));
        }
        return new ArrayList<>(handler.keys);
    }

    private static List<String> downs(int... pCodes) {
        List<String> out = new ArrayList<>();
        for (int code : pCodes) {
            out.add(ACTION_DOWN + ":" + code);
        }
        return out;
    }

    @Test
    public void keysGoThroughThePadsMapAndSystemModeTurnsPadButtonsIntoRemoteKeys() {
        // Pad 11 maps raw BUTTON_1, 2 and 3 to BUTTON_A, B and L1; BUTTON_4 has no entry and
        // passes through unchanged.
        pad(11, "Mapped", KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_1,
                KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_2, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_3);
        pad(12, "Microsoft X-Box 360 pad", KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_SELECT);
        pad(13, "Standard", KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_1).haveStandardKeys = true;

        delivery.setEventMode(BaseEventDelivery.EVENT_MODE_GAME);
        assertEquals(downs(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_4),
                press(11, KeyEvent.KEYCODE_BUTTON_1, KeyEvent.KEYCODE_BUTTON_4));
        // an Xbox pad's BACK is its SELECT, looked up in its map as SELECT
        assertEquals(downs(KeyEvent.KEYCODE_BUTTON_Y), press(12, KeyEvent.KEYCODE_BACK));
        // A pad marked with standard keys passes raw BUTTON_1 through even though its map has an
        // entry for it.
        assertEquals(downs(KeyEvent.KEYCODE_BUTTON_1), press(13, KeyEvent.KEYCODE_BUTTON_1));

        delivery.setEventMode(BaseEventDelivery.EVENT_MODE_SYSTEM);
        // In system mode pad 11's BUTTON_1, 2 and 3 come out as DPAD_CENTER, BACK and MENU.
        // Unmapped R1 also becomes BACK, while BUTTON_X is left as it is.
        assertEquals(downs(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_X),
                press(11, KeyEvent.KEYCODE_BUTTON_1, KeyEvent.KEYCODE_BUTTON_2, KeyEvent.KEYCODE_BUTTON_3,
                        KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_X));
    }

    @Test
    public void anUnconvertedBackRightAfterAnotherKeyIsDroppedButNotLaterNorItsUpNorFromAVirtualPad() throws Exception {
        delivery.setEventMode(BaseEventDelivery.EVENT_MODE_GAME);
        pad(14, "Plain");
        // The BACK sent right after X is dropped.
        assertEquals(downs(KeyEvent.KEYCODE_BUTTON_X), press(14, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BACK));
        // After this pause the next BACK counts as late and is delivered.
        Thread.sleep(150);
        assertEquals(downs(KeyEvent.KEYCODE_BACK), press(14, KeyEvent.KEYCODE_BACK));
        // Up events are not dropped.
        delivery.deliverKeyEvent(new KeyEvent(0, 0, ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 14, 0));
        assertEquals(Arrays.asList(ACTION_DOWN + ":" + KeyEvent.KEYCODE_BACK, ACTION_UP + ":" + KeyEvent.KEYCODE_BACK), handler.keys);
        // A virtual pad's BACK is kept even straight after another key.
        pad(15, "Phone").isVirtual = true;
        assertEquals(downs(KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BACK),
                press(15, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void virtualPadBitsBecomeDownsAndUpsAndASystemKeyKeepsItsAction() {
        VirtualGamePadManagerProvider virtual = new VirtualGamePadManagerProvider(app);
        BaseEventDelivery phone = virtual.getEventDelivery();
        phone.setEventHandler(handler);
        phone.setEventMode(BaseEventDelivery.EVENT_MODE_GAME);
        GamePad pad = new GamePad();
        pad.name = "phone";
        pad.sAddress = new InetSocketAddress("127.0.0.1", 40000);
        virtual.addGamePad(pad);

        // Each MEvent carries the full set of held bits: bits 4 and 5 give downs for BUTTON_A and
        // B, and the next event, with only bit 5, releases A.
        phone.deliverKeyEvent(new Object[] {pad, new MEvent((1 << 4) | (1 << 5))});
        phone.deliverKeyEvent(new Object[] {pad, new MEvent(1 << 5)});
        // With MASK_SYSKEY set, the low bits carry a key code, and the event's own action is used.
        MEvent back = new MEvent(MEvent.MASK_SYSKEY | KeyEvent.KEYCODE_BACK);
        back.action = ACTION_UP;
        phone.deliverKeyEvent(new Object[] {pad, back});
        assertEquals(Arrays.asList(ACTION_DOWN + ":" + KeyEvent.KEYCODE_BUTTON_A, ACTION_DOWN + ":" + KeyEvent.KEYCODE_BUTTON_B,
                ACTION_UP + ":" + KeyEvent.KEYCODE_BUTTON_A, ACTION_UP + ":" + KeyEvent.KEYCODE_BACK), handler.keys);
        // The virtual pad list is static, so the pad added here is removed before other tests run.
        VirtualGamePadManagerProvider.getVirtualGamePads().clear();
    }

    @Test
    public void aComboCancelledFromAnotherThreadStopsItsPlaybackAndLeavesTheCallerUninterrupted() throws Exception {
        Combo combo = new Combo(Combo.DEFAULT_JOSN_COMMBO_SEQUENCE);
        // Playback runs on its own thread so this thread can cancel it partway.
        Thread playback = new Thread(() -> combo.launch(null, handler));
        playback.start();
        Thread.sleep(50);
        combo.cancle();
        // Thread.interrupted also clears the flag; false shows cancelling did not interrupt the
        // calling thread.
        assertEquals(false, Thread.interrupted());
        playback.join(100);
        // Only the first step of the default sequence, a DPAD_DOWN press and release, played
        // before the cancel, and the thread ended within the join.
        assertEquals(Arrays.asList(false, Arrays.asList(ACTION_DOWN + ":" + KeyEvent.KEYCODE_DPAD_DOWN, ACTION_UP + ":" + KeyEvent.KEYCODE_DPAD_DOWN)),
                Arrays.asList(playback.isAlive(), handler.keys));
    }
}
