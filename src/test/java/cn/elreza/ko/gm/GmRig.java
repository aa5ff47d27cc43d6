/*
 * Builds the shared fixture for the game-manager tests: a temp root, a shadowed Wi-Fi connection,
 * one loopback HttpServer, a created DownloadService whose binder is handed out on bind, and the
 * GameManager singleton pointed at that server and initialised under the root. The rig registers
 * itself as the download listener and records each callback as a short string in events, while
 * server handlers record each request in requests. Tests poll both through until and await, which
 * also move the main looper on. The constructor waits for the engine's start event, and close
 * opens the gate, uninits the manager, destroys the service, joins the engine and stops the
 * server, in that order.
 */
package cn.elreza.ko.gm;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.elreza.ko.gm.download.core.DownloadEngine;
import cn.elreza.ko.gm.download.listener.IDownloadListener;
import cn.elreza.ko.gm.download.service.DownloadService;
import cn.elreza.ko.gm.download.vo.Task;
import cn.elreza.ko.gm.vo.Game;
import cn.elreza.ko.testing.KOServer;
import cn.elreza.ko.testing.Pump;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * GameManager started on a temp folder with its DownloadService bound, a log of what the download
 * listeners hear, and one server on 127.0.0.1 for game info (/tv/...) and files (Range, gate).
 */
final class GmRig implements IDownloadListener {

    /**
     * The application Robolectric runs, GmTestApp in these tests.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final GameManager gm = GameManager.getInstance();
    final File root;
    /**
     * Synchronized lists: written from listener callbacks and the server's pool threads, read by
     * the test thread.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Game info data JSON by the value asked for: cid, id or package name. */
    final Map<String, String> info = new ConcurrentHashMap<String, String>();
    /** Whole downloads (from byte 0) send half the file, then wait for this. */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Shared by the /tv/ info handler and every context serve adds.
     */
    final HttpServer server;
    final ServiceController<DownloadService> service;
    final DownloadEngine engine;

    GmRig() throws Exception {
        // A new temp folder per rig keeps files and databases apart between tests.
        root = Files.createTempDirectory("gm").toFile();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The manager sees a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Port 0 takes any free port; url and the info server address read the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a handler held at the gate doesn't
        // block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // Game info requests arrive under /tv/; file paths get their own contexts through serve.
        server.createContext("/tv/", this::gameInfo);
        server.start();
        // The service is created by Robolectric and its onBind binder is what the manager's bind
        // receives.
        service = Robolectric.buildService(DownloadService.class).create();
        engine = DownloadEngine.getInstance();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.get().onBind(null));
        // Host and port, then the path and the two request names for cid lookup and single-game
        // info.
        gm.setRequestGameInfoServer("127.0.0.1:" + server.getAddress().getPort(), "tv",
                "game_getgamecid.fcg", "game_single_game.fcg");
        // Registered before init so the start event can't be missed.
        gm.registerDownloadListener(this);
        gm.init(app, path("ko/system"), path("db"));
        await("start");
    }

    void close() throws Exception {
        // Opening the gate first lets any handler still held finish its response before the
        // manager and service shut down.
        gate.countDown();
        gm.uninit(app);
        service.destroy();
        engine.join(10000);
        server.stop(0);
    }

    String path(String pRelative) {
        return new File(root, pRelative).getPath();
    }

    String url(String pPath) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + pPath;
    }

    /** Pumps the main looper, moving the clock on (the engine polls on it), until pCondition holds. */
    void until(String pWhat, final Callable<Boolean> pCondition) throws Exception {
        // Each poll moves the main looper's clock 100 ms on, then checks pCondition.
        Pump.until(pWhat, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return pCondition.call();
        });
    }

    /** Waits until a listener has heard pEvent. */
    void await(final String pEvent) throws Exception {
        until(pEvent, () -> events.contains(pEvent));
    }

    static File write(File pDir, String pName, byte[] pData) throws Exception {
        pDir.mkdirs();
        File file = new File(pDir, pName);
        Files.write(file.toPath(), pData);
        return file;
    }

    /**
     * A zip holding one entry, pEntry, with pData as its content.
     */
    static byte[] zip(String pEntry, byte[] pData) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(pEntry));
        zip.write(pData);
        zip.close();
        return bytes.toByteArray();
    }

    static byte[] bytes(int pSize, int pSeed) {
        byte[] data = new byte[pSize];
        // A seeded Random gives the same bytes for the same seed, so served data and expected data
        // compare equal.
        new Random(pSeed).nextBytes(data);
        return data;
    }

    /** A game of pType whose file pName, served with pData, downloads into pDir. */
    Game game(int pID, int pType, String pName, File pDir, byte[] pData) {
        // The file is served before the game is built, so its URL is live when the task is added.
        serve("/" + pName, pData);
        Game game = new Game();
        game.setID(pID);
        game.setType(pType);
        game.setName(pName);
        game.setFileName(pName);
        game.setFilePath(pDir.getPath());
        game.setFileUrl(url("/" + pName));
        // The size is set, so the task knows the full length up front.
        game.setFileSize(pData.length);
        return game;
    }

    /** Serves pData at pPath, answering Range requests with 206; see gate. */
    void serve(String pPath, final byte[] pData) {
        server.createContext(pPath, (HttpExchange ex) -> {
            // Each request is logged as path plus Range value, e.g. /game.zip bytes=50000- or
            // /update.apk null.
            String range = ex.getRequestHeaders().getFirst("Range");
            requests.add(ex.getRequestURI().getPath() + " " + range);
            // All non-digits are stripped, so the form bytes=<from>- gives its start, e.g.
            // bytes=150000- gives 150000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                // E.g. 300000 bytes from 150000 gives bytes 150000-299999/300000.
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (pData.length - 1) + "/" + pData.length);
            }
            try {
                // 200 for a plain request, 206 for a ranged one, with the remaining length as body
                // size.
                ex.sendResponseHeaders(range == null ? 200 : 206, pData.length - from);
                OutputStream out = ex.getResponseBody();
                // Only a ranged request from byte 0 stops at half, e.g. 50000 of 100000; plain and
                // resumed requests are sent whole.
                int half = range != null && from == 0 ? pData.length / 2 : pData.length;
                out.write(pData, from, half - from);
                out.flush();
                if (half < pData.length) {
                    // Waits up to 10 s for the gate, then sends the rest whether it opened or not.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(pData, half, pData.length - half);
                }
            } catch (Exception e) {
                // the client went away (pause, size probe)
            } finally {
                ex.close();
            }
        });
    }

    /**
     * Answers every /tv/ request with status 0 and the stored data for the value it asks for.
     */
    private void gameInfo(HttpExchange pExchange) {
        try {
            JSONObject params = KOServer.params(pExchange);
            // cid is used first, then id, then file.
            String key = params.optString("cid", params.optString("id", params.optString("file")));
            requests.add(pExchange.getRequestURI().getPath() + " " + key);
            // An unknown key gets empty data, which is how a lookup with no server match is shown.
            String reply = "{\"status\":0,\"data\":" + (info.containsKey(key) ? info.get(key) : "{}") + "}";
            KOServer.reply(pExchange, reply);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pExchange.close();
        }
    }

    @Override
    public void onEngineStart() {
        events.add("start");
    }

    @Override
    public void onTaskAdded(int pTaskID) {
        events.add("added");
    }

    @Override
    public void onTaskWaiting(int pGameID) {
        events.add("waiting:" + pGameID);
    }

    @Override
    public void onTaskAddFailed(int pGameID, int pResult, String pDescription) {
        events.add("failed:" + pGameID + ":" + pResult + ":" + pDescription);
    }

    @Override
    public void onTaskDeleted(int pGameID, int pTaskID) {
        events.add("deleted:" + pGameID);
    }

    /** Logged as task:<game id>:<status in the DB when heard>. */
    @Override
    public void onTaskStatusChanged(List<Integer> pAffectedTaskIDList) {
        // Status is read from the DB when the callback runs; a row already gone is logged as
        // task:gone.
        for (int id : pAffectedTaskIDList) {
            Task task = gm.getTaskByID(id);
            events.add(task == null ? "task:gone" : "task:" + task.getGameID() + ":" + task.getStatus());
        }
    }

    @Override
    public void onZipStatusChanged(int pGameID, int pZipStatus, long pTotalBytes, long pZippedBytes, String pZipErrorMsg) {
        events.add("zip:" + pGameID + ":" + pZipStatus);
    }
}
