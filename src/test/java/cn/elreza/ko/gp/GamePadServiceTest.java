/*
 * Robolectric tests start a GamePadService and reach it through a binder that forces every call
 * through parcels, as another process would. Before each test a key map for pad "d7" is saved and
 * an external pad with id 7 and that descriptor is registered. A foreground process list is also
 * set and the GamePadManager singleton starts monitoring. The main test binds an agent, reads pads
 * and maps over the binder, and plays a phone client over loopback UDP to the server port. It
 * checks game enter and exit notices, the event mode and the order of delivered keys. The smaller
 * tests cover parcelling, refusal of unknown pads, Java serialization and KoGame hashing. The
 * manager and the virtual pad list are static state shared across tests, so stopService must empty
 * them.
 */
package cn.elreza.ko.gp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputDevice;
import android.view.KeyEvent;

import cn.elreza.gamepad.net.GPInterface;
import cn.elreza.gamepad.net.IGP;
import cn.elreza.gamepad.net.KOMsgProtos;
import cn.elreza.gamepad.net.MEvent;
import cn.elreza.ko.gp.aidl.IGamePadService;
import cn.elreza.ko.gp.keymapping.KeyMappingManager;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.gp.vo.GamePadInfo;
import cn.elreza.ko.gp.vo.KOCombKeyEvent;
import cn.elreza.ko.gp.vo.KOKeyEvent;
import cn.elreza.ko.gp.vo.KOKeyMap;
import cn.elreza.ko.gp.vo.KOKeyMapEntry;
import cn.elreza.ko.gp.vo.KoGame;
import cn.elreza.ko.testing.PadRecorder;
import cn.elreza.ko.testing.Pump;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GamePadServiceTest {

    /** The client app: its event handler and pad listener. */
    static class Client extends PadRecorder {
        /**
         * Only the recorded KOKeyEvent items; the main test compares them in the order they were
         * recorded.
         */
        List<KOKeyEvent> keys() {
            return all(KOKeyEvent.class);
        }
    }

    /** The service's binder as another process sees it: every call goes through parcels. */
    static class RemoteBinder extends Binder {
        private final IBinder mStub;

        RemoteBinder(IBinder pStub) {
            mStub = pStub;
        }

        /**
         * Returning null makes IGamePadService.Stub.asInterface build a proxy instead of handing
         * back the local stub, so arguments and results are really marshalled and unmarshalled.
         */
        @Override
        public IInterface queryLocalInterface(String pDescriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int pCode, Parcel pData, Parcel pReply, int pFlags) throws RemoteException {
            // Forwards the already-written parcels to the real stub, which reads them back on its
            // side.
            return mStub.transact(pCode, pData, pReply, pFlags);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Client client = new Client();
    private ServiceController<GamePadService> service;
    private IBinder binder;

    @Before
    public void startService() {
        // Entries pair a KO code with a raw code: raw BUTTON_1 reads as BUTTON_A and raw BUTTON_2
        // as BUTTON_B, as the main test checks.
        KOKeyMap map = new KOKeyMap();
        map.fitGamePad = new GamePadInfo();
        map.fitGamePad.name = "Pad X";
        map.fitGamePad.setIdentifier("d7");
        map.mappingList = Arrays.asList(new KOKeyMapEntry(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_1),
                new KOKeyMapEntry(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_2));
        KeyMappingManager.saveKeyMapLocal(app, map);
        InputManager im = (InputManager) app.getSystemService(Context.INPUT_SERVICE);
        // Id 7 and descriptor "d7" match the saved map, so the pad the service lists gets that
        // map.
        shadowOf(im).addInputDevice(new InputDevice.Builder().setId(7).setName("Pad X").setDescriptor("d7")
                .setSources(InputDevice.SOURCE_GAMEPAD).setExternal(true).build());
        ActivityManager.RunningAppProcessInfo gamebox = new ActivityManager.RunningAppProcessInfo("cn.elreza.tv.gamebox", 2, null);
        gamebox.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(gamebox));

        GamePadManager.getInstance().startMonitor(app);
        service = Robolectric.buildService(GamePadService.class).create();
        // The agent below binds through the shadow, so it receives this wrapping binder rather
        // than the bare stub.
        binder = new RemoteBinder(service.get().onBind(new Intent("cn.elreza.ko.tv.service.KoGamePadService")));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GamePadService.class), binder);
    }

    @After
    public void stopService() throws Exception {
        // The manager is a singleton, so handlers, pads and monitoring from one test would
        // otherwise leak into the next.
        service.destroy();
        GamePadManager.getInstance().unregisterEventHandler(client);
        GamePadManager.getInstance().clearGamePads();
        GamePadManager.getInstance().stopMonitor();
        VirtualGamePadManagerProvider.getVirtualGamePads().clear();
        Thread.sleep(100);
    }

    @Test
    public void clientBindsListsPadsGetsMapsHearsPadsDeliversEventsAndNotifiesGames() throws Exception {
        GamePadServiceAgent agent = GamePadServiceAgent.create(app);
        agent.setGamePadChangeListener(client);
        agent.setOnGPServiceBindListener(() -> client.seen.add("bound"));
        agent.registerEventHandler(client);
        Pump.until("bound", () -> client.seen.contains("bound"));

        IGamePadService remote = IGamePadService.Stub.asInterface(binder);
        List<GamePad> pads = remote.getGamePadList();
        assertEquals(1, pads.size());
        // The physical pad keeps its device id 7 and takes player 0.
        assertEquals(Arrays.asList("Pad X", "d7", 7, 0), Arrays.asList(pads.get(0).name,
                pads.get(0).getIdentifier(), pads.get(0).deviceId, pads.get(0).playerId));
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, pads.get(0).keyMapInfo.getKOCode(KeyEvent.KEYCODE_BUTTON_1));
        KOKeyMap map = remote.getKeyMapInfo("d7", "Pad X");
        assertEquals(KeyEvent.KEYCODE_BUTTON_B, map.getKOCode(KeyEvent.KEYCODE_BUTTON_2));

        // The timeout makes a missing reply fail the test after five seconds instead of blocking
        // it forever.
        try (DatagramSocket phone = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            phone.setSoTimeout(5000);
            send(phone, KOMsgProtos.KOMsg.newBuilder().setCmdtype(IGP.CMD_CONNECT_REQ)
                    .setCreq(KOMsgProtos.ConnectReq.newBuilder().setName("phone").setPid("p").setClientVersion("1")).build());
            Pump.until("phone added", () -> client.seen.contains("added phone"));
            // With player 0 held by pad 7, the phone is given player 1.
            assertEquals(1, receive(phone).getCresp().getGame().getPlayer());

            agent.notifyGameEntered("Contra", 7, 1);
            assertEquals("Contra", receive(phone).getCresp().getGame().getName());
            assertEquals(GamePadManager.EVENT_MODE_GAME, GamePadManager.getInstance().getEventDelivery().getEventMode());

            // Raw BUTTON_1 from device 7 maps to BUTTON_A for player 0.
            agent.deliverKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, 0, 0, 7, 0));
            // Bit 5 held becomes a BUTTON_B down for the phone's player 1; the all-clear event
            // that follows releases it as an up.
            send(phone, new MEvent(1 << 5).buildKOMsg());
            send(phone, new MEvent(0).buildKOMsg());
            Thread.sleep(300); // the down and the up both wait for the client's looper
            Pump.until("three keys", () -> client.keys().size() == 3);
            List<String> keys = new ArrayList<>();
            for (KOKeyEvent key : client.keys()) {
                keys.add(key.playerId + ":" + key.action + ":" + key.code);
            }
            // Entries are player:action:code, with action 0 for down and 1 for up.
            assertEquals(Arrays.asList("0:0:" + KeyEvent.KEYCODE_BUTTON_A, "1:0:" + KeyEvent.KEYCODE_BUTTON_B,
                    "1:1:" + KeyEvent.KEYCODE_BUTTON_B), keys);

            agent.notifyGameExited();
            assertEquals(MEvent.EMU_T_SYS, receive(phone).getCresp().getGame().getEmuType());
            assertEquals(GamePadManager.EVENT_MODE_SYSTEM, GamePadManager.getInstance().getEventDelivery().getEventMode());

            // a destroyed agent hears no more of the service, which other clients keep alive
            PadRecorder other = new PadRecorder();
            GamePadManager.getInstance().registerOnChangeListener(other);
            agent.destory(app);
            send(phone, KOMsgProtos.KOMsg.newBuilder().setCmdtype(IGP.CMD_QUIT_REQ)
                    .setQreq(KOMsgProtos.QuitReq.newBuilder().setPid("p")).build());
            // Waits on the other listener, since the destroyed agent's client is expected to hear
            // nothing.
            Pump.until("phone removed", () -> other.seen.contains("removed phone"));
            // Runs anything already posted to the main looper, so a late removal notice would
            // reach the client before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(false, client.seen.contains("removed phone"));
        }
    }

    @Test
    public void aPadWithAnEmptyKeyMapCrossesTheBinderWhole() throws Exception {
        // Pad 7 is the one registered in startService.
        GamePad pad = GamePadManager.getInstance().getGamePad(7);
        pad.keyMapInfo.mappingList = new ArrayList<>();
        pad.requiredMapKeysCount = 6;
        pad.haveStandardKeys = true;
        GamePad copy = IGamePadService.Stub.asInterface(binder).getGamePadList().get(0);
        // The empty mapping list comes back as null, while the count and the flag survive the
        // parcel.
        assertEquals(Arrays.asList(6, true, null),
                Arrays.asList(copy.requiredMapKeysCount, copy.haveStandardKeys, copy.keyMapInfo.mappingList));
    }

    @Test(expected = IllegalArgumentException.class)
    public void savingAKeyMapForAPadThatIsNotThereIsRefused() throws Exception {
        // A map found for "d7" is still refused when the pad id given to the manager is unknown.
        GamePadManager.getInstance().saveGamePadKeyMap(app, "no-such-pad", KeyMappingManager.findKeyMapLocal(app, "d7"));
    }

    @Test
    public void keyMapsAndCombinationKeysComeBackWholeFromJavaSerializationAndEqualGamesHashAlike() throws Exception {
        KOKeyMap map = roundTrip(KeyMappingManager.findKeyMapLocal(app, "d7"));
        KOCombKeyEvent comb = roundTrip(new KOCombKeyEvent(KeyEvent.KEYCODE_BUTTON_A, 7, 1));
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_BUTTON_B, "Pad X", KeyEvent.KEYCODE_BUTTON_A, 7, 1),
                Arrays.asList(map.getKOCode(KeyEvent.KEYCODE_BUTTON_2), map.fitGamePad.name, comb.code, comb.deviceId, comb.playerId));
        KoGame game = new KoGame();
        game.setGameId(3);
        KoGame copy = new KoGame();
        copy.setGameId(3);
        // Two games with equal ids collapse to one set element, so equals and hashCode agree on
        // the id.
        assertEquals(1, new HashSet<>(Arrays.asList(game, copy)).size());
    }

    /**
     * Writes the value with Java serialization into memory and reads back a separate object; the
     * cast is unchecked, so a wrong type fails only at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T pValue) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(pValue);
        }
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /**
     * The service listens on loopback at GPInterface.PORT_SERVER, and the reply comes back to this
     * socket's own port.
     */
    private static void send(DatagramSocket pPeer, KOMsgProtos.KOMsg pMsg) throws Exception {
        byte[] data = pMsg.toByteArray();
        pPeer.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", GPInterface.PORT_SERVER)));
    }

    /**
     * Replies longer than 1024 bytes would be cut off.
     */
    private static KOMsgProtos.KOMsg receive(DatagramSocket pPeer) throws Exception {
        byte[] buf = new byte[1024];
        DatagramPacket reply = new DatagramPacket(buf, buf.length);
        pPeer.receive(reply);
        // Only the received length is parsed; the unused tail of the buffer would otherwise be
        // read as extra message bytes.
        return KOMsgProtos.KOMsg.parseFrom(Arrays.copyOf(buf, reply.getLength()));
    }
}
