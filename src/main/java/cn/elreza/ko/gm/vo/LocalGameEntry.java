/*
 * Maps one game object from JSON under the keys named by @SerializedName and copies it into a Game
 * through getGame. Numeric values use the KOInteger, KOLong and KOFloat wrappers, which the
 * constructor creates up front so each getValue call in this class has an object to call on.
 */
package cn.elreza.ko.gm.vo;

import android.text.TextUtils;

import cn.elreza.ko.net.type.KOFloat;
import cn.elreza.ko.net.type.KOInteger;
import cn.elreza.ko.net.type.KOLong;

import com.google.gson.annotations.SerializedName;

/**
 * 本地游戏实体类
 *
 *
 */
public class LocalGameEntry {

    /** 游戏ID */
    @SerializedName("id")
    private KOInteger mID;

    /** 游戏名称（中文） */
    @SerializedName("name")
    private String mName;

    @SerializedName("en_name")
    private String mNameEn;

    @SerializedName("language")
    private String mLanguage;

    /** 游戏图标URL */
    @SerializedName("icon_url")
    private String mIconUrl;

    @SerializedName("guide_img_new")
    private String mGuideUrl;

    /** 游戏支持的按键 */
    @SerializedName("numofbutton")
    private KOInteger mNumOfButton;

    /** 游戏支持的按键组合键 */
    @SerializedName("bplusx")
    private KOInteger mBPlusX;

    /** 游戏文件大小 */
    @SerializedName("size")
    private KOLong mSize;

    @SerializedName("source_size")
    private KOLong mSourceSize;

    @SerializedName("pkg_name")
    private String mFileName;

    @SerializedName("rate")
    private KOFloat mRate;

    @SerializedName("snapshot_url")
    private String[] mSnapshotUrl;

    @SerializedName("platform")
    private KOInteger mPlatform;

    @SerializedName("game_intro")
    private String mDescription;

    @SerializedName("download_url")
    private String mDownloadUrl;

    @SerializedName("game_cate")
    private String[] mTags;

    @SerializedName("hd_img")
    private String mHDIconUrl;

    @SerializedName("playtype")
    private KOInteger playType;

    @SerializedName("source_name")
    private String mPackageName;

    /** 默认构造函数 */
    public LocalGameEntry() {
        // Gson builds this class through its no-arg constructor and sets only the keys present in
        // the JSON, so these instances stay in place for absent numeric keys.
        mPlatform = new KOInteger();
        mID = new KOInteger();
        mSourceSize = new KOLong();
        mRate = new KOFloat();
        mNumOfButton = new KOInteger();
        mBPlusX = new KOInteger();
        mSize = new KOLong();
        playType = new KOInteger();
    }

    /**
     * 获取游戏ID
     *
     * @return 游戏ID
     */
    public int getID() {
        return mID.getValue();
    }

    /**
     * 获取对应的Game
     *
     * @return Game对象
     */
    public Game getGame() {
        // The new Game gets no file path and keeps the constructor's STATUS_UNINSTALLED, so
        // isAvailableToPlay stays false until a caller sets the path; a numofbutton of 0 later
        // reads as 4 through getButtonNum.
        Game game = new Game();
        game.setName(mName);
        game.setID(mID.getValue());
        game.setIconUrl(mIconUrl);
        game.setHDIconUrl(mHDIconUrl);
        game.setButtonNum(mNumOfButton.getValue());
        game.setBXCombo(mBPlusX.getValue());
        game.setFileUrl(mDownloadUrl);
        game.setNameEn(mNameEn);
        game.setLanguage(mLanguage);
        game.setRate(mRate.getValue());
        game.setType(mPlatform.getValue());
        game.setScreenshots(mSnapshotUrl);
        game.setDescription(mDescription);
        game.setFileSize(mSize.getValue());
        // Tags are joined with a space, e.g. {"act","fight"} gives "act fight"; no game_cate
        // gives "".
        game.setTags(mTags == null ? "" : TextUtils.join(" ", mTags));
        game.setGuideUrl(mGuideUrl);
        game.setSourceFileSize(mSourceSize.getValue());
        game.setPlayType(playType.getValue());
        // The value keyed source_name becomes the package name and the one keyed pkg_name becomes
        // the file name, following the field mapping above.
        game.setPackageName(mPackageName);
        game.setFileName(mFileName);
        return game;
    }

}
