package cn.elreza.ko.util;

import android.content.Context;

import cn.elreza.ko.R;
import cn.elreza.ko.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    private static final Logger LOG = Logger.getLogger(ZipUtils.class);

    /**
     * Unzips pZipPath into pDestDir. The listener gets onStart with the total unzipped size,
     * onProcess with the bytes written so far, then onFinish with the paths written, or onFail with
     * one of the zip_fail texts. Returns true on success.
     */
    public static boolean unzip(Context pContext, String pZipPath, String pDestDir, IUnZipStatusListener pListener) {
        File zipFile = new File(pZipPath);
        if (!zipFile.isFile() || !zipFile.canRead()) {
            fail(pContext, pListener, R.string.zip_fail_file_can_not_read);
            return false;
        }
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            long total = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                long size = e.nextElement().getSize();
                total += size > 0 ? size : 0;
            }
            File destDir = new File(pDestDir);
            destDir.mkdirs();
            if (destDir.getUsableSpace() < total) {
                fail(pContext, pListener, R.string.zip_fail_out_of_space);
                return false;
            }
            if (pListener != null) {
                pListener.onStart(total);
            }
            String destRoot = destDir.getCanonicalPath() + File.separator;
            ArrayList<String> paths = new ArrayList<String>();
            long done = 0;
            byte[] buf = new byte[64 * 1024];
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File out = new File(destDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(destRoot)) {
                    throw new java.io.IOException("Entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        done += n;
                        if (pListener != null) {
                            pListener.onProcess(done);
                        }
                    }
                } finally {
                    FileSystemUtils.close(in);
                    FileSystemUtils.close(os);
                }
                paths.add(out.getPath());
            }
            if (pListener != null) {
                pListener.onFinish(paths);
            }
            return true;
        } catch (Exception e) {
            LOG.e("unzip " + pZipPath, e);
            fail(pContext, pListener, R.string.zip_fail_exception_caught);
            return false;
        } finally {
            FileSystemUtils.close(zip);
        }
    }

    private static void fail(Context pContext, IUnZipStatusListener pListener, int pResId) {
        if (pListener != null) {
            pListener.onFail(pContext.getString(pResId));
        }
    }

    public interface IUnZipStatusListener {

        public void onStart(long pTotalBytes);

        public void onProcess(long pUnZipedBytes);

        public void onFinish(ArrayList<String> pPaths);

        public void onFail(String pMessage);
    }
}
