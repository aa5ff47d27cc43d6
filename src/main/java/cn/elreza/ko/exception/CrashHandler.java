package cn.elreza.ko.exception;

import android.content.Context;

import cn.elreza.ko.log.Logger;

/**
 * Uncaught-exception handler: takes the place of the thread default handler when built, logs each
 * crash and hands it on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final static Logger LOG = Logger.getLogger(CrashHandler.class);

    private final Context mContext;

    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public CrashHandler(Context pContext) {
        mContext = pContext;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread pThread, Throwable pEx) {
        LOG.e("Crash in thread " + pThread.getName() + " of " + mContext.getPackageName(), pEx);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(pThread, pEx);
        }
    }
}
