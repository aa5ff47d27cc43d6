package cn.elreza.ko.misc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import cn.elreza.ko.log.Logger;

import java.security.MessageDigest;

/**
 * The signing check: the app's signing certificate against the expected one.
 */
public class KeyProGuard {

    private final static Logger LOG = Logger.getLogger(KeyProGuard.class);

    /** The app's first signing certificate (DER bytes) from the PackageManager, null when none. */
    @SuppressWarnings("deprecation")
    public static byte[] getSign(Context pContext) {
        try {
            PackageInfo info = pContext.getPackageManager()
                .getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = info.signatures;
            return signs == null || signs.length == 0 ? null : signs[0].toByteArray();
        } catch (Exception e) {
            LOG.e("getSign", e);
            return null;
        }
    }

    /** True only when pSign is a certificate equal to pKey; null or empty never passes. */
    public static boolean guard(byte[] pSign, byte[] pKey) {
        if (pSign == null || pKey == null || pSign.length == 0 || pKey.length == 0) {
            return false;
        }
        return MessageDigest.isEqual(pSign, pKey);
    }
}
