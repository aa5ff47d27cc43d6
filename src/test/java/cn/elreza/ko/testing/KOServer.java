/*
 * Serves KO requests over HTTP on a free loopback port for tests. handle decodes each body into a
 * JSONObject through params, records it together with the path, and may wait on the mHold latch
 * before it sends mReply through reply. params and reply are the two halves of the wire format: a
 * URL-encoded data= field holding encrypted JSON on the way in, and encrypted then URL-encoded
 * JSON on the way out. A test can set mReply or mHold at any time, and the fields are volatile so
 * handler threads see the change. close releases any held request and then stops the server.
 */
package cn.elreza.ko.testing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.elreza.ko.util.EncryptUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * A KO server on 127.0.0.1: takes data=encrypted JSON, keeps the path and the decrypted params of
 * each request, answers mReply URL-encoded and encrypted; requests wait while mHold is set.
 */
public final class KOServer implements HttpHandler, AutoCloseable {

    public static final String OK = "{\"status\":0,\"code\":0,\"message\":\"\",\"data\":{}}";

    public final List<String> mPaths = Collections.synchronizedList(new ArrayList<String>());
    public final List<JSONObject> mParams = Collections.synchronizedList(new ArrayList<JSONObject>());
    public volatile String mReply = OK;
    public volatile CountDownLatch mHold;
    private final HttpServer mServer;

    public KOServer() throws Exception {
        // KORequestWorker only sends over WiFi, so the shadow network has to be connected before
        // any request is made.
        connectWifi();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        // A cached pool gives each request its own thread, so one request waiting on mHold does
        // not block the others.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** The KORequest host of this server. */
    public String host() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange pExchange) {
        try {
            // The params are read before the path is added, so if the body fails to decode neither
            // list grows, and mParams and mPaths stay index-aligned.
            mParams.add(params(pExchange));
            mPaths.add(pExchange.getRequestURI().getPath());
            // The volatile field is read once, so the null check and the await use the same latch
            // even if a test swaps it meanwhile.
            CountDownLatch hold = mHold;
            if (hold != null) {
                hold.await();
            }
            reply(pExchange, mReply);
        } catch (Exception e) {
            // On a failure the exchange is closed without response headers, so the client sees a
            // request error instead of a reply.
            e.printStackTrace();
            pExchange.close();
        }
    }

    /** A KO request's params: its body is data=<encrypted JSON>, URL-encoded. */
    public static JSONObject params(HttpExchange pExchange) throws Exception {
        InputStream in = pExchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns 0 or -1 and collects the whole body, whatever its size.
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        // Only a leading "data=" is stripped, then the rest is URL-decoded; for example
        // "data=ab%2Bc" becomes "ab+c" before it is decrypted.
        String data = URLDecoder.decode(body.toString("UTF-8").replaceFirst("^data=", ""), "UTF-8");
        return new JSONObject(EncryptUtils.decrypt(data));
    }

    /** Sends pJson as a KO reply: encrypted, then URL-encoded. */
    public static void reply(HttpExchange pExchange, String pJson) throws Exception {
        // The reverse of params: encrypt first, then URL-encode, then take the UTF-8 bytes, so the
        // length sent in the header matches the bytes written.
        byte[] reply = URLEncoder.encode(EncryptUtils.encrypt(pJson), "UTF-8").getBytes("UTF-8");
        pExchange.sendResponseHeaders(200, reply.length);
        OutputStream out = pExchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    @Override
    public void close() {
        // Lets any handler blocked in await go on to reply, so stop(0) does not leave pool threads
        // waiting on the latch.
        if (mHold != null) {
            mHold.countDown();
        }
        mServer.stop(0);
    }

    /** Robolectric starts with only a mobile network, which KORequestWorker does not use. */
    public static void connectWifi() {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a connected WiFi network in the shadow ConnectivityManager, next to the mobile
        // one Robolectric starts with.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
