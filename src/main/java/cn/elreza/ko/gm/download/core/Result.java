/*
 * Defines the integer result and error codes that the download engine and its callers share, and
 * turns a code into user-facing text. Codes below MIN_ERROR_CODE count as plain status values and
 * get no description. Known error codes map to their own string resources. Any other code at or
 * above the minimum is formatted into a generic message.
 */
package cn.elreza.ko.gm.download.core;

import android.content.Context;

import cn.elreza.ko.gm.R;
import cn.elreza.ko.log.Logger;

/**
 * Download Engine 请求相关错误代码定义
 *
 */
public class Result {

    private static final Logger LOG = Logger.getLogger(Result.class);
    /** 失败 */
    public final static int FAIL = -1;
    /** 成功 */
    public final static int SUCCESS = 0;

    /** 试图操作一个时候尚未初始化的引擎 */
    public static final int NOT_INITIALED = -2;

    /** 无效任务 */
    public static final int INVALID_TASK = 404;
    /** 最小错误代码 */
    public static final int MIN_ERROR_CODE = 404;
    /** 本地下载文件异常 */
    public static final int HTTPDL_IO_EXCEPTION = 400000;
    /** 游戏已经存在 */
    public static final int GAME_ALREADY_EXIST = 405;
    /** 任务已经存在 */
    public static final int TASK_ALREADY_EXIST = 102409;
    /** ETM——内存不足 */
    public static final int ETM_OUT_OF_MEMORY = 102402;
    /** 文件已经存在 */
    public static final int FILE_ALREADY_EXIST = 102416;

    /**
     * Resolves text through the given Context's string resources, so the result follows the device
     * locale; pContext must be non-null for any code of 404 or more.
     */
    public static final String errorCodeToString(Context pContext, int pErrorCode) {
        String mDescription = "";
        // FAIL (-1), SUCCESS (0) and NOT_INITIALED (-2) all fall below 404 and return the empty
        // string.
        if (pErrorCode < MIN_ERROR_CODE) {
            return mDescription;
        }
        switch (pErrorCode) {
        case INVALID_TASK:
            mDescription = pContext.getString(R.string.downloadengine_error_invalid_task);
            break;
        case GAME_ALREADY_EXIST:
            mDescription = pContext.getString(R.string.downloadengine_error_game_already_exist);
            break;
        case TASK_ALREADY_EXIST:
            mDescription = pContext.getString(R.string.downloadengine_error_task_already_exist);
            break;
        case ETM_OUT_OF_MEMORY:
            mDescription = pContext.getString(R.string.downloadengine_error_etm_out_of_memory);
            break;
        case FILE_ALREADY_EXIST:
            mDescription = pContext.getString(R.string.downloadengine_error_file_already_exist);
            break;
        default:
            // Unlisted codes such as HTTPDL_IO_EXCEPTION (400000) land here, and the number is
            // substituted into the default message's format pattern.
            mDescription = String.format(pContext.getString(R.string.downloadengine_error_default), pErrorCode);
            break;
        }
        return mDescription;
    }

}
