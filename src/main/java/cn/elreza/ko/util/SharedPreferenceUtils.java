/*
 * Reads and writes long and string values in the application's default shared preferences, fetched
 * again from the Context on every call; each setter writes one key at once.
 */
package cn.elreza.ko.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values kept in the application's default shared preferences.
 */
public class SharedPreferenceUtils {

    private static SharedPreferences prefs(Context pContext) {
        return PreferenceManager.getDefaultSharedPreferences(pContext);
    }

    public static long getLong(Context pContext, String pKey, long pDefault) {
        return prefs(pContext).getLong(pKey, pDefault);
    }

    public static void setLong(Context pContext, String pKey, long pValue) {
        // commit() writes to storage before returning, so a value set here can be read back at
        // once; its boolean result is dropped.
        prefs(pContext).edit().putLong(pKey, pValue).commit();
    }

    public static String getString(Context pContext, String pKey, String pDefault) {
        return prefs(pContext).getString(pKey, pDefault);
    }

    public static void setString(Context pContext, String pKey, String pValue) {
        prefs(pContext).edit().putString(pKey, pValue).commit();
    }
}
