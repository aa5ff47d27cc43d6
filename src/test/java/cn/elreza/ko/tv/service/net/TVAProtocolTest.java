/*
 * Runs TVAServer and TVAClient against each other over loopback UDP inside one Robolectric
 * process. Recorder is the listener on both sides and keeps every callback in one list, so tests
 * can wait with Pump on has() and read the newest item with last(). The first test goes through
 * search, connect, three requests, a status sync, seven seconds of heartbeats and a quit. The
 * second test connects from a raw socket that never sends heartbeats and checks that the server
 * drops it. startServer has to run first in each test, because stop() calls server.stop() without
 * a null check.
 */
package cn.elreza.ko.tv.service.net;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import cn.elreza.ko.testing.Pump;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TVAProtocolTest {

    /**
     * Every access to seen goes through synchronized methods, because the server and client
     * threads add while the test thread reads.
     */
    static class Recorder implements OnClientRequestListener, OnServerResponseListener, TVAServer.OnVGPChangedListener {
        final List<Object> seen = new ArrayList<>();

        synchronized boolean has(Class<?> pType) {
            return count(pType) > 0;
        }

        /**
         * Counts the entries that are instances of pType, subclasses included; has() is simply a
         * count above zero.
         */
        synchronized int count(Class<?> pType) {
            int n = 0;
            for (Object o : seen) {
                n += pType.isInstance(o) ? 1 : 0;
            }
            return n;
        }

        /**
         * Scans from the end, so it returns the most recent match, or null if nothing of that type
         * has been seen.
         */
        synchronized <T> T last(Class<T> pType) {
            for (int i = seen.size() - 1; i >= 0; i--) {
                if (pType.isInstance(seen.get(i))) {
                    return pType.cast(seen.get(i));
                }
            }
            return null;
        }

        private synchronized void add(Object o) {
            seen.add(o);
        }

        @Override public void onConnected(MClientInfo ko) { add(ko); }
        @Override public void onRequestDownload(KOMsgProtos.DownloadReq msg) { add(msg); }
        @Override public void onRequestInstall(KOMsgProtos.InstallReq msg) { add(msg); }
        @Override public void onRequestLaunch(KOMsgProtos.LaunchReq msg) { add(msg); }
        @Override public void onRequestAdbExec(KOMsgProtos.AdbExecReq msg) { add(msg); }
        @Override public void onServerFound(MServerInfo msg) { add(msg); }
        /**
         * Connect and disconnect are kept as plain strings, not as the MServerInfo argument, so
         * has(MServerInfo.class) counts only servers found by search.
         */
        @Override public void onServerConnected(MServerInfo serverInfo) { add("connected"); }
        @Override public void onDisconnect(MServerInfo msg) { add("disconnected"); }
        @Override public void onStatusChange(KOMsgProtos.StatusSyncResp msg) { add(msg); }
        @Override public void onVGPChanged() { }
        @Override public void onVGPAdded(MClientInfo pClientInfo) { }
        /**
         * Only removals are recorded, as "removed NAME", which the heartbeat test waits for.
         */
        @Override public void onVGPRemoved(MClientInfo pClientInfo) { add("removed " + pClientInfo.name); }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private TVAServer server;
    private TVAClient client;

    /**
     * Server and client come from getInstance and are shared objects, so each test configures the
     * server again and stop() shuts both down.
     */
    private void startServer() {
        server = TVAServer.getInstance(context);
        server.updateServerInfo("tv", "pid", "2.0");
        server.setOnClientRequestListener(recorder);
        server.setOnGPChangeListener(recorder);
        assertTrue(server.start());
    }

    @After
    public void stop() throws Exception {
        if (client != null) {
            client.stop();
        }
        server.stop();
        Thread.sleep(100);
    }

    @Test
    public void phoneFindsConnectsRequestsAndHearsStatusThenQuits() throws Exception {
        startServer();
        System.setProperty("ko.search.host", "127.0.0.1");
        client = TVAClient.getInstance(context);
        client.setVersionInfo("1.0", TVAServer.PROTOCOL_VERSION);
        client.setOnServerResponseListener(recorder);
        assertTrue(client.start());

        client.sendSearch(true);
        Pump.until("server found", () -> recorder.has(MServerInfo.class));
        // The search stops after the first answer, so later search replies cannot add more
        // MServerInfo entries.
        client.stopAutoSearch();
        MServerInfo found = recorder.last(MServerInfo.class);
        // The server answers from loopback on port 31123.
        assertEquals("127.0.0.1:31123", found.getAddress() + ":" + found.getPort());
        assertEquals(CommonDefs.SERVICE_VERSION, found.serviceVersion);

        client.sendConnect(found);
        // Waits for both ends: the client has its connection and the server has reported the
        // client through onConnected.
        Pump.until("connected", () -> client.isConnected() && recorder.has(MClientInfo.class));
        assertTrue(server.hasClient());

        client.sendDownload("http://127.0.0.1/a.apk", "a.apk", 1);
        client.sendInstall("a.apk");
        client.sendLaunch(1, "com.example", "com.example.Main", "", "x=1");
        // UDP does not fix the order in which the requests arrive, so the wait covers all three
        // before any of them is checked.
        Pump.until("three requests", () -> recorder.has(KOMsgProtos.LaunchReq.class)
                && recorder.has(KOMsgProtos.InstallReq.class) && recorder.has(KOMsgProtos.DownloadReq.class));
        KOMsgProtos.DownloadReq download = recorder.last(KOMsgProtos.DownloadReq.class);
        assertEquals("http://127.0.0.1/a.apk", download.getUrl());
        assertEquals(1, download.getAutoInstall());
        assertEquals("a.apk", recorder.last(KOMsgProtos.InstallReq.class).getName());
        KOMsgProtos.LaunchReq launch = recorder.last(KOMsgProtos.LaunchReq.class);
        assertEquals("com.example.Main", launch.getClassName());
        assertEquals("x=1", launch.getArgs());

        server.syncStatus(CommonDefs.SYNC_TYPE.DOWNLOAD_STATUS_SYNC, "a.apk", 50);
        Pump.until("status", () -> recorder.has(KOMsgProtos.StatusSyncResp.class));
        // The progress sent by syncStatus reaches the client unchanged.
        assertEquals(50, recorder.last(KOMsgProtos.StatusSyncResp.class).getProgress());

        // heartbeats leave by the socket that connected, so the server still sees one client
        Pump.advance(7000);
        // After 7000 ms of looper time, heartbeats have kept the connection alive.
        assertTrue(client.isConnected());
        assertEquals(1, countClients());
        // Heartbeats do not count as a new connect, so onConnected has fired only once.
        assertEquals("connected once, however many heartbeats", 1, recorder.count(MClientInfo.class));

        client.sendQuit();
        // A quit removes the client without waiting for the heartbeat check.
        Pump.until("client gone", () -> !server.hasClient());
    }

    @Test
    public void silentClientIsDroppedByTheHeartbeatCheck() throws Exception {
        startServer();
        // A connect request built by hand and sent from a plain socket; this peer never sends a
        // heartbeat.
        KOMsgProtos.KOMsg connect = KOMsgProtos.KOMsg.newBuilder().setCmdtype(CommonDefs.REQ.CONNECT)
                .setCreq(KOMsgProtos.ConnectReq.newBuilder().setName("silent")).build();
        try (DatagramSocket peer = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            byte[] data = connect.toByteArray();
            peer.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", 31123)));
            byte[] buf = new byte[1024];
            DatagramPacket reply = new DatagramPacket(buf, buf.length);
            // With a 5 s receive timeout, a lost reply fails the test instead of hanging it.
            peer.setSoTimeout(5000);
            // The looper has to run before the server can register and reply; the reply then waits
            // in the socket buffer until receive reads it.
            Pump.until("registered", server::hasClient);
            peer.receive(reply);
            assertEquals(CommonDefs.RESP.CONNECT, KOMsgProtos.KOMsg.parseFrom(
                    java.util.Arrays.copyOf(buf, reply.getLength())).getCmdtype());
            // After 3000 ms the silent client is still registered, so the check has not dropped it
            // yet.
            Pump.advance(3000);
            assertTrue(server.hasClient());
            // Lowering the first client's least by 10000 makes the next check, within the
            // following 3000 ms, treat the client as silent and remove it.
            server.getClentList()[0].least -= 10000;
            Pump.advance(3000);
            // Removal is reported through onVGPRemoved with the name given in the connect request.
            Pump.until("dropped", () -> recorder.seen.contains("removed silent"));
            assertFalse(server.hasClient());
        }
    }

    /**
     * The client list can hold null slots, so only the non-null entries are counted.
     */
    private int countClients() {
        int n = 0;
        for (MClientInfo c : server.getClentList()) {
            n += c == null ? 0 : 1;
        }
        return n;
    }
}
