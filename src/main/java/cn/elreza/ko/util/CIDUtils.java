package cn.elreza.ko.util;

import cn.elreza.ko.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Content id of a file: the SHA-1 of its whole content as lower-case hex (40 characters).
 */
public class CIDUtils {

    private static final Logger LOG = Logger.getLogger(CIDUtils.class);

    /** Returns null when the file is missing or cannot be read; never throws. */
    public static String getCidHex(File pFile) {
        if (pFile == null || !pFile.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(pFile);
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return EncryptUtils.toHex(md.digest());
        } catch (Exception e) {
            LOG.e("getCidHex " + pFile, e);
            return null;
        } finally {
            FileSystemUtils.close(in);
        }
    }
}
