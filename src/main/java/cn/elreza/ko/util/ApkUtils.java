package cn.elreza.ko.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApkUtils {

    /** True when a package named pPackageName is installed. */
    public static boolean isInstalled(Context pContext, String pPackageName) {
        if (pPackageName == null) {
            return false;
        }
        try {
            pContext.getPackageManager().getPackageInfo(pPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
