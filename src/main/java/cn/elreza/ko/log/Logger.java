package cn.elreza.ko.log;

import android.util.Log;

/**
 * Writes through android.util.Log with the class's simple name as tag; drops what is below the
 * global level.
 */
public class Logger {
    private static volatile LogLevel sGlobalLevel = LogLevel.LOG_LEVEL_DEBUG;

    private final String mTag;

    private Logger(String pTag) {
        mTag = pTag;
    }

    public static Logger getLogger(Class<?> pClass) {
        return new Logger(pClass.getSimpleName());
    }

    public static void setGlobalLogLevel(LogLevel pLevel) {
        sGlobalLevel = pLevel;
    }

    private boolean dropped(LogLevel pLevel) {
        return pLevel.priority < sGlobalLevel.priority;
    }

    public void d(String pMsg) {
        if (!dropped(LogLevel.LOG_LEVEL_DEBUG)) {
            Log.d(mTag, String.valueOf(pMsg));
        }
    }

    public void i(String pMsg) {
        if (!dropped(LogLevel.LOG_LEVEL_INFO)) {
            Log.i(mTag, String.valueOf(pMsg));
        }
    }

    public void w(String pMsg) {
        if (!dropped(LogLevel.LOG_LEVEL_WARN)) {
            Log.w(mTag, String.valueOf(pMsg));
        }
    }

    public void e(String pMsg) {
        Log.e(mTag, String.valueOf(pMsg));
    }

    public void e(String pMsg, Throwable pThrowable) {
        Log.e(mTag, String.valueOf(pMsg), pThrowable);
    }

    public void e(Throwable pThrowable) {
        Log.e(mTag, String.valueOf(pThrowable), pThrowable);
    }
}
