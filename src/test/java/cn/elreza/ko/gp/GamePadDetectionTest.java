/*
 * Exercises GamePadManager's detection of pads and delivery of their keys under Robolectric, using
 * shadowed input devices, the YunOS external-device client and a phone joining over UDP. A
 * loopback HttpServer stands in for the key-map and filter-list services; both directions pass
 * through EncryptUtils and URL encoding, and each key-map request is recorded by descriptor. A Tv
 * recorder registered as both change listener and event handler lets each test check the pads
 * added or removed and the KO key events delivered. Since the manager is a singleton, each test
 * ends by removing the listeners, clearing pads, stopping the monitor, clearing virtual pads and
 * stopping the server.
 */
package cn.elreza.ko.gp;

import android.app.Application;
import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.InputDevice;
import android.view.KeyEvent;

import cn.elreza.gamepad.net.GPInterface;
import cn.elreza.gamepad.net.IGP;
import cn.elreza.gamepad.net.KOMsgProtos;
import cn.elreza.ko.gp.keymapping.KeyMappingManager;
import cn.elreza.ko.gp.misc.DeviceShellInfo;
import cn.elreza.ko.gp.misc.GamePadUtils;
import cn.elreza.ko.gp.misc.InputDeviceUtils;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.gp.vo.GamePadInfo;
import cn.elreza.ko.gp.vo.KOKeyEvent;
import cn.elreza.ko.testing.PadRecorder;
import cn.elreza.ko.testing.Pump;
import cn.elreza.ko.util.EncryptUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.yunos.tv.exdeviceservice.client.EXDevice;
import com.yunos.tv.exdeviceservice.client.EXDeviceManager;
import com.yunos.tv.exdeviceservice.keyboard.DKeyEvent;
import com.yunos.tv.exdeviceservice.motion.JMotionEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GamePadDetectionTest {

    /**
     * A descriptor the manager already has a key map for: the M8 pad is matched without a map
     * request.
     */
    static final String M8 = BaseDeviceManagerProvider.CUIGI_M8_DISCRIPTOR[0];

    /**
     * Records what the manager sends it; keys renders each KO key event as player:action:code.
     */
    static class Tv extends PadRecorder {
        List<String> keys() {
            List<String> out = new ArrayList<>();
            for (KOKeyEvent k : all(KOKeyEvent.class)) {
                out.add(k.playerId + ":" + k.action + ":" + k.code);
            }
            return out;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The singleton shared by every test, hence the cleanup after each.
     */
    private final GamePadManager manager = GamePadManager.getInstance();
    private final Tv tv = new Tv();
    /**
     * Synchronized because the server thread adds while the test reads.
     */
    private final List<String> mapRequests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /**
     * The key-map server answers every pad with BUTTON_1 as A and BUTTON_2 as B; the filter-list
     * server names "Bad Pad".
     */
    @Before
    public void startServer() throws Exception {
        // Loopback on a free port, which configServerInfos is then given.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tv/game_control.fcg", ex -> {
            try {
                // The first five characters of the body are skipped; the rest is URL-decoded,
                // decrypted and parsed as JSON holding name and descriptor.
                JSONObject params = new JSONObject(EncryptUtils.decrypt(URLDecoder.decode(body(ex).substring(5), "UTF-8")));
                mapRequests.add(params.getString("descriptor"));
                // The pad's own name and descriptor are echoed back as the fitting pad, with the
                // same two-key mapping for every pad.
                JSONObject pad = new JSONObject().put("name", params.getString("name"))
                        .put("descriptor", params.getString("descriptor"));
                reply(ex, "{\"status\":0,\"data\":{\"fitGamePad\":" + pad + ",\"mappingList\":"
                        + "[{\"koCode\":96,\"rawCode\":188},{\"koCode\":97,\"rawCode\":189}]}}");
            } catch (Exception e) {
                // Checked exceptions from parsing and decryption are rethrown unchecked, since the
                // handler may only throw IOException.
                throw new RuntimeException(e);
            }
        });
        server.createContext("/tv/game_forbiddendevice.fcg", ex -> reply(ex, "{\"status\":0,\"data\":[\"Bad Pad\"]}"));
        server.start();
        // Both the key-map and the filter-list requests go to this server.
        GamePadManager.configServerInfos("127.0.0.1:" + server.getAddress().getPort());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stop() throws Exception {
        manager.unregisterEventHandler(tv);
        manager.unregisterOnChangeListener(tv);
        manager.clearGamePads();
        manager.stopMonitor();
        VirtualGamePadManagerProvider.getVirtualGamePads().clear();
        server.stop(0);
        Thread.sleep(100);
    }

    /**
     * Reads the whole request body as UTF-8 text.
     */
    private static String body(HttpExchange pEx) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = pEx.getRequestBody()) {
            byte[] buf = new byte[4096];
            // Stops when read gives 0 or -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toString("UTF-8");
    }

    /**
     * Encrypts the JSON, URL-encodes it and sends it with its exact byte length.
     */
    private static void reply(HttpExchange pEx, String pJson) throws java.io.IOException {
        try {
            byte[] data = URLEncoder.encode(EncryptUtils.encrypt(pJson), "UTF-8").getBytes("UTF-8");
            pEx.sendResponseHeaders(200, data.length);
            try (OutputStream out = pEx.getResponseBody()) {
                out.write(data);
            }
        } catch (java.io.IOException e) {
            // IOExceptions pass as they are; any other failure is wrapped so callers see only
            // IOException.
            throw e;
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
    }

    /**
     * Adds a device to the shadow InputManager with the given sources and external flag.
     */
    private void plugIn(int pId, String pName, String pDescriptor, int pSources, boolean pExternal) {
        InputManager im = (InputManager) app.getSystemService(Context.INPUT_SERVICE);
        shadowOf(im).addInputDevice(new InputDevice.Builder().setId(pId).setName(pName).setDescriptor(pDescriptor)
                .setSources(pSources).setExternal(pExternal).build());
    }

    /** The input service tells the device list now holds these ids (generation 0 each). */
    private static void devicesNow(int... pIds) {
        // Ids and generations alternate, e.g. ids 1 and 5 give {1, 0, 5, 0}.
        int[] idsAndGenerations = new int[pIds.length * 2];
        for (int i = 0; i < pIds.length; i++) {
            idsAndGenerations[i * 2] = pIds[i];
        }
        // Called by reflection, as the input service would call it on a change; devices left out
        // of the list count as removed.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "onInputDevicesChanged",
                ReflectionHelpers.ClassParameter.from(int[].class, idsAndGenerations));
    }

    @Test
    public void padsAtStartGetPlayersAndMapsTheirKeysBecomeKoKeysAndARemovalIsHeard() throws Exception {
        // A non-external keyboard and D-pad device is never treated as a pad.
        plugIn(1, "remote", "r1", InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, false);
        plugIn(5, "M8", M8, InputDevice.SOURCE_GAMEPAD, true);
        plugIn(7, "Pad X", "d7", InputDevice.SOURCE_GAMEPAD, true);
        manager.startMonitor(app);
        manager.registerOnChangeListener(tv);
        manager.registerEventHandler(tv);
        // In game mode keys arrive as game keys per player.
        manager.setEventMode(GamePadManager.EVENT_MODE_GAME);

        GamePad m8 = manager.getGamePad(5);
        GamePad padX = manager.getGamePad(7);
        // Only the two gamepads get players: M8 gets 0 and Pad X gets 1.
        assertNull(manager.getGamePad(1));
        assertEquals(Arrays.asList(0, 1), Arrays.asList(m8.playerId, padX.playerId));
        assertTrue(m8.hasMatchedKeyMap());
        // Only Pad X's map is asked for, then saved so it is found locally.
        Pump.until("map downloaded", () -> padX.keyMapInfo != null && !padX.isDownloadingKeyMapInfo);
        assertEquals(Collections.singletonList("d7"), mapRequests);
        assertNotNull(KeyMappingManager.findKeyMapLocal(app, "d7"));

        // Pad X's BUTTON_1 comes out as BUTTON_A for player 1 through the served map, and the M8's
        // BUTTON_A stays A for player 0.
        manager.getEventDelivery().deliverKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, 0, 0, 7, 0));
        manager.getEventDelivery().deliverKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 5, 0));
        assertEquals(Arrays.asList("1:0:" + KeyEvent.KEYCODE_BUTTON_A, "0:0:" + KeyEvent.KEYCODE_BUTTON_A), tv.keys());

        // Device 7 drops out of the list, so Pad X is removed while the M8 keeps player 0.
        devicesNow(1, 5);
        Pump.until("removal heard", () -> tv.seen.contains("removed Pad X"));
        assertNull(manager.getGamePad(7));
        assertEquals(0, m8.playerId);
    }

    @Test
    public void yunosPadIsAddedItsKeysAndStickBecomeKoKeysInSystemModeAndItsRemovalIsHeard() throws Exception {
        // An external device with id 9, connected before monitoring starts so it is found at
        // startup.
        EXDevice device = new EXDevice(9, 1, "Ali Pad", "Ali", 0x1234, 0x5678);
        EXDeviceManager.getInstance().connectDevice(device);
        manager.startMonitor(app, GamePadManager.PROVIDER_ALIBABA);
        manager.registerOnChangeListener(tv);
        manager.registerEventHandler(tv);
        // System mode, where the pad's keys come out as navigation keys.
        manager.setEventMode(GamePadManager.EVENT_MODE_SYSTEM);
        GamePad pad = manager.getGamePad(9);
        assertEquals(Arrays.asList(0, GamePadInfo.PLATFORM_ALI_YUNOS), Arrays.asList(pad.playerId, pad.fromPlatform));
        Pump.until("map downloaded", () -> pad.keyMapInfo != null && !pad.isDownloadingKeyMapInfo);
        assertEquals(Collections.singletonList(GamePadUtils.generateIdentifier(device)), mapRequests);

        // The B button's down and up come out as BACK, and the stick pushed to x 1 then back to 0
        // gives DPAD_RIGHT down then up.
        EXDeviceManager.getInstance().deliverKey(new DKeyEvent(9, new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP},
                new int[] {KeyEvent.KEYCODE_BUTTON_2, KeyEvent.KEYCODE_BUTTON_2}));
        EXDeviceManager.getInstance().deliverMotion(new JMotionEvent(9, 1f, 0f));
        EXDeviceManager.getInstance().deliverMotion(new JMotionEvent(9, 0f, 0f));
        assertEquals(Arrays.asList("0:0:" + KeyEvent.KEYCODE_BACK, "0:1:" + KeyEvent.KEYCODE_BACK,
                "0:0:" + KeyEvent.KEYCODE_DPAD_RIGHT, "0:1:" + KeyEvent.KEYCODE_DPAD_RIGHT), tv.keys());

        // The removal is heard at once, with no pumping needed, and leaves no pads.
        EXDeviceManager.getInstance().disconnectDevice(9);
        assertTrue(tv.seen.contains("removed Ali Pad"));
        assertEquals(0, manager.getGamePadCount());
    }

    @Test
    public void filterListsChooseThePadsAndARefreshKeepsPlayersApartFromAPhone() throws Exception {
        // meleinput is filtered out by the bundled list while Bad Pad is accepted at first.
        plugIn(6, "meleinput", "d6", InputDevice.SOURCE_GAMEPAD, true);
        plugIn(7, "Pad X", "d7", InputDevice.SOURCE_GAMEPAD, true);
        plugIn(8, "Bad Pad", "d8", InputDevice.SOURCE_GAMEPAD, true);
        manager.startMonitor(app);
        assertNull(manager.getGamePad(6));
        assertEquals(Arrays.asList(0, 1), Arrays.asList(manager.getGamePad(7).playerId, manager.getGamePad(8).playerId));
        manager.registerOnChangeListener(tv);
        // A UDP socket on loopback plays the phone and sends a connect request to the pad server
        // port.
        try (DatagramSocket phone = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            byte[] data = KOMsgProtos.KOMsg.newBuilder().setCmdtype(IGP.CMD_CONNECT_REQ)
                    .setCreq(KOMsgProtos.ConnectReq.newBuilder().setName("phone")).build().toByteArray();
            phone.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", GPInterface.PORT_SERVER)));
            Pump.until("phone added", () -> tv.seen.contains("added phone"));
            // The virtual pad is keyed by the phone socket's address and takes player 2 after the
            // two real pads.
            GamePad phonePad = VirtualGamePadManagerProvider.getVirtualGamePad(phone.getLocalSocketAddress().toString());
            assertEquals(2, phonePad.playerId);

            // the server's list takes the bundled one's place: meleinput is a pad now, Bad Pad not
            Pump.advance(5000);
            Pump.until("server filter list applied", () -> manager.getGamePad(8) == null
                    && manager.getGamePad(6) != null && manager.getGamePad(6).keyMapInfo != null);
            // The list now holds meleinput, Pad X and the phone, so 0, 1 and 2 mean the refreshed
            // pads didn't take the phone's player.
            List<Integer> players = new ArrayList<>();
            for (GamePad pad : manager.getGamePadList()) {
                players.add(pad.playerId);
            }
            assertEquals(Arrays.asList(0, 1, 2), players);
        }
    }

    @Test
    public void anInputDeviceEntryKeepsItsWholeNameHandlersAndPhysicalPath() {
        // Parses one device entry of I, N, P and H lines: the bus stays text, the vendor is read
        // as hex, the quoted name keeps its spaces and the handlers split on spaces.
        DeviceShellInfo info = ReflectionHelpers.callStaticMethod(InputDeviceUtils.class, "parsefromText",
                ReflectionHelpers.ClassParameter.from(String.class, "I: Bus=0003 Vendor=046d Product=c21d Version=0114\n"
                        + "N: Name=\"Pad X Wireless\"\nP: Phys=usb-0000:00:14.0-2/input0\nH: Handlers=event12 js0\n"));
        assertEquals(Arrays.asList("0003", 0x046d, "Pad X Wireless", "usb-0000:00:14.0-2/input0", Arrays.asList("event12", "js0")),
                Arrays.asList(info.bus, info.vendorId, info.name, info.phys, Arrays.asList(info.handlers)));
    }
}
