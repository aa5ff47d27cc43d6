/*
 * Runs the gamepad network protocol end to end over loopback UDP inside one Robolectric test. The
 * TV side is GamePadManager with a recorder registered for pad changes, events and requests. The
 * phone side is GPClient, or a raw DatagramSocket that sends protobuf messages. Phone loads its
 * own copy of the net package through a ClassLoader and drives it by reflection, so client and
 * server keep separate singletons. Each test starts the TV in setUp and stops the phone, the pads
 * and the monitor in tearDown, waiting on Pump until the expected events arrive.
 */
package cn.elreza.gamepad.net;

import android.content.Context;
import android.view.KeyEvent;

import cn.elreza.ko.gp.GamePadManager;
import cn.elreza.ko.gp.VirtualGamePadManagerProvider;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.gp.vo.KOKeyEvent;
import cn.elreza.ko.gp.vo.KOMotionEvent;
import cn.elreza.ko.testing.PadRecorder;
import cn.elreza.ko.testing.Pump;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GPProtocolTest {

    /** Records what reaches the TV side: handler events, pad changes, list and start requests. */
    static class Tv extends PadRecorder implements GPServer.OnVGPRequestDataListener {
        /**
         * Five games with ids 1 to 5; the first test expects exactly this list back on the phone.
         */
        @Override public List<MGameSummary> onRequestMyGameList() {
            List<MGameSummary> games = new ArrayList<>();
            for (int id = 1; id <= 5; id++) {
                games.add(new MGameSummary(id, "game" + id, "game" + id, "", 4f, "en"));
            }
            return games;
        }

        /**
         * Recorded as "start id" so a test can wait on the text, e.g. "start 3".
         */
        @Override public void startMyGameById(int id) { seen.add("start " + id); }
        @Override public void startKoTvGamebox() { }
    }

    /**
     * A phone: GPClient and its package loaded apart from the TV side, as in the phone's own
     * process (GPSocket is one per process), and driven by reflection.
     */
    public static class Phone extends ClassLoader {
        final List<String> heard = new ArrayList<>();
        final List<Integer> gameIds = new ArrayList<>();
        public final Object client;

        public Phone() throws Exception {
            // Classes outside the net package are delegated to the normal loader, so KOMsgProtos,
            // Android and test types stay shared with the TV side.
            super(Phone.class.getClassLoader());
            // getInstance is static, so call gets the Class and invokes with a null target.
            client = call(loadClass("cn.elreza.gamepad.net.GPClient"), "getInstance");
            // The name "phone" is what the TV reports as "added phone" and "removed phone".
            call(client, "setArgs", "phone", "p1", "1.0", GPServer.PROTOCOL_VERSION,
                    listener("cn.elreza.gamepad.net.GPClient$OnSChangedListener"));
            assertTrue((Boolean) call(client, "start"));
        }

        @Override
        protected Class<?> loadClass(String pName, boolean pResolve) throws ClassNotFoundException {
            if (!pName.startsWith("cn.elreza.gamepad.net.")) {
                return super.loadClass(pName, pResolve);
            }
            // The per-name lock and findLoadedClass make sure each class is defined only once in
            // this loader; a second defineClass for the same name would throw.
            synchronized (getClassLoadingLock(pName)) {
                Class<?> c = findLoadedClass(pName);
                if (c == null) {
                    // The bytes are read from the parent's resources and defined here, which gives
                    // a second copy of the class with its own static fields instead of the
                    // parent's.
                    try (InputStream in = getParent().getResourceAsStream(pName.replace('.', '/') + ".class")) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            bytes.write(buf, 0, n);
                        }
                        c = defineClass(pName, bytes.toByteArray(), 0, bytes.size());
                    } catch (Exception e) {
                        throw new ClassNotFoundException(pName, e);
                    }
                }
                return c;
            }
        }

        Object listener(String pInterface) throws Exception {
            // One proxy can stand for any listener interface of the phone's copy; it records every
            // method name called on it.
            return Proxy.newProxyInstance(this, new Class<?>[] {loadClass(pInterface)}, (p, m, a) -> {
                synchronized (heard) {
                    heard.add(m.getName());
                    // Game objects belong to the phone's loader, so gameId is read by reflection
                    // and not by a cast.
                    if (m.getName().startsWith("onGameList") && a[0] != null) {
                        for (Object game : (List<?>) a[0]) {
                            gameIds.add((Integer) game.getClass().getField("gameId").get(game));
                        }
                    }
                }
                // A null return from a primitive method would fail on unboxing, so false and 0 are
                // given for boolean and int, and null for the rest.
                return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
            });
        }

        boolean heard(String pName) {
            // Callbacks come from the client's own threads while the test polls, so reads and
            // writes share the lock on heard.
            synchronized (heard) {
                return heard.contains(pName);
            }
        }

        public void connect() throws Exception {
            // The server address is built from the phone's copy of MServerInfo, because
            // sendConnect on that copy takes only that type.
            Object server = loadClass("cn.elreza.gamepad.net.MServerInfo").newInstance();
            server.getClass().getField("sa").set(server, new InetSocketAddress("127.0.0.1", GPInterface.PORT_SERVER));
            call(client, "sendConnect", server);
        }

        public boolean isConnected() throws Exception {
            return (Boolean) call(client, "isConnected");
        }

        /**
         * Reads getConnectedS().game.player through public fields, since these types cannot be
         * named in the test's loader.
         */
        int player() throws Exception {
            Object server = call(client, "getConnectedS");
            Object game = server.getClass().getField("game").get(server);
            return (Integer) game.getClass().getField("player").get(game);
        }

        public void send(Object... pArgs) throws Exception {
            Class<?>[] types = new Class<?>[pArgs.length];
            for (int i = 0; i < pArgs.length; i++) {
                // Picks the MEvent constructor from the argument types: send(1 << 4) finds
                // MEvent(int) and send(1f, 0f) finds MEvent(float, float).
                types[i] = pArgs[i] instanceof Float ? float.class : int.class;
            }
            call(client, "sendEvent", loadClass("cn.elreza.gamepad.net.MEvent").getConstructor(types).newInstance(pArgs));
        }

        /**
         * Matches only by name and argument count, not by parameter types, and takes the first
         * such public method; a Class target means a static call.
         */
        public static Object call(Object pTarget, String pName, Object... pArgs) throws Exception {
            Class<?> type = pTarget instanceof Class ? (Class<?>) pTarget : pTarget.getClass();
            for (Method m : type.getMethods()) {
                if (m.getName().equals(pName) && m.getParameterCount() == pArgs.length) {
                    return m.invoke(pTarget instanceof Class ? null : pTarget, pArgs);
                }
            }
            throw new NoSuchMethodException(pName);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Tv tv = new Tv();
    private Phone phone;

    @Before
    public void startTv() {
        GamePadManager manager = GamePadManager.getInstance();
        manager.startMonitor(context);
        manager.registerOnChangeListener(tv);
        manager.registerEventHandler(tv);
        manager.setVirtualGPRequestDataListener(tv);
        manager.setEventMode(GamePadManager.EVENT_MODE_GAME);
    }

    @After
    public void stopTv() throws Exception {
        if (phone != null) {
            Phone.call(phone.client, "stop");
        }
        GamePadManager manager = GamePadManager.getInstance();
        manager.unregisterEventHandler(tv);
        manager.clearGamePads();
        manager.stopMonitor();
        VirtualGamePadManagerProvider.getVirtualGamePads().clear();
        Thread.sleep(100);
    }

    @Test
    public void phoneConnectsPlaysPullsTheListStartsAGameQuitsAndRestarts() throws Exception {
        // The search host is pointed at loopback before the Phone is built and starts.
        System.setProperty("ko.search.host", "127.0.0.1");
        phone = new Phone();
        phone.connect();
        // Waits on both sides, because the client's connected flag and the TV's added pad come
        // from different threads.
        Pump.until("connected", () -> phone.isConnected() && tv.seen.contains("added phone"));
        assertEquals(0, phone.player());
        GamePad pad = VirtualGamePadManagerProvider.getVirtualGamePads().values().iterator().next();
        assertEquals(0, pad.playerId);

        // A mask with bit 4 set, then 0, must come out as a down and then an up of
        // KEYCODE_BUTTON_A for player 0.
        phone.send(1 << 4);
        phone.send(0);
        phone.send(1f, 0f);
        Pump.until("keys and stick", () -> tv.all(KOKeyEvent.class).size() == 2 && tv.all(KOMotionEvent.class).size() == 1);
        KOKeyEvent down = tv.all(KOKeyEvent.class).get(0);
        KOKeyEvent up = tv.all(KOKeyEvent.class).get(1);
        assertEquals(Arrays.asList(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0),
                Arrays.asList(down.action, down.code, down.playerId));
        assertEquals(Arrays.asList(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A),
                Arrays.asList(up.action, up.code));
        // The key event carries the very pad object held in the virtual pad map.
        assertSame(pad, down.gamePad);
        KOMotionEvent stick = tv.all(KOMotionEvent.class).get(0);
        assertEquals(Arrays.asList(1f, 0f, 0), Arrays.asList(stick.x, stick.y, stick.playerId));

        Phone.call(phone.client, "pullGameListAsync", phone.listener("cn.elreza.gamepad.net.GPClient$OnGameListReturnListener"));
        Pump.until("game list", () -> phone.gameIds.size() == 5);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), phone.gameIds);
        Phone.call(phone.client, "startTVGameAsyn", 3);
        Pump.until("game started", () -> tv.seen.contains("start 3"));

        Phone.call(phone.client, "sendQuit");
        // Quitting must reach both sides: the phone hears onSQuited and the TV removes the pad,
        // leaving no pads counted.
        Pump.until("quit", () -> phone.heard("onSQuited") && tv.seen.contains("removed phone"));
        assertFalse(phone.isConnected());
        assertTrue(VirtualGamePadManagerProvider.getVirtualGamePads().isEmpty());
        assertEquals(0, GamePadManager.getInstance().getGamePadCount());

        // stopped and started at once, the phone binds its port again and connects again
        Phone.call(phone.client, "stop");
        assertTrue((Boolean) Phone.call(phone.client, "start"));
        phone.connect();
        Pump.until("connected again", phone::isConnected);
    }

    @Test
    public void phoneFindsTheTvBySearchAndConnectsToWhatItFound() throws Exception {
        System.setProperty("ko.search.host", "127.0.0.1");
        phone = new Phone();
        // The array lets the proxy's lambda hand back the server it was told about.
        Object[] found = new Object[1];
        Phone.call(phone.client, "setOnFindNewServerLisenter", Proxy.newProxyInstance(phone,
                new Class<?>[] {phone.loadClass("cn.elreza.gamepad.net.GPClient$OnFindNewServerLisenter")},
                (p, m, a) -> found[0] = a[0]));
        // Moves the clock past the automatic search delay so the phone sends its search without a
        // real wait.
        Pump.advance(GPInterface.DELAY_AUTO_SEARCH);
        Pump.until("server found", () -> found[0] != null);
        // The TV answers a search with the device model as its name and the server port.
        assertEquals(android.os.Build.MODEL, found[0].getClass().getField("name").get(found[0]));
        assertEquals(GPInterface.PORT_SERVER, Phone.call(found[0], "getPort"));

        Phone.call(phone.client, "sendConnect", found[0]);
        Pump.until("connected", () -> phone.isConnected() && tv.seen.contains("added phone"));
    }

    @Test
    public void twoPhonesGetTheirOwnPlayersAndASilentOneLeaves() throws Exception {
        // Two raw sockets on ephemeral loopback ports act as phones without GPClient, each a
        // distinct peer to the TV.
        try (DatagramSocket a = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket b = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Players are given in connect order: the first peer gets 0 and the second gets 1.
            assertEquals(0, connect(a, "a").getPlayer());
            assertEquals(1, connect(b, "b").getPlayer());
            // Virtual pads are keyed by the peer's socket address text.
            GamePad padA = VirtualGamePadManagerProvider.getVirtualGamePad(a.getLocalSocketAddress().toString());
            GamePad padB = VirtualGamePadManagerProvider.getVirtualGamePad(b.getLocalSocketAddress().toString());
            assertNotEquals(padA.deviceId, padB.deviceId);
            assertEquals(2, GamePadManager.getInstance().getGamePadCount());

            // Moving padA.least back by 10000 and advancing 3000 ms makes the TV drop a while b
            // stays.
            padA.least -= 10000;
            Pump.advance(3000);
            Pump.until("silent phone dropped", () -> tv.seen.contains("removed a"));
            assertEquals(Arrays.asList(padB), new ArrayList<>(VirtualGamePadManagerProvider.getVirtualGamePads().values()));
            // After a leaves, b's pad is renumbered to player 0.
            assertEquals(0, padB.playerId);
        }
    }

    /** Sends a connect request from a plain UDP peer and returns the game info of the reply. */
    private KOMsgProtos.GameInfo connect(DatagramSocket pPeer, String pName) throws Exception {
        // A bare CMD_CONNECT_REQ carrying name, pid and client version is enough for the TV to add
        // a pad.
        byte[] data = KOMsgProtos.KOMsg.newBuilder().setCmdtype(IGP.CMD_CONNECT_REQ)
                .setCreq(KOMsgProtos.ConnectReq.newBuilder().setName(pName).setPid(pName).setClientVersion("1"))
                .build().toByteArray();
        pPeer.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", GPInterface.PORT_SERVER)));
        Pump.until(pName + " added", () -> tv.seen.contains("added " + pName));
        byte[] buf = new byte[1024];
        DatagramPacket reply = new DatagramPacket(buf, buf.length);
        // The timeout turns a missing reply into a failure after 5 seconds instead of a hung test.
        pPeer.setSoTimeout(5000);
        pPeer.receive(reply);
        // Only the received length is parsed; the rest of the buffer is unused.
        KOMsgProtos.KOMsg msg = KOMsgProtos.KOMsg.parseFrom(Arrays.copyOf(buf, reply.getLength()));
        assertEquals(IGP.CMD_CONNECT_RESP, msg.getCmdtype());
        return msg.getCresp().getGame();
    }
}
