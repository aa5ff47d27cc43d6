/*
 * Keeps one file per request in a static cache directory. It names each file by the MD5 of the
 * request's toPlainString, so save, getCache and isCacheExpired find the same file for the same
 * URL and params. configSaveDirPath must run first: without a directory, save does nothing,
 * getCache returns null and every request counts as expired. Expiry depends on the file's
 * modification time, compared either by date string or by age against a shared static limit.
 */
package cn.elreza.ko.net;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.EncryptUtils;
import cn.elreza.ko.util.FileSystemUtils;
import cn.elreza.ko.util.FormatUtils;

import java.io.File;

public class NetRequestCacheManager {

    /**
     * Produces <md5>.cache.
     */
    private static final String           CACHE_FILE_NAME_BY_DATE_FORMAT = "%1$s.cache";
    public static final  int              CACHE_POLICY_NONE              = 0;
    public static final  int              CACHE_POLICY_BY_DATE           = 1;
    public static final  int              CACHE_POLICY_BY_TIME           = 2;
    public static final  int              CACHE_POLICY_FORCE_REFRESH     = 3;
    private static final Logger           LOG                            = Logger.getLogger(NetRequestCacheManager.class);
    /**
     * Null until configSaveDirPath is called.
     */
    private static       String           mCacheDirPath;
    /**
     * Static and shared. KORequestWorker overwrites it from doRequest under the by-time policy.
     */
    private static       long             mCacheExpiredTime              = DateUtils.HOUR_IN_MILLIS;

    public static void configSaveDirPath(Context pCtx) {
        mCacheDirPath = pCtx.getCacheDir().getAbsolutePath();
        LOG.d("CacheDirPath: " + mCacheDirPath);
    }
    public static void configSaveDirPath(Context pCtx,String path) {
        mCacheDirPath = path;
        LOG.d("CacheDirPath: " + mCacheDirPath);
    }

    /**
     * Only non-empty content is written, so an empty success body never creates a cache file.
     */
    public static void save(KORequest pReq, String pSucceedRespJson) {
        if (pReq != null && !TextUtils.isEmpty(pSucceedRespJson) && !TextUtils.isEmpty(mCacheDirPath)) {

            // #1 根据请求参数先得到本次请求在本地缓存目录下的文件名
            String reqDesc = pReq.toPlainString();
            // The plain JSON of the params is part of this text, so the same URL with different
            // params maps to a different file.
            String reqMd5 = EncryptUtils.md5(reqDesc);
            String fileName = String.format(CACHE_FILE_NAME_BY_DATE_FORMAT, reqMd5);

            // #2 将请求反馈的结果内容存储到本地磁盘上
            FileSystemUtils.writeFile(pSucceedRespJson, mCacheDirPath, fileName, false);

            // #3 缓存文件的修改时间即作为判断缓存是否过期的依据
            LOG.d("Cache is saved for: " + reqDesc + ", file: " + fileName);
        }
    }

    /**
     * 检查当前请求的本地缓存是否已过期
     */
    public static boolean isCacheExpired(KORequest pReq, int pCachePolicy) {
        // Starts true, so a missing directory, a missing file, or a policy other than by date or
        // by time all count as expired.
        boolean isCacheTimeout = true;
        if (pReq != null && !TextUtils.isEmpty(mCacheDirPath)) {
            String url = pReq.getFullUrl();
            // #1 得到当前请求的缓存文件，该缓存文件的修改时间即最后一次成功时间
            String reqDesc = pReq.toPlainString();
            String reqMd5 = EncryptUtils.md5(reqDesc);
            String fileName = String.format(CACHE_FILE_NAME_BY_DATE_FORMAT, reqMd5);
            String fullFilName = mCacheDirPath + "/" + fileName;

            LOG.d("Check isCacheExpired(" + url + ") " + reqDesc + ", file: " + fullFilName);

            File cacheFile = new File(fullFilName);
            if (cacheFile.exists()) {
                // The cache is fresh only when FormatUtils.parseDate gives the same string for now
                // and for the file's modification time.
                if (pCachePolicy == CACHE_POLICY_BY_DATE) {
                    // #2 策略是按天更新，那么，判断当天日期是否与本地存储的上次更新日期一致
                    String todayString = FormatUtils.parseDate(System.currentTimeMillis());
                    String cacheDateString = FormatUtils.parseDate(cacheFile.lastModified());
                    LOG.d("isCacheExpired(" + url + ") T:" + todayString + ", C:" + cacheDateString);
                    if (todayString.equals(cacheDateString)) {
                        isCacheTimeout = false;
                    } else {
                        isCacheTimeout = true;
                    }
                } else if (pCachePolicy == CACHE_POLICY_BY_TIME) {
                    // #3 策略是在指定时间后更新，那么，判断当前时间点是否已经超过本地存储的
                    // 上次更新时间mCacheExpiredTime毫秒以上
                    long diff = System.currentTimeMillis() - cacheFile.lastModified();
                    // Example: with a limit of 3,600,000 ms and a file modified 1,800,000 ms ago,
                    // diff is not greater than the limit, so the cache is fresh. An age exactly
                    // equal to the limit is still fresh.
                    if (diff > mCacheExpiredTime) {
                        isCacheTimeout = true;
                    } else {
                        isCacheTimeout = false;
                    }
                }
            } else {
                // #4 如果目标文件都不存在，那么本次缓存是没物用的
                isCacheTimeout = true;
            }
        }
        return isCacheTimeout;
    }

    /**
     * Reads the whole file just to test that it is non-empty.
     */
    public static boolean hasCache(KORequest pReq) {
        String cacheStr = getCache(pReq);
        return !TextUtils.isEmpty(cacheStr);
    }

    public static String getCache(KORequest pReq) {
        String content = null;
        // #1 加载的结果内容
        if (pReq != null && !TextUtils.isEmpty(mCacheDirPath)) {
            // #2 根据请求参数先得到本次请求在本地缓存目录下的文件名
            String reqDesc = pReq.toPlainString();
            String reqMd5 = EncryptUtils.md5(reqDesc);
            String fileName = String.format(CACHE_FILE_NAME_BY_DATE_FORMAT, reqMd5);

            // #3 从本地磁盘上读取缓存的结果内容
            content = FileSystemUtils.readFile(mCacheDirPath, fileName);
            if (!TextUtils.isEmpty(content)) {
                LOG.d("Cache is loaded for: " + reqDesc);
            } else {
                LOG.w("Cache is empty for: " + reqDesc);
            }
        }
        return content;
    }

    public static void configCacheExpireTime(long pExpireTimeInMillionSeconds) {
        mCacheExpiredTime = pExpireTimeInMillionSeconds;
    }

    /**
     * Deletes the directory itself; mCacheDirPath is left pointing at it.
     */
    public static void clean() {
        if (!TextUtils.isEmpty(mCacheDirPath)) {
            File cacheDir = new File(mCacheDirPath);
            if (cacheDir.exists()) {
                FileSystemUtils.deleteDirectory(cacheDir);
            }
        }
    }
}
