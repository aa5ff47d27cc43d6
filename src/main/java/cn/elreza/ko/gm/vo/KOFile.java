/*
 * Describes one file-system entry, file or folder, by its full path, parent path, name, extension,
 * size and associated game type, all set and read through plain accessors with no logic or
 * validation of their own.
 */
package cn.elreza.ko.gm.vo;

import java.io.Serializable;

public class KOFile implements Serializable {

    /** serial version id */
    private static final long serialVersionUID = -884561662678284467L;

    /** 是否是文件：true 文件；false 文件夹 */
    private boolean mIsFile;

    /** 包括文件名的全路径 */
    private String mFullPath;

    /** 文件路径 */
    private String mPath;

    /** 文件名 */
    private String mName;

    /** 文件扩展名 */
    private String mExtention;

    /** 游戏类型 */
    private int mGameType;

    /** 文件大小 */
    private long mSize;

    /**
     * A new KOFile reports false, i.e. a folder, until setIsFile(true) runs; its size and game
     * type read 0 until set.
     */
    public boolean isFile() {
        return mIsFile;
    }

    public void setIsFile(boolean pIsFile) {
        mIsFile = pIsFile;
    }

    public String getFullPath() {
        return mFullPath;
    }

    public void setFullPath(String pFullPath) {
        mFullPath = pFullPath;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String pPath) {
        mPath = pPath;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getExtention() {
        return mExtention;
    }

    public void setExtention(String pExtention) {
        mExtention = pExtention;
    }

    public int getGameType() {
        return mGameType;
    }

    public void setGameType(int pGameType) {
        mGameType = pGameType;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long pSize) {
        mSize = pSize;
    }

}
