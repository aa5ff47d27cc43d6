/*
 * Stand-in for Umeng analytics' MobclickAgent, with the members that Reporter calls. It keeps what
 * it is told (settings, pages, events, errors) in memory and logs it; nothing is sent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    /** Each call kept as one line, e.g. "onEvent download_apk {url=x}", oldest first. */
    public static final List<String> RECORDS = Collections.synchronizedList(new ArrayList<String>());

    private static void keep(String pRecord) {
        RECORDS.add(pRecord);
        Log.i(TAG, pRecord);
    }

    public static void openActivityDurationTrack(boolean pEnable) {
        keep("openActivityDurationTrack " + pEnable);
    }

    public static void setCatchUncaughtExceptions(boolean pEnable) {
        keep("setCatchUncaughtExceptions " + pEnable);
    }

    public static void setDebugMode(boolean pDebugMode) {
        keep("setDebugMode " + pDebugMode);
    }

    public static void onPageStart(String pPage) {
        keep("onPageStart " + pPage);
    }

    public static void onPageEnd(String pPage) {
        keep("onPageEnd " + pPage);
    }

    public static void onResume(Context pContext) {
        keep("onResume " + pContext.getClass().getSimpleName());
    }

    public static void onPause(Context pContext) {
        keep("onPause " + pContext.getClass().getSimpleName());
    }

    public static void onEvent(Context pContext, String pEventId) {
        keep("onEvent " + pEventId);
    }

    public static void onEvent(Context pContext, String pEventId, Map<String, String> pProperties) {
        keep("onEvent " + pEventId + " " + pProperties);
    }

    public static void reportError(Context pContext, String pError) {
        keep("reportError " + pError);
    }

    public static void reportError(Context pContext, Throwable pError) {
        keep("reportError " + pError);
    }
}
