/*
 * Base application that registers itself as the process-wide instance at startup, checks the app's
 * signature, sets global logging to info level and points the request cache at a directory.
 * Subclasses supply getProductID and may override configCacheDirPath; a null or empty path leaves
 * the cache manager on its default directory. exitApp stops a service of this package and then
 * ends the process.
 */
package cn.elreza.ko;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;

import cn.elreza.ko.exception.CrashHandler;
import cn.elreza.ko.log.LogLevel;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.misc.AppConstant;
import cn.elreza.ko.misc.KeyProGuard;
import cn.elreza.ko.net.NetRequestCacheManager;

import java.util.List;

public abstract class KOApplication extends Application {

    private final static Logger LOG = Logger.getLogger(KOApplication.class);

    protected static KOApplication mApplication;

    private CrashHandler mCrashHandler;

    public static KOApplication getInstance() {
        return mApplication;
    }

    @Override
    public void onCreate() {
        LOG.d("onCreate()");

        super.onCreate();

        mApplication = this;

        verifyProGuard();

        configLogging();

        String cacheDirPath = configCacheDirPath();
        if (TextUtils.isEmpty(cacheDirPath)) {
            NetRequestCacheManager.configSaveDirPath(this);
        } else {
            NetRequestCacheManager.configSaveDirPath(this, cacheDirPath);
        }
    }

    public abstract int getProductID();

    public String configCacheDirPath() {
        return null;
    }

    public void exitApp(IExitAppListener pListener) {
        exitApp(null, pListener);
    }

    public void exitApp(Throwable pEx, final IExitAppListener pListener) {

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services; the loop stops the first one from this
        // package and breaks, so at most one is stopped per call.
        List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : infos) {

            if (getPackageName().equals(info.service.getPackageName())) {
                Intent stopIntent = new Intent();
                ComponentName serviceCMP = info.service;
                stopIntent.setComponent(serviceCMP);
                stopService(stopIntent);
                break;
            }
        }

        // With an exception given, the default handler is cleared and the exception rethrown
        // wrapped, so the delayed listener and kill below never run.
        if (pEx != null) {
            Thread.setDefaultUncaughtExceptionHandler(null);
            throw new RuntimeException(pEx);
        }

        // new Handler() binds to the calling thread's Looper, so exitApp needs such a thread;
        // after 2000 ms the listener is told and the process sends SIGKILL to itself.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (pListener != null) {
                    pListener.onFinish();
                }

                int pid = Process.myPid();
                Process.sendSignal(pid, Process.SIGNAL_KILL);

            }
        }, 2000);
    }

    /**
     * Builds a new CrashHandler on every call and replaces the stored one.
     */
    protected CrashHandler getCrashHandler() {

        mCrashHandler = new CrashHandler(getApplicationContext());
        return mCrashHandler;
    }

    /**
     * Compares this package's signature bytes with AppConstant.Key through KeyProGuard.guard; on a
     * mismatch the app exits with no listener.
     */
    protected void verifyProGuard() {

        byte[] s = KeyProGuard.getSign(this);

        if (!KeyProGuard.guard(s, AppConstant.Key)) {
            exitApp(null);
        }
    }

    private void configLogging() {
        Logger.setGlobalLogLevel(LogLevel.LOG_LEVEL_INFO);
    }

    public interface IExitAppListener {

        public void onFinish();
    }

}
