/*
 * Holds one download as a serializable record: its ID, status code, file name and location, byte
 * counts, speed, timing and error code, each read and written through plain accessors. equals
 * decides identity by matching a positive task ID, then positive game IDs, then the file name.
 * isStatusChanged builds on equals to tell whether a matching task has changed its status, bytes
 * or speed. statusToString and errorToString turn the numeric codes into localized text through
 * the KOApplication singleton, so they and toString need that application instance to exist when
 * called.
 */
package cn.elreza.ko.gm.download.vo;

import android.text.TextUtils;

import cn.elreza.ko.KOApplication;
import cn.elreza.ko.gm.R;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.FormatUtils;

import java.io.Serializable;

/**
 * 下载任务实体类
 *
 */
public class Task implements Serializable {

    /** 特殊任务：SO包更新 */
    public static final int SPECIAL_TASK_SO = 888;
    /** 特殊任务：在线更新 */
    public static final int SPECIAL_TASK_UPDATE = 999;

    /** 下载任务状态：等待中 */
    public static final int STATUS_WAITING = 0;
    /** 下载任务状态：正在下载 */
    public static final int STATUS_RUNNING = 1;
    /** 下载任务状态：下载暂停 */
    public static final int STATUS_PAUSED = 2;
    /** 下载任务状态：下载成功 */
    public static final int STATUS_SUCCESS = 3;
    /** 下载任务状态：下载失败 */
    public static final int STATUS_FAILED = 4;
    /** 下载任务状态：下载删除 */
    public static final int STATUS_DELETED = 5;
    /** 下载任务状态：下载就绪 */
    public static final int STATUS_READY = 6;

    /** 下载错误码：URL无响应 */
    public static final int ERROR_HTTP_URL_NORESPONSE = 206;
    /** 下载错误码：IO错误 */
    public static final int ERROR_IO_EXCEPTION = 502;
    /** 下载错误码：CID校验失败 */
    public static final int ERROR_CID_CHECK_FAIL = 501;
    /** 下载错误码：存储空间不足 */
    public static final int ERROR_INSUFFICIENT_DISK_SPACE = 3173;

    /** serial version id */
    private static final long serialVersionUID = -5870413083645037172L;

    /** log instance */
    private static final Logger LOG = Logger.getLogger(Task.class);

    /** 任务ID */
    private int mID;

    /** 任务状态 */
    private int mStatus;

    /** 下载文件名称 */
    private String mFileName;

    /** 下载文件已下载长度 */
    private long mDownloadedSize;

    /** 下载文件总长度 */
    private long mFileSize;

    /** 下载文件下载速度 */
    private int mDownloadSpeed;

    /** 是否正在操作此任务 */
    private boolean mIsOperating;

    /** URL */
    private String mUrl;

    /** 下载类型 */
    private int mType;

    /** 文件路径 */
    private String mFilePath;

    /** 游戏ID */
    private int mGameID;

    /** 任务创建时间 */
    private long mCreateTime;

    /** 任务恢复时间 */
    private long mResumeTime;

    /** 任务完成时间 */
    private long mFinishTime;

    /** 任务耗时 */
    private long mTimeCost;

    /** 任务错误码 */
    private int mErrorCode;

    /**
     * ctor
     */
    public Task() {
        // Type starts at 0, which is also the int default; every other field keeps its Java
        // default (0, false or null) until a setter runs, so a new task reads as STATUS_WAITING
        // with an error code of 0.
        mType = 0;
    }

    /**
     * 获取任务ID
     *
     * @return 任务ID
     */
    public int getID() {
        return mID;
    }

    /**
     * 设置任务ID
     *
     * @param pID 任务ID
     */
    public void setID(int pID) {
        mID = pID;
    }

    /**
     * 获取任务状态
     *
     * @return 任务状态
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * 设置任务状态
     *
     * @param pStatus 任务状态
     */
    public void setStatus(int pStatus) {
        mStatus = pStatus;
    }

    /**
     * 获取下载任务文件名
     *
     * @return 下载任务文件名
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * 设置下载任务文件名
     *
     * @param pFileName 下载任务文件名
     */
    public void setFileName(String pFileName) {
        mFileName = pFileName;
    }

    /**
     * 获取已下载的大小
     *
     * @return 已下载的大小
     */
    public long getDownloadedSize() {
        return mDownloadedSize;
    }

    /**
     * 设置已下载的大小
     *
     * @param pDownloadedSize 已下载的大小
     */
    public void setDownloadedSize(long pDownloadedSize) {
        mDownloadedSize = pDownloadedSize;
    }

    /**
     * 获取文件总大小
     *
     * @return 文件总大小
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * 设置文件总大小
     *
     * @param pFileSize 文件总大小
     */
    public void setFileSize(long pFileSize) {
        mFileSize = pFileSize;
    }

    /**
     * 获取实时下载速度
     *
     * @return 实时下载速度
     */
    public int getDownloadSpeed() {
        return mDownloadSpeed;
    }

    /**
     * 设置实时下载速度
     *
     * @param pDownloadSpeed 实时下载速度
     */
    public void setDownloadSpeed(int pDownloadSpeed) {
        mDownloadSpeed = pDownloadSpeed;
    }

    /**
     * 是否正在进行耗时操作
     *
     * @return 是否正在进行耗时操作
     */
    public boolean ismIsOperating() {
        return mIsOperating;
    }

    /**
     * 设置是否正在进行耗时操作
     *
     * @param pIsOperating 是否正在进行耗时操作
     */
    public void setIsOperating(boolean pIsOperating) {
        mIsOperating = pIsOperating;
    }

    /**
     * 获取下载URL
     *
     * @return 下载URL
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * 设置下载URL
     *
     * @param pUrl 下载URL
     */
    public void setUrl(String pUrl) {
        mUrl = pUrl;
    }

    /**
     * 获取下载类型
     *
     * @return 下载类型
     */
    public int getType() {
        return mType;
    }

    /**
     * 设置下载类型
     *
     * @param pType 下载类型
     */
    public void setType(int pType) {
        mType = pType;
    }

    /**
     * 获取文件保存路径
     *
     * @return 文件保存路径
     */
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * 设置文件保存路径
     *
     * @param pFilePath 文件保存路径
     */
    public void setFilePath(String pFilePath) {
        this.mFilePath = pFilePath;
    }

    /**
     * 获取游戏ID
     *
     * @return 游戏ID
     */
    public int getGameID() {
        return mGameID;
    }

    /**
     * 设置游戏ID
     *
     * @param pGameID 游戏ID
     */
    public void setGameID(int pGameID) {
        mGameID = pGameID;
    }

    /**
     * 获取任务创建时间
     *
     * @return 任务创建时间
     */
    public long getCreateTime() {
        return mCreateTime;
    }

    /**
     * 设置任务创建时间
     *
     * @param pCreateTime 任务创建时间
     */
    public void setCreateTime(long pCreateTime) {
        mCreateTime = pCreateTime;
    }

    /**
     * 获取任务恢复时间
     *
     * @return 任务恢复时间
     */
    public long getResumeTime() {
        return mResumeTime;
    }

    /**
     * 设置任务恢复时间
     *
     * @param pResumeTime 任务恢复时间
     */
    public void setResumeTime(long pResumeTime) {
        mResumeTime = pResumeTime;
    }

    /**
     * 获取任务完成时间
     *
     * @return 任务完成时间
     */
    public long getFinishTime() {
        return mFinishTime;
    }

    /**
     * 设置任务完成时间
     *
     * @param pFinishTime 任务完成时间
     */
    public void setFinishTime(long pFinishTime) {
        mFinishTime = pFinishTime;
    }

    /**
     * 获取任务耗时
     *
     * @return 任务耗时
     */
    public long getTimeCost() {
        return mTimeCost;
    }

    /**
     * 设置任务耗时
     *
     * @param pTimeCost 任务耗时
     */
    public void setTimeCost(long pTimeCost) {
        mTimeCost = pTimeCost;
    }

    /**
     * 获取任务错误码
     *
     * @return 任务错误码
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * 设置任务错误码
     *
     * @param pErrorCode 任务错误码
     */
    public void setErrorCode(int pErrorCode) {
        mErrorCode = pErrorCode;
    }

    @Override
    public boolean equals(Object pOther) {
        // Starts false so that a null argument, and any path below that sets nothing, reports not
        // equal.
        boolean result = false;
        if (pOther != null) {
            if (pOther instanceof Task) {
                Task other = (Task) pOther;
                // A matching task ID counts only when positive; two tasks both still at the
                // default ID 0 fall through to the game-ID and file-name tests instead.
                if ((mID == other.mID) && (mID > 0)) {
                    result = true;
                } else {
                    // Game IDs are compared only when both are positive, and a mismatch here is
                    // not final: the file-name test below still runs while result is false, so
                    // game IDs 7 and 8 with the same file name still give true.
                    if ((mGameID > 0) && (other.mGameID > 0)) {
                        if (mGameID == other.mGameID) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                    if (!result) {
                        // Only this task's file name is checked for emptiness; when it is null or
                        // empty, result stays as the game-ID test left it.
                        if (!TextUtils.isEmpty(mFileName)) {
                            result = mFileName.equals(other.mFileName);
                        }
                    }
                }
            } else {
                // For any argument that is not a Task this defers to Object.equals, which compares
                // references and so is false here.
                result = super.equals(pOther);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder content = new StringBuilder();
        // %n yields the platform line separator, so each field goes on its own line.
        String newline = String.format("%n");
        content.append("任务ID : ").append(mID).append(newline);
        content.append("任务状态 : ").append(statusToString()).append(newline);
        content.append("任务相应的文件名 : ").append(mFileName).append(newline);
        content.append("任务相应的文件大小 : ").append(mFileSize).append(newline);
        content.append("本地路径 : ").append(mFilePath).append(newline);
        content.append("下载路径 : ").append(mUrl).append(newline);
        content.append("已下载文件大小 : ").append(mDownloadedSize).append(newline);
        content.append("实时下载速度 : ").append(mDownloadSpeed).append(newline);
        content.append("下载库是否正在进行耗时操作 : ").append(mIsOperating).append(newline);
        content.append("下载类型 : ").append(mType).append(newline);
        content.append("游戏ID : ").append(mGameID).append(newline);
        // Each time field goes through FormatUtils.parseDateTime, so an unset time of 0 is still
        // formatted rather than skipped.
        content.append("任务创建时间 : ").append(FormatUtils.parseDateTime(mCreateTime)).append(newline);
        content.append("任务恢复时间 : ").append(FormatUtils.parseDateTime(mResumeTime)).append(newline);
        content.append("任务完成时间 : ").append(FormatUtils.parseDateTime(mFinishTime)).append(newline);
        // mTimeCost is divided by 1000 in float and passed with 2 as the second argument, e.g. a
        // cost of 12345 becomes 12.345f before FormatUtils formats it.
        content.append("任务耗时 : ").append(FormatUtils.parseFloat((float) mTimeCost / 1000.0f, 2)).append(newline);
        return content.toString();
    }

    /**
     * 判断任务是否有效
     *
     * @return true : URL、文件路径和文件名全部有值；false : 其中有字段为空
     */
    public boolean isValid() {
        // TextUtils.isEmpty is true for null as well as "", so a task is valid only when URL, file
        // path and file name each hold at least one character.
        return !(TextUtils.isEmpty(mUrl) || TextUtils.isEmpty(mFilePath) || TextUtils.isEmpty(mFileName));
    }

    /**
     * 判断任务状态是否改变
     *
     * @param pTask 任务
     * @return 状态是否改变
     */
    public boolean isStatusChanged(Task pTask) {
        // pTask must not be null: this log line reads pTask.mStatus and the other fields before
        // any comparison runs.
        LOG.d("isStatusChanged （equal : " + equals(pTask) + "） " + "(" + mStatus + " : " + pTask.mStatus + ") "
                + "(" + mDownloadedSize + " : " + pTask.mDownloadedSize + ") " + "(" + mDownloadSpeed + " : "
                + pTask.mDownloadSpeed + ")");
        // Reports a change only for the same task as equals defines it, and only when status,
        // downloaded bytes or speed differ; e.g. same ID, status 1 on both, bytes 100 vs 200 gives
        // true, while a different task gives false however its fields differ. File size, error
        // code and timestamps are not compared.
        return equals(pTask)
                && ((mStatus != pTask.mStatus) || (mDownloadedSize != pTask.mDownloadedSize)
                || (mDownloadSpeed != pTask.mDownloadSpeed));
    }

    /**
     * 将任务状态转换成字符串
     *
     * @return 任务状态字符串
     */
    public String statusToString() {
        String statusString;
        // Each known status maps to its own string resource read through the application instance.
        switch (mStatus) {
            case STATUS_WAITING:
                statusString = KOApplication.getInstance().getString(R.string.task_status_waiting);
                break;
            case STATUS_RUNNING:
                statusString = KOApplication.getInstance().getString(R.string.task_status_running);
                break;
            case STATUS_PAUSED:
                statusString = KOApplication.getInstance().getString(R.string.task_status_paused);
                break;
            case STATUS_SUCCESS:
                statusString = KOApplication.getInstance().getString(R.string.task_status_success);
                break;
            case STATUS_FAILED:
                statusString = KOApplication.getInstance().getString(R.string.task_status_failed);
                break;
            case STATUS_DELETED:
                statusString = KOApplication.getInstance().getString(R.string.task_status_deleted);
                break;
            case STATUS_READY:
                statusString = KOApplication.getInstance().getString(R.string.task_status_ready);
                break;
            default:
                // Any code outside STATUS_WAITING..STATUS_READY (0..6) yields an empty string, so
                // toString prints a blank status instead of failing.
                statusString = "";
        }
        return statusString;
    }

    /**
     * error to string
     *
     * @return error string
     */
    public String errorToString() {
        String errorString;
        // The four error constants each map to their own resource; every other value, including
        // the default 0, falls to the generic message.
        switch (mErrorCode) {
            case Task.ERROR_HTTP_URL_NORESPONSE:
                errorString = KOApplication.getInstance().getString(R.string.http_downloadengine_error_http_url_noresponse);
                break;
            case Task.ERROR_IO_EXCEPTION:
                errorString = KOApplication.getInstance().getString(R.string.http_downloadengine_error_io_exception);
                break;
            case Task.ERROR_CID_CHECK_FAIL:
                errorString = KOApplication.getInstance().getString(R.string.http_downloadengine_error_cid_check_fail);
                break;
            case Task.ERROR_INSUFFICIENT_DISK_SPACE:
                errorString = KOApplication.getInstance().getString(R.string.http_downloadengine_error_insufficient_disk_space);
                break;
            default:
                // The generic resource is used as a format string with mErrorCode as its only
                // argument, so its text needs a matching placeholder for the code to appear.
                errorString = String.format(KOApplication.getInstance()
                        .getString(R.string.http_downloadengine_error_default), mErrorCode);
                break;
        }
        return errorString;
    }
}
