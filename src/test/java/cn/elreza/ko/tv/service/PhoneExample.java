/*
 * Acts as a phone against the app that RunApp keeps serving as a separate process. A local HTTP
 * server serves 100000 bytes at /demo.apk. TVAClient connects to the second server port, asks for
 * the download and then the launch, and waits for each on status lines collected by AppStartTest's
 * PhoneListener. After the assistant quits, GPClient connects to the first port as a virtual pad,
 * prints its player number and sends two events. The steps run in sequence, each waiting through
 * Pump for the connection or status it needs, and a short pause separates the two clients.
 */
package cn.elreza.ko.tv.service;

import android.content.Context;

import cn.elreza.gamepad.net.GPClient;
import cn.elreza.gamepad.net.GPServer;
import cn.elreza.gamepad.net.MEvent;
import cn.elreza.gamepad.net.MGameInfo;
import cn.elreza.ko.testing.Pump;
import cn.elreza.ko.tv.service.net.CommonDefs;
import cn.elreza.ko.tv.service.net.MServerInfo;
import cn.elreza.ko.tv.service.net.TVAClient;
import cn.elreza.ko.tv.service.net.TVAServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The example: a phone against the app that RunApp keeps serving on 127.0.0.1. With TVAClient it
 * connects, asks for a download of a file that a server here serves, then a launch; with GPClient
 * it connects as a virtual pad and sends a key. Not part of the test run: README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneExample {

    @Test
    public void play() throws Exception {
        // Robolectric's Log output goes to standard output, so this run's client logs can be read
        // beside RunApp's.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/demo.apk", exchange -> {
            byte[] body = new byte[100000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        files.start();

        // The PhoneListener from AppStartTest is reused, so the status strings have the same "type
        // name progress" form.
        AppStartTest.PhoneListener heard = new AppStartTest.PhoneListener();
        TVAClient assistant = TVAClient.getInstance(context);
        assistant.setVersionInfo("1.0", TVAServer.PROTOCOL_VERSION);
        assistant.setOnServerResponseListener(heard);
        assistant.start();
        MServerInfo tv = new MServerInfo();
        // Index 1 of PORT_SERVERS is the TV assistant's port; the pad below uses index 0.
        tv.sa = new InetSocketAddress("127.0.0.1", CommonDefs.PORT_SERVERS[1]);
        assistant.sendConnect(tv);
        Pump.until("connected to the TV assistant", assistant::isConnected);
        assistant.sendDownload("http://127.0.0.1:" + files.getAddress().getPort() + "/demo.apk", "demo.apk", 1);
        // The download runs in RunApp's process, which moves its own looper clock, so this wait
        // does not call Pump.advance.
        Pump.until("downloaded", () -> heard.heard(CommonDefs.SYNC_TYPE.DOWNLOAD_STATUS_SYNC + " demo.apk 100"));
        assistant.sendLaunch(0, "com.example.game", "com.example.game.Main", "", "level=2");
        Pump.until("launched", () -> heard.heard(CommonDefs.SYNC_TYPE.LAUNCH_STATUS_SYNC + " com.example.game 100"));
        // Prints every status line heard so far, in the order it arrived.
        System.out.println("PhoneExample: the TV assistant synced " + heard.heard);
        assistant.sendQuit();
        assistant.stop();
        files.stop(0);
        // Gives the assistant's threads a moment to stop before the pad client starts.
        Thread.sleep(200);

        GPClient pad = GPClient.getInstance();
        // The listener ignores every server callback; the test follows the connection by polling
        // isConnected instead.
        pad.setArgs("example phone", "phone-1", "1.0", GPServer.PROTOCOL_VERSION, new GPClient.OnSChangedListener() {
            @Override public void onSConnected(cn.elreza.gamepad.net.MServerInfo s) { }
            @Override public void onSGameSelectionChanged(MGameInfo g) { }
            @Override public void onSQuited(cn.elreza.gamepad.net.MServerInfo s) { }
            @Override public void onGamePadPlayerIdChanged(cn.elreza.gamepad.net.MServerInfo s) { }
        });
        pad.start();
        cn.elreza.gamepad.net.MServerInfo server = new cn.elreza.gamepad.net.MServerInfo();
        server.sa = new InetSocketAddress("127.0.0.1", CommonDefs.PORT_SERVERS[0]);
        pad.sendConnect(server);
        Pump.until("connected as a virtual pad", pad::isConnected);
        // After the connection, the server reports the player number this pad was given.
        System.out.println("PhoneExample: player " + pad.getConnectedS().game.player);
        // Sends a value with only bit 4 set (16), then 0; the pause lets both reach the app before
        // the pad quits.
        pad.sendEvent(new MEvent(1 << 4));
        pad.sendEvent(new MEvent(0));
        Thread.sleep(500);
        pad.sendQuit();
        pad.stop();
    }
}
