/*
 * Models one game as a serializable record: catalog metadata such as names, icons, rating,
 * screenshots and tags, plus download and install state, the on-disk file location and an optional
 * download Task. Several getters substitute defaults instead of returning raw fields: a button
 * count of 0 reads as 4, an empty HD icon falls back to the normal icon, and a null package name
 * reads as "". equals identifies games first by positive ID and then by file name.
 * isAvailableToPlay combines a type-range test with a file-system check, and screenshot URLs move
 * between the array field and a ';'-joined string.
 */
package cn.elreza.ko.gm.vo;

import android.content.Context;
import android.text.TextUtils;

import cn.elreza.ko.gm.download.vo.Task;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.I18NUtils;

import java.io.File;
import java.io.Serializable;

/**
 * 游戏实体类
 *
 *
 */
public class Game implements Serializable {

    /** 游戏类型：MAME4ALL游戏 */
    public static final int TYPE_MAME4ALL = 0;

    /** 游戏类型：MAME4DROID游戏 */
    public static final int TYPE_MAME4DROID = 1;

    /** 游戏类型：小白机游戏 */
    public static final int TYPE_NES = 2;

    /** 游戏类型：超任游戏 */
    public static final int TYPE_SNES = 3;

    /** 游戏类型：GBA游戏 */
    public static final int TYPE_GBA = 4;

    /** 游戏类型：FBA游戏 */
    public static final int TYPE_FBA = 5;

    /** 游戏类型：PSP游戏 */
    public static final int TYPE_PSP = 6;

    /**
     * TYPE_APK shares the value 7 with MAX_TYPE, so the type range accepted by isAvailableToPlay
     * is 0 through 7 and includes APK games.
     */
    public static final int TYPE_APK = 7;
    public static final int MAX_TYPE = 7;

    /** 游戏类型：非模拟器游戏 */
    public static final int TYPE_NON_EMU = -1;

    /** 游戏状态：未下载 */
    public static final int STATUS_UNINSTALLED = -1;

    /** 游戏状态：下载中 */
    public static final int STATUS_DOWNLOADING = 1;

    /** 游戏状态：下载完成 */
    public static final int STATUS_DOWNLOADED = 2;

    /** 游戏状态：解压中 */
    public static final int STATUS_ZIPING = 3;

    /** 游戏状态：已安装 */
    public static final int STATUS_INSTALLED = 4;

    /** 游戏状态：本地游戏 */
    public static final int STATUS_LOCAL = 5;

    /** 游戏状态：等待中 */
    public static final int STATUS_WAITING = 0;

    /** 游戏状态：卸载中 */
    public static final int STATUS_UNINSTALLING = 6;

    /** 最大游戏状态 */
    public static final int MAX_STATUS = STATUS_LOCAL;

    /** APK包类型：游戏 */
    public static final int APK_TYPE_GAME = 0;

    /** APK包类型：应用 */
    public static final int APK_TYPE_APP = 1;

    /** serial version id */
    private static final long serialVersionUID = -5506820074013956083L;

    /** log instance */
    private static final Logger LOG = Logger.getLogger(Game.class);

    /** 游戏ID */
    private int mID;

    /** 游戏名称（中文） */
    private String mName;

    /** 游戏副标题 */
    private String mSubTitle;

    /** 游戏名称（英文） */
    private String mNameEn;

    /** 文件大小 */
    private long mFileSize;

    /** 游戏图标URL */
    private String mIconUrl;

    /** 游戏引导图URL */
    private String mGuideUrl;

    /** 游戏使用按键数量 */
    private int mButtonNum;

    /** 文件下载URL */
    private String mFileUrl;

    /** 游戏状态 */
    private int mStatus;

    /** 下载文件MD5值 */
    private String mMD5;

    /** 游戏下载任务 */
    private Task mTask;

    /** 游戏类型 */
    private int mType;

    /** 创建时间 */
    private long mCreateTime;

    /** 游戏最近一次玩游戏的时间 */
    private long mLastPlayTime;

    /** 游戏按键B+X组合键是否支持 */
    private int mBXCombo;

    private float mRate;

    private String mLanguage;

    private String mReleaseTime;

    private String mDescription;

    private String mTags;

    private int mInstallProgress;

    /**
     * Screenshot URLs; a null array prints as "" through screenshotsToString, and
     * stringToSreenshots replaces it only when given a non-empty string.
     */
    private String[] mScreenshots;

    /**
     * When null or empty, getHDIconUrl returns mIconUrl instead.
     */
    private String mHDIconUrl;

    /**
     * Exposed as getSourceFileSize/setSourceFileSize rather than under the field's own name.
     */
    private long mSourceSize;

    private boolean mRecycled;

    private int mPlayType;

    private boolean mIsNew;

    /**
     * May stay null; getPackageName turns null into "".
     */
    private String mPackageName;
    private int mVersionCode;
    private String mFileName;
    private String mFilePath;

    /**
     * Starts at 0, the value of APK_TYPE_GAME, until setApkType runs.
     */
    private int mApkType;

    /**
     * ctor
     */
    public Game() {
        // Status starts at STATUS_UNINSTALLED (-1) because the int default 0 would read as
        // STATUS_WAITING; the two false flags only restate the boolean default.
        mStatus = STATUS_UNINSTALLED;
        mRecycled = false;
        mIsNew = false;
    }

    public int getID() {
        return mID;
    }

    public void setID(int pID) {
        mID = pID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public int getType() {
        return mType;
    }

    public void setType(int pType) {
        mType = pType;
    }

    public String getNameEn() {
        return mNameEn;
    }

    public void setNameEn(String pNameEn) {
        mNameEn = pNameEn;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String pFileName) {
        mFileName = pFileName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String pFilePath) {
        mFilePath = pFilePath;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long pFileSize) {
        mFileSize = pFileSize;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String pIconUrl) {
        this.mIconUrl = pIconUrl;
    }

    public String getGuideUrl() {
        return mGuideUrl;
    }

    public void setGuideUrl(String pGuideUrl) {
        mGuideUrl = pGuideUrl;
    }

    public int getButtonNum() {
        // 0 means no count was set and reads as 4, e.g. a game with numofbutton 0 reports 4
        // buttons while 6 reports 6; toString prints the raw field, so it can still show 0.
        return mButtonNum == 0 ? 4 : mButtonNum;
    }

    public void setButtonNum(int pButtonNum) {
        mButtonNum = pButtonNum;
    }

    public String getFileUrl() {
        return mFileUrl;
    }

    public void setFileUrl(String pFileUrl) {
        mFileUrl = pFileUrl;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int pStatus) {
        mStatus = pStatus;
    }

    public String getMD5() {
        return mMD5;
    }

    public void setMD5(String pMD5) {
        mMD5 = pMD5;
    }

    public Task getTask() {
        return mTask;
    }

    public void setTask(Task pTask) {
        mTask = pTask;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long pCreateTime) {
        mCreateTime = pCreateTime;
    }

    public long getLastPlayTime() {
        return mLastPlayTime;
    }

    public void setLastPlayTime(long pLastPlayTime) {
        mLastPlayTime = pLastPlayTime;
    }

    public int getBXCombo() {
        return mBXCombo;
    }

    public void setBXCombo(int pBXCombo) {
        mBXCombo = pBXCombo;
    }

    /**
     * @return the score
     */
    public float getRate() {
        return mRate;
    }

    /**
     * @param pScore the score to set
     */
    public void setRate(float pScore) {
        mRate = pScore;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * @param pLanguage the language to set
     */
    public void setLanguage(String pLanguage) {
        mLanguage = pLanguage;
    }

    /**
     * getScreenshots.
     *
     * @return screenshot urls
     */
    public String[] getScreenshots() {
        return mScreenshots;
    }

    /**
     * setScreenshots.
     *
     * @param pScreenshots screenshot urls
     */
    public void setScreenshots(String[] pScreenshots) {
        this.mScreenshots = pScreenshots;
    }

    /**
     * getDescription.
     *
     * @return description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * setDescription.
     *
     * @param pDescription description
     */
    public void setDescription(String pDescription) {
        this.mDescription = pDescription;
    }

    /**
     * getReleaseTime.
     *
     * @return date
     */
    public String getReleaseTime() {
        return mReleaseTime;
    }

    /**
     * setReleaseTime.
     *
     * @param pReleaseDate date
     */
    public void setReleaseTime(String pReleaseDate) {
        this.mReleaseTime = pReleaseDate;
    }

    /**
     * @return the subtitle
     */
    public String getSubTitle() {
        return mSubTitle;
    }

    /**
     * @param pSubTitle the subtitle to set
     */
    public void setSubTitle(String pSubTitle) {
        this.mSubTitle = pSubTitle;
    }

    public void setTags(String pTags) {
        mTags = pTags;
    }

    public String getTags() {
        return mTags;
    }

    public void setInstallProgress(int pProgress) {
        mInstallProgress = pProgress;
    }

    public int getInstallProgress() {
        return mInstallProgress;
    }

    public String getHDIconUrl() {
        // Falls back to the normal icon URL when no HD icon is set; both may be null, so callers
        // can still receive null.
        return TextUtils.isEmpty(mHDIconUrl) ? mIconUrl : mHDIconUrl;
    }

    public void setHDIconUrl(String pHDIconUrl) {
        mHDIconUrl = pHDIconUrl;
    }

    public long getSourceFileSize() {
        return mSourceSize;
    }

    public void setSourceFileSize(long pSize) {
        mSourceSize = pSize;
    }

    public boolean isRecycled() {
        return mRecycled;
    }

    public void setRecycled(boolean pRecycled) {
        this.mRecycled = pRecycled;
    }

    public void setPlayType(int pPlayType) {
        this.mPlayType = pPlayType;
    }

    public int getPlayType() {
        return mPlayType;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean pIsNew) {
        this.mIsNew = pIsNew;
    }

    public void setVersionCode(int pVersionCode) {
        mVersionCode = pVersionCode;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setPackageName(String pPackageName) {
        mPackageName = pPackageName;
    }

    public String getPackageName() {
        // Never returns null: an unset package name reads as an empty string.
        return mPackageName == null ? "" : mPackageName;
    }

    public void setApkType(int pApkType) {
        mApkType = pApkType;
    }

    public int getApkType() {
        return mApkType;
    }

    @Override
    public boolean equals(Object pOther) {

        // A null or non-Game argument skips this block and reaches Object.equals, which compares
        // references.
        if (pOther instanceof Game) {
            Game other = (Game) pOther;
            // 优先通过游戏ID来判断游戏是否相等
            if ((mID > 0) && (other.getID() > 0) && (mID == other.getID())) {
                return true;
            }
            // 否则通过fileName来判断游戏是否相等
            if (!TextUtils.isEmpty(mFileName)) {
                // Once this game has a file name, that name alone decides the result, so IDs 3 and
                // 9 with the same file name are equal, and two games with ID 0 and different names
                // are not.
                return mFileName.equals(other.mFileName);
            }
        }
        // Also reached when this game has no file name and the IDs did not match, so two such
        // distinct objects compare unequal.
        return super.equals(pOther);
    }

    @Override
    public String toString() {
        StringBuilder content = new StringBuilder();
        String newline = String.format("%n");
        content.append("游戏ID : ").append(mID).append(newline);
        content.append("游戏名称(CN) : ").append(mName).append(newline);
        content.append("游戏类型 : ").append(mType).append(newline);
        content.append("游戏名称(EN) : ").append(mNameEn).append(newline);
        content.append("文件名 : ").append(mFileName).append(newline);
        content.append("文件路径 : ").append(mFilePath).append(newline);
        content.append("文件大小 : ").append(mFileSize).append(newline);
        content.append("游戏图标链接 : ").append(mIconUrl).append(newline);
        content.append("游戏引导图链接 : ").append(mGuideUrl).append(newline);
        content.append("支持按键数 : ").append(mButtonNum).append(newline);
        content.append("文件下载链接 : ").append(mFileUrl).append(newline);
        content.append("游戏状态 : ").append(mStatus).append(newline);
        content.append("MD5 : ").append(mMD5).append(newline);
        content.append("游戏评分 : ").append(mRate).append(newline);
        content.append("游戏语言 : ").append(mLanguage).append(newline);
        // Screenshots go through screenshotsToString, so a null array prints as an empty string
        // rather than "null".
        content.append("游戏截图链接 : ").append(screenshotsToString()).append(newline);
        content.append("游戏标签 : ").append(mTags).append(newline);
        content.append("游戏介绍 : ").append(mDescription).append(newline);
        content.append("上线时间 : ").append(mReleaseTime).append(newline);
        content.append("新游戏副标题 : ").append(mSubTitle).append(newline);
        return content.toString();
    }

    /**
     * Getter for nameI18N
     *
     * @param pContext context used to check the system language
     * @return name
     */
    public String getNameI18N(Context pContext) {
        // Returns the Chinese name when I18NUtils.isChineseSystem reports a Chinese system and the
        // English name otherwise, with no fallback when the chosen name is null or empty.
        return I18NUtils.isChineseSystem(pContext) ? mName : mNameEn;
    }

    /**
     * return game is valid to play or not
     *
     * @return the flag indicate if game is available; {@code true} available; {@code false} unavailable.
     */
    public boolean isAvailableToPlay() {
        // Rejects a missing path or file name and any type outside 0..MAX_TYPE, e.g. TYPE_NON_EMU
        // (-1), before touching the disk.
        if (TextUtils.isEmpty(this.mFilePath) || TextUtils.isEmpty(this.mFileName) //
                || mType < 0 || mType > MAX_TYPE) {
            return false;
        }
        // File(parent, child) joins directory and name, so a game is playable only if that exact
        // file exists at the time of the call; every call checks the file system.
        File file = new File(mFilePath, mFileName);
        return file.exists();
    }

    /**
     * screenshotsToString.
     *
     * @return screenshot urls joined by ";"
     */
    public String screenshotsToString() {
        // An empty array joins to "", and a single URL comes back unchanged with no separator.
        return mScreenshots != null ? TextUtils.join(";", mScreenshots) : "";
    }

    /**
     * @param pString screenshot urls joined by ";"
     */
    public void stringToSreenshots(String pString) {
        // A null or empty input leaves the current screenshots untouched instead of clearing them.
        if (!TextUtils.isEmpty(pString)) {
            // Splits on ';', so "a;b" gives {"a","b"}; a URL that itself contains ';' comes back
            // as two entries.
            mScreenshots = TextUtils.split(pString, ";");
        }
    }

}
