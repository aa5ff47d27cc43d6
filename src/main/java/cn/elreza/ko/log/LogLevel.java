package cn.elreza.ko.log;

import android.util.Log;

/**
 * Log levels in rising order; a level keeps what is at or above it.
 */
public enum LogLevel {
    LOG_LEVEL_DEBUG(Log.DEBUG),
    LOG_LEVEL_INFO(Log.INFO),
    LOG_LEVEL_WARN(Log.WARN),
    LOG_LEVEL_ERROR(Log.ERROR);

    final int priority;

    LogLevel(int pPriority) {
        priority = pPriority;
    }
}
