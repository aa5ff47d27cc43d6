package cn.elreza.ko.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.elreza.ko.log.Logger;

import java.lang.reflect.Method;
import java.util.UUID;

public class DeviceUtils {
    private static final Logger LOG = Logger.getLogger(DeviceUtils.class);
    private static final String UNKNOWN = "unknown";

    private static int mScreenWidth;

    /** This device's display name, never null. */
    public static String getModelString() {
        return TextUtils.isEmpty(Build.MODEL) ? UNKNOWN : Build.MODEL;
    }

    /** MANUFACTURER:MODEL */
    public static String getDeviceName() {
        return Build.MANUFACTURER + ":" + Build.MODEL;
    }

    /** A stable id for this device, never null. */
    public static String getUDID(Context pContext) {
        String id = Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = UUID.nameUUIDFromBytes((Build.MANUFACTURER + Build.MODEL + Build.FINGERPRINT).getBytes()).toString();
        }
        return id;
    }

    /** The telephony device id where the device has one, else the UDID. */
    public static String getDeviceId(Context pContext) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
            id = tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            LOG.w("no telephony device id: " + e.getMessage());
        }
        return TextUtils.isEmpty(id) ? getUDID(pContext) : id;
    }

    /** A system property, "unknown" when unset. */
    public static String getSystemProperty(String pKey) {
        String value = null;
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            value = (String) get.invoke(null, pKey);
        } catch (Exception e) {
            LOG.w("getSystemProperty " + pKey + ": " + e);
        }
        return TextUtils.isEmpty(value) ? UNKNOWN : value;
    }

    public static void loadScreenInfo(Activity pActivity) {
        mScreenWidth = getScreenWidth(pActivity);
        LOG.d("screen width " + mScreenWidth);
    }

    public static int getScreenWidth() {
        return mScreenWidth;
    }

    public static int getScreenWidth(Activity pActivity) {
        return metrics(pActivity).widthPixels;
    }

    public static int getScreenHeight(Activity pActivity) {
        return metrics(pActivity).heightPixels;
    }

    private static DisplayMetrics metrics(Activity pActivity) {
        DisplayMetrics dm = new DisplayMetrics();
        pActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }
}
