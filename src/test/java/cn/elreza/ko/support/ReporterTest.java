/*
 * Drives Reporter through init, one event that carries an id, and the calls that must stay local,
 * then checks both sides. Umeng analytics' MobclickAgent keeps each call it gets as a line in
 * RECORDS. The KOServer keeps the path and the decrypted params of each request it gets. The test
 * waits on the Calls callback before it reads the server's lists, because the event is posted off
 * the test thread.
 */
package cn.elreza.ko.support;

import android.content.Context;

import cn.elreza.ko.net.Response;
import cn.elreza.ko.support.analytics.event.ReportEvent;
import cn.elreza.ko.testing.Calls;
import cn.elreza.ko.testing.KOServer;
import cn.elreza.ko.testing.Pump;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {

    private Context mContext;
    private KOServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mServer = new KOServer();
        // RECORDS is static and lives as long as the JVM, so it is cleared before each test;
        // otherwise the exact list compared at the end would also hold calls from earlier tests.
        MobclickAgent.RECORDS.clear();
    }

    @After
    public void tearDown() {
        // Stops the HTTP server and counts down any held latch, so no handler thread stays blocked
        // after the test.
        mServer.close();
    }

    @Test
    public void initEventsAndErrorsReachUmengAndTheStatServer() throws Exception {
        Reporter.init(false);
        assertEquals(ReporterConstant.UMENG_APPKEY, AnalyticsConfig.getAppkey(mContext));
        assertEquals(ReporterConstant.UMENG_CHANNEL, AnalyticsConfig.getChannel(mContext));

        ReportEvent event = new ReportEvent(mServer.host(), "stat", "event");
        event.setEventID(3);
        event.setEventName(ReporterConstant.DOWNLOAD_APK_ID);
        // The expected records list only download_url for this event, not game, so only a put with
        // true reaches MobclickAgent's properties; both keys reach the server, as the params
        // checks show.
        event.put(ReporterConstant.DOWNLOAD_URL, "u", true);
        event.put("game", "42");
        final Calls<Void> calls = new Calls<Void>();
        Reporter.onEvent(mContext, event, calls);
        // The reply comes back off the test thread; Pump runs the main looper until Calls has
        // recorded "end", so mCalls, mResult and the server lists are complete before they are
        // read.
        Pump.until("stat reply", calls::ended);

        assertEquals(Arrays.asList("start", "succeed", "end"), calls.mCalls);
        assertEquals(Response.RESULT_SUCCESS, calls.mResult.status);
        assertEquals("/stat/event", mServer.mPaths.get(0));
        JSONObject params = mServer.mParams.get(0);
        assertEquals("u", params.getString(ReporterConstant.DOWNLOAD_URL));
        assertEquals("42", params.getString("game"));

        // An event without an id goes nowhere.
        Reporter.onEvent(mContext, new ReportEvent(mServer.host(), "stat", "event"), calls);
        // These go to MobclickAgent only; a null map still records as a bare "onEvent
        // install_finish", with no properties.
        Reporter.reportEvent(mContext, ReporterConstant.INSTALL_CALL_ID, Collections.singletonMap("k", "v"));
        Reporter.reportEvent(mContext, ReporterConstant.INSTALL_FINISH_ID, null);
        Reporter.onError(mContext, new IllegalStateException("bad"));

        // init's two settings come first and the id-less event adds no line, so the list holds
        // exactly six records in call order.
        assertEquals(Arrays.asList("openActivityDurationTrack false", "setCatchUncaughtExceptions false",
            "onEvent download_apk {download_url=u}", "onEvent install_call {k=v}", "onEvent install_finish",
            "reportError java.lang.IllegalStateException: bad"), MobclickAgent.RECORDS);
        // Only the first event posted to the server; the id-less event, reportEvent and onError
        // added no request.
        assertTrue(mServer.mParams.size() == 1);
    }
}
