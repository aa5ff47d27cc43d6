package cn.elreza.ko.tv.service;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.elreza.ko.gm.GameManager;
import cn.elreza.ko.gp.GamePadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, with Robolectric as the host: the Application that the manifest
 * names, then the service that it starts. It keeps serving (UDP 31121 and 31123) for
 * ko.serve.seconds (600 when unset) and logs what it does. Not part of the test run: README names
 * the command. Settings: ko.api.host (key maps and pad filter list, host:port) and ko.gameinfo.host
 * (game info, http://host:port).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KoTvServiceApplication.class)
public class RunApp {

    @Test
    public void serve() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("ko.api.host") != null) {
            GamePadManager.configServerInfos(System.getProperty("ko.api.host"));
        }
        if (System.getProperty("ko.gameinfo.host") != null) {
            GameManager.getInstance().setRequestGameInfoServer(System.getProperty("ko.gameinfo.host"), "tv",
                    "game_getgamecid.fcg", "game_single_game.fcg");
        }
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<KoGamePadService> service = Robolectric.buildService(KoGamePadService.class, started).create();
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.get().onBind(started));

        long end = System.currentTimeMillis() + Long.getLong("ko.serve.seconds", 600) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("RunApp: started activity " + intent + " " + intent.getData());
            }
            Thread.sleep(100);
        }
        service.destroy();
    }
}
