/*
 * Stand-in for Umeng analytics' AnalyticsConfig (the registry serves only 6.x, which lacks
 * setAppkey/setChannel). It keeps the key and channel it is told and logs them; nothing is sent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class AnalyticsConfig {

    private static final String TAG = "AnalyticsConfig";

    private static String sAppkey;
    private static String sChannel;

    public static void setAppkey(String pAppkey) {
        sAppkey = pAppkey;
        Log.i(TAG, "appkey " + pAppkey);
    }

    public static void setChannel(String pChannel) {
        sChannel = pChannel;
        Log.i(TAG, "channel " + pChannel);
    }

    public static String getAppkey(Context pContext) {
        return sAppkey;
    }

    public static String getChannel(Context pContext) {
        return sChannel;
    }
}
