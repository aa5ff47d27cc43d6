package cn.elreza.ko.util;

import android.content.Context;

import cn.elreza.ko.log.Logger;

import java.io.InputStream;

public class AssetUtils {

    private static final Logger LOG = Logger.getLogger(AssetUtils.class);

    /** The asset's content as UTF-8, null when it cannot be read. */
    public static String getString(Context pContext, String pAssetName) {
        InputStream in = null;
        try {
            in = pContext.getAssets().open(pAssetName);
            return FileSystemUtils.readStream(in);
        } catch (Exception e) {
            LOG.w("getString " + pAssetName + ": " + e);
            return null;
        } finally {
            FileSystemUtils.close(in);
        }
    }
}
