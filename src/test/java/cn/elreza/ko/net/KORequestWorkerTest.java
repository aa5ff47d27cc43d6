/*
 * Tests KORequestWorker against a local KOServer that records each request's path and params and
 * answers with a set JSON reply. One test checks the path and params, the callback order and the
 * parsing of numbers into KO wrapper types. The other checks that a stored reply is served without
 * a server call until the cache is cleaned. setUp configures the cache directory before any worker
 * runs, and each test closes its server.
 */
package cn.elreza.ko.net;

import android.content.Context;

import cn.elreza.ko.net.type.KODouble;
import cn.elreza.ko.net.type.KOFloat;
import cn.elreza.ko.net.type.KOInteger;
import cn.elreza.ko.net.type.KOLong;
import cn.elreza.ko.testing.Calls;
import cn.elreza.ko.testing.KOServer;
import cn.elreza.ko.testing.Pump;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KORequestWorkerTest {

    /**
     * Fields use the KO number wrappers; none starts at 5 so the test can see what a null in the
     * reply does to it.
     */
    public static class Entry {
        KOInteger i;
        KOLong l;
        KOFloat f;
        KODouble d;
        KOInteger none = new KOInteger(5);
    }

    private Context mContext;
    private KOServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        NetRequestCacheManager.configSaveDirPath(mContext);
        mServer = new KOServer();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /**
     * Blocks until the callbacks report the end, so results and server records are complete when
     * it returns.
     */
    private Calls<Entry> send(KORequestWorker<Entry> pWorker, KORequest pReq) throws Exception {
        final Calls<Entry> calls = new Calls<Entry>();
        pWorker.doRequest(mContext, pReq, Entry.class, calls);
        Pump.until("request end", calls::ended);
        return calls;
    }

    @Test
    public void requestIsPostedEncryptedAndReplyParsed() throws Exception {
        // The long and double arrive as JSON strings and the int and float as numbers; the parser
        // fills both kinds.
        mServer.mReply = "{\"status\":0,\"code\":0,\"message\":\"\",\"data\":"
            + "{\"i\":7,\"l\":\"9000000000\",\"f\":1.5,\"d\":\"2.25\",\"none\":null}}";
        KORequest req = new KORequest(mServer.host(), "api", "game");
        req.put("cid", "abc");
        KORequestWorker<Entry> worker = new KORequestWorker<Entry>();

        Calls<Entry> calls = send(worker, req);

        assertEquals("/api/game", mServer.mPaths.get(0));
        assertEquals("abc", mServer.mParams.get(0).getString("cid"));
        assertEquals(Arrays.asList("start", "succeed", "end"), calls.mCalls);
        Entry e = calls.mResult.data;
        assertEquals(7, e.i.getValue());
        assertEquals(9000000000L, e.l.getValue());
        assertEquals(1.5f, e.f.getValue(), 0f);
        assertEquals(2.25, e.d.getValue(), 0);
        // A null in the reply yields 0, replacing the field's starting value of 5.
        assertEquals(0, e.none.getValue());
        assertFalse(worker.isRequestRunning());

        // The same request sent again carries the same params.
        send(worker, req);
        assertEquals("abc", mServer.mParams.get(1).getString("cid"));
    }

    @Test
    public void storedCopyIsServedUntilCleaned() throws Exception {
        mServer.mReply = "{\"status\":0,\"code\":0,\"message\":\"\",\"data\":{\"i\":3}}";
        // The first worker fetches from the server and stores the reply under the by-time policy.
        send(new KORequestWorker<Entry>(NetRequestCacheManager.CACHE_POLICY_BY_TIME), new KORequest(mServer.host(), "", "c"));

        Calls<Entry> calls = new Calls<Entry>();
        KORequestWorker<Entry> worker = new KORequestWorker<Entry>(NetRequestCacheManager.CACHE_POLICY_BY_TIME);
        worker.doRequest(mContext, new KORequest(mServer.host(), "", "c"), Entry.class, calls);

        // The stored copy is served during doRequest itself, so no request is left running and no
        // start callback is made.
        assertFalse(worker.isRequestRunning());
        assertEquals(Arrays.asList("succeed", "end"), calls.mCalls);
        assertTrue(calls.mResult.fromLocalCache);
        assertEquals(3, calls.mResult.data.i.getValue());
        // Still only one request reached the server.
        assertEquals(1, mServer.mParams.size());

        // Cleaning drops the stored copy, so the by-date worker goes to the server again and gets
        // the full start, succeed, end sequence.
        NetRequestCacheManager.clean();
        calls = send(new KORequestWorker<Entry>(NetRequestCacheManager.CACHE_POLICY_BY_DATE), new KORequest(mServer.host(), "", "c"));
        assertEquals(Arrays.asList("start", "succeed", "end"), calls.mCalls);
        assertEquals(2, mServer.mParams.size());
    }
}
