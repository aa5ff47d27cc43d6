package cn.elreza.ko.util;

import cn.elreza.ko.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSystemUtils {

    private static final Logger LOG = Logger.getLogger(FileSystemUtils.class);

    /** Closes quietly; null is ignored. */
    public static void close(Closeable pCloseable) {
        if (pCloseable != null) {
            try {
                pCloseable.close();
            } catch (Exception e) {
                LOG.w("close: " + e);
            }
        }
    }

    /** Deletes the folder with all it holds; true when it is gone. */
    public static boolean deleteDirectory(File pDir) {
        if (pDir == null || !pDir.exists()) {
            return true;
        }
        File[] children = pDir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return pDir.delete();
    }

    /** Deletes the files directly in pDir whose name ends with pExtention (e.g. ".td"). */
    public static void deleteDirectoryFilesByExtention(File pDir, String pExtention) {
        File[] children = pDir == null ? null : pDir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile() && child.getName().endsWith(pExtention)) {
                    child.delete();
                }
            }
        }
    }

    /** The text after the file name's last dot, "" when it has none: "a/kof97.zip" gives "zip". */
    public static String getExtensionWithoutDot(String pPath) {
        if (pPath == null) {
            return "";
        }
        String name = new File(pPath).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean isFileExist(String pPath) {
        return pPath != null && new File(pPath).exists();
    }

    /** The file's content as UTF-8, null when it cannot be read. */
    public static String readFile(File pFile) {
        InputStream in = null;
        try {
            in = new FileInputStream(pFile);
            return readStream(in);
        } catch (Exception e) {
            LOG.w("readFile " + pFile + ": " + e);
            return null;
        } finally {
            close(in);
        }
    }

    /** What is left in pIn, as UTF-8; the caller closes it. */
    static String readStream(InputStream pIn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = pIn.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static String readFile(String pPath) {
        return readFile(new File(pPath));
    }

    public static String readFile(String pDirPath, String pFileName) {
        return readFile(new File(pDirPath, pFileName));
    }

    /** Writes pContent as UTF-8 to pDirPath/pFileName, making the folder; true on success. */
    public static boolean writeFile(String pContent, String pDirPath, String pFileName, boolean pAppend) {
        File dir = new File(pDirPath);
        if (!dir.exists() && !dir.mkdirs()) {
            LOG.w("writeFile: cannot make " + dir);
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, pFileName), pAppend);
            out.write(pContent.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            LOG.w("writeFile " + pFileName + ": " + e);
            return false;
        } finally {
            close(out);
        }
    }
}
