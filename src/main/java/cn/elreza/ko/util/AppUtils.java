package cn.elreza.ko.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import cn.elreza.ko.log.Logger;

import java.util.List;

public class AppUtils {

    private static final Logger LOG = Logger.getLogger(AppUtils.class);

    /** The manifest's versionCode, 0 when unknown. */
    public static int getVersionCode(Context pContext) {
        try {
            return pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LOG.w("getVersionCode: " + e);
            return 0;
        }
    }

    /** The manifest's versionName, null when unknown. */
    public static String getVersionName(Context pContext) {
        try {
            return pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LOG.w("getVersionName: " + e);
            return null;
        }
    }

    /** The application's UMENG_CHANNEL meta-data, null when it has none. */
    public static String getUmengChannel(Context pContext) {
        try {
            ApplicationInfo info = pContext.getPackageManager()
                .getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object channel = meta == null ? null : meta.get("UMENG_CHANNEL");
            return channel == null ? null : String.valueOf(channel);
        } catch (Exception e) {
            LOG.w("getUmengChannel: " + e);
            return null;
        }
    }

    /** True on Jelly Bean (API 16) and later. */
    public static boolean isJellyBeanUpperVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** True when this process is the one named after the package (not a ":remote" one). */
    public static boolean isInMainProcess(Context pContext) {
        ActivityManager am = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        if (infos != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (info.pid == pid) {
                    return pContext.getPackageName().equals(info.processName);
                }
            }
        }
        return false;
    }

    /** True when the process of pPackageName runs in the foreground. */
    public static boolean isAppOnForeground(Context pContext, String pPackageName) {
        ActivityManager am = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (info.processName.equals(pPackageName)
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when a service of the class pClassName is running. */
    public static boolean isServiceRunning(Context pContext, String pClassName) {
        ActivityManager am = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(Integer.MAX_VALUE);
        if (infos != null) {
            for (ActivityManager.RunningServiceInfo info : infos) {
                if (info.service.getClassName().equals(pClassName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
