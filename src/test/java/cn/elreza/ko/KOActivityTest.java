/*
 * Drives KOActivity's request handling against a local KOServer. It checks how many requests run
 * at once, that pausing cancels those in flight and the queued ones, and which callbacks and
 * toasts follow a failed status or an unknown host. Each test builds a fresh server and activity
 * and closes the server afterwards.
 */
package cn.elreza.ko;

import cn.elreza.ko.net.KORequest;
import cn.elreza.ko.net.KORequestWorker;
import cn.elreza.ko.testing.Calls;
import cn.elreza.ko.testing.KOServer;
import cn.elreza.ko.testing.Pump;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KOActivityTest {

    private KOServer mServer;
    private ActivityController<KOActivity> mController;
    private KOActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = new KOServer();
        mController = Robolectric.buildActivity(KOActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /**
     * Calls records each callback by name in mCalls, and ended tells when "end" has arrived.
     */
    private Calls<Object> request(String pHost) {
        Calls<Object> calls = new Calls<Object>();
        mActivity.doRequest(new KORequest(pHost, "", "r"), Object.class, calls);
        return calls;
    }

    @Test
    public void fiveRunAtOnceAndPauseCancelsThem() throws Exception {
        // The latch holds the server's replies, so all five requests stay in flight until it is
        // released.
        mServer.mHold = new CountDownLatch(1);
        final List<Calls<Object>> running = new ArrayList<Calls<Object>>();
        for (int i = 0; i < 5; i++) {
            running.add(request(mServer.host()));
        }
        Pump.until("five started", () -> mServer.mParams.size() == 5 && running.get(4).mCalls.contains("start"));

        // The sixth request waits behind the five running ones and never starts once the activity
        // pauses.
        Calls<Object> sixth = request(mServer.host());
        mController.pause();
        // Replies are released only after the pause, so none of them may reach a callback: each of
        // the five keeps only "start".
        mServer.mHold.countDown();
        Thread.sleep(300);
        Pump.until("idle", () -> true);
        assertTrue(sixth.mCalls.isEmpty());
        for (Calls<Object> calls : running) {
            assertEquals(Arrays.asList("start"), calls.mCalls);
        }
        assertEquals(5, mServer.mParams.size());

        // After the pause the activity takes requests again.
        mController.resume();
        final Calls<Object> next = request(mServer.host());
        Pump.until("request after pause", next::ended);
        assertEquals(Arrays.asList("start", "succeed", "end"), next.mCalls);
    }

    @Test
    public void failedStatusAndUnknownHostShowTheirTexts() throws Exception {
        // A status of 1 with code 110 ends in failure, and the toast shows the app's own text
        // rather than the server's message.
        mServer.mReply = "{\"status\":1,\"code\":110,\"message\":\"region\",\"data\":{}}";
        final Calls<Object> failed = request(mServer.host());
        Pump.until("failure", failed::ended);
        assertEquals(Arrays.asList("start", "failure", "end"), failed.mCalls);
        assertEquals("region", failed.mResult.message);
        assertEquals("Not available in your country or region", ShadowToast.getTextOfLatestToast());

        // The .invalid domain never resolves, which gives HOST_ERROR and the general
        // request-failed toast.
        final Calls<Object> lost = request("no-such-host.invalid");
        Pump.until("error", lost::ended);
        assertEquals(Arrays.asList("start", "error " + KORequestWorker.HOST_ERROR, "end"), lost.mCalls);
        assertEquals("The request failed", ShadowToast.getTextOfLatestToast());
    }
}
