/*
 * Checks KOApplication through a TestApp subclass: how often the signing check refuses, which
 * service exitApp stops and when its listener runs, and that the crash handler logs an uncaught
 * exception and passes it on. Robolectric makes TestApp the application before each test, so the
 * start-up check has already run when the test begins.
 */
package cn.elreza.ko;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.Signature;

import cn.elreza.ko.testing.Pump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Config makes Robolectric build TestApp instead of the app's own application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KOApplicationTest.TestApp.class)
public class KOApplicationTest {

    /** The app as a product would make it; counts the exits that the signing check asks for. */
    public static class TestApp extends KOApplication {
        /**
         * Counts exitApp calls made without a listener, which is how the signing check's refusals
         * show up here.
         */
        int mRefusals;

        @Override
        public int getProductID() {
            return 7;
        }

        @Override
        public void exitApp(IExitAppListener pListener) {
            // Calls with a listener, such as the one in the exit test, are not counted.
            if (pListener == null) {
                mRefusals++;
            }
            super.exitApp(pListener);
        }
    }

    private static ActivityManager.RunningServiceInfo service(String pPackage, String pClass) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(pPackage, pClass);
        return info;
    }

    @Test
    public void startsBehindTheSigningCheckWhichRefuses() {
        TestApp app = (TestApp) RuntimeEnvironment.getApplication();
        assertSame(app, KOApplication.getInstance());
        // One refusal comes from the check the application runs when it is created.
        assertEquals(1, app.mRefusals);

        // A signed package does not pass either: the release signature is not held here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x00})};
        // Run again by hand, the check refuses a second time, bringing the count to 2.
        app.verifyProGuard();
        assertEquals(2, app.mRefusals);
    }

    @Test
    public void exitAppStopsThePackagesFirstRunningService() throws Exception {
        TestApp app = (TestApp) RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A foreign service comes first and the package has two; exitApp must skip the foreign one
        // and stop only First.
        shadowOf(am).setServices(Arrays.asList(service("com.other", "com.other.S"),
            service(pkg, pkg + ".First"), service(pkg, pkg + ".Second")));
        final AtomicBoolean finished = new AtomicBoolean();

        app.exitApp(() -> finished.set(true));

        assertEquals(pkg + ".First", shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // No second service is stopped, so Second keeps running.
        assertNull(shadowOf(app).getNextStoppedService());
        assertFalse(finished.get());
        // The listener runs only after a delay; 2000 ms of pumped time is enough for it.
        Pump.advance(2000);
        assertTrue(finished.get());
    }

    @Test
    public void crashHandlerLogsAndHandsOn() throws Exception {
        TestApp app = (TestApp) RuntimeEnvironment.getApplication();
        // The default handler is saved and put back in finally, so the handler set here does not
        // leak into other tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        try {
            // getCrashHandler installs the app's handler over the default set just above, which it
            // then passes exceptions on to.
            app.getCrashHandler();
            final RuntimeException crash = new RuntimeException("boom");
            // The exception escapes the thread's run method, so the installed handler receives it
            // on that thread.
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            thread.join();

            assertSame(crash, handedOn.get());
            // The handler logs under the tag CrashHandler with the very exception, before passing
            // it on.
            assertSame(crash, ShadowLog.getLogsForTag("CrashHandler").get(0).throwable);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
