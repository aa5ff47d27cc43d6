/*
 * Starts the app the way its manifest does and checks phones against it over loopback. The test
 * binds a GamePadServiceAgent to the service the Application started, connects and disconnects a
 * virtual pad, then uses TVAClient to drive a download, the install that follows, a refused empty
 * URL and a launch. Each step waits through Pump on status lines that PhoneListener collects, and
 * the started activities are then read from the shadow Application. The calls must stay in this
 * order, because each step relies on the connection or the intent left by the step before it.
 */
package cn.elreza.ko.tv.service;

import android.app.Application;
import android.content.Intent;

import cn.elreza.gamepad.net.GPProtocolTest.Phone;
import cn.elreza.ko.gp.GamePadServiceAgent;
import cn.elreza.ko.testing.PadRecorder;
import cn.elreza.ko.testing.Pump;
import cn.elreza.ko.tv.service.net.CommonDefs;
import cn.elreza.ko.tv.service.net.KOMsgProtos;
import cn.elreza.ko.tv.service.net.MServerInfo;
import cn.elreza.ko.tv.service.net.OnServerResponseListener;
import cn.elreza.ko.tv.service.net.TVAClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as the manifest joins it: its Application, its service, phones on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KoTvServiceApplication.class)
public class AppStartTest {

    /** What the phone hears: status syncs as "type name progress". */
    static class PhoneListener implements OnServerResponseListener {
        /**
         * Filled from the client's thread and read from the test thread; both add and read go
         * through the synchronized methods. PhoneExample also prints this list directly, without
         * the lock.
         */
        final List<String> heard = new ArrayList<>();

        @Override public void onServerFound(MServerInfo msg) { }
        @Override public void onServerConnected(MServerInfo serverInfo) { }
        @Override public void onDisconnect(MServerInfo msg) { }

        @Override
        public synchronized void onStatusChange(KOMsgProtos.StatusSyncResp msg) {
            // Each status becomes one string, for example the download sync type followed by "
            // a.apk 100".
            heard.add(msg.getSyncType() + " " + msg.getName() + " " + msg.getProgress());
        }

        synchronized boolean heard(String pStatus) {
            return heard.contains(pStatus);
        }
    }

    @Test
    public void phonesReachTheStartedApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(KoTvServiceApplication.class.getName(), app.getApplicationInfo().className);
        // A file server on a free loopback port; /a.apk returns 50000 zero bytes with a fixed
        // content length.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/a.apk", exchange -> {
            byte[] body = new byte[50000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        files.start();

        // Android creates the service that the Application started
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric does not run a started service by itself, so the test builds it from the
        // recorded intent and creates it.
        ServiceController<KoGamePadService> service = Robolectric.buildService(KoGamePadService.class, started).create();
        // Registers the service's binder for its component, so the agent's bindService below gets
        // this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.get().onBind(started));

        PadRecorder pads = new PadRecorder();
        GamePadServiceAgent agent = GamePadServiceAgent.create(app);
        agent.setGamePadChangeListener(pads);
        // The bind callback adds "bound" to the same list, so Pump can wait on the binding like
        // any other pad event.
        agent.setOnGPServiceBindListener(() -> pads.seen.add("bound"));
        Pump.until("bound", () -> pads.seen.contains("bound"));
        Phone pad = new Phone();
        pad.connect();
        // Both sides must agree: the agent has reported the pad as "added phone", and the pad sees
        // itself as connected.
        Pump.until("the client hears the pad", () -> pads.seen.contains("added phone") && pad.isConnected());
        Phone.call(pad.client, "sendQuit");
        Pump.until("the pad leaves", () -> pads.seen.contains("removed phone"));
        Phone.call(pad.client, "stop");
        // Gives the stopped pad's threads a moment to end before the TVA client starts.
        Thread.sleep(100);

        TVAClient phone = TVAClient.getInstance(app);
        PhoneListener heard = new PhoneListener();
        phone.setVersionInfo("1.0", 4);
        phone.setOnServerResponseListener(heard);
        assertTrue(phone.start());
        MServerInfo tv = new MServerInfo();
        // 31123 is the port where the service answers TVA clients.
        tv.sa = new InetSocketAddress("127.0.0.1", 31123);
        phone.sendConnect(tv);
        // sendConnect does not wait for the connection, so the test waits until isConnected is
        // true.
        Pump.until("connected", phone::isConnected);

        phone.sendDownload("http://127.0.0.1:" + files.getAddress().getPort() + "/a.apk", "a.apk", 1);
        // the download engine polls on the looper's clock
        Pump.until("downloaded", () -> Pump.advance(100) && heard.heard(CommonDefs.SYNC_TYPE.DOWNLOAD_STATUS_SYNC + " a.apk 100"));
        Pump.until("install started", () -> heard.heard(CommonDefs.SYNC_TYPE.INSTALL_STATUS_SYNC + " a.apk 0"));
        // When the download sends progress 0 for the install, it has started this view intent for
        // the saved file.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/ko/a.apk"));

        // An empty URL is refused with two reports: progress 0 first, then -1. The condition waits
        // for both, in either order.
        phone.sendDownload("", "empty.apk", 0);
        Pump.until("empty URL refused", () -> Pump.advance(100) && heard.heard(CommonDefs.SYNC_TYPE.DOWNLOAD_STATUS_SYNC + " empty.apk 0")
                && heard.heard(CommonDefs.SYNC_TYPE.DOWNLOAD_STATUS_SYNC + " empty.apk -1"));

        // The launch goes to the class named here; the last argument comes back as the "args"
        // extra, as the assertions below check.
        phone.sendLaunch(0, "com.example.game", "com.example.game.Main", "", "level=2");
        Pump.until("launched", () -> heard.heard(CommonDefs.SYNC_TYPE.LAUNCH_STATUS_SYNC + " com.example.game 100"));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.game.Main", launch.getComponent().getClassName());
        assertEquals("level=2", launch.getStringExtra("args"));

        // Quits and stops the client before the service is destroyed, then stops the file server.
        phone.sendQuit();
        phone.stop();
        service.destroy();
        files.stop(0);
    }
}
