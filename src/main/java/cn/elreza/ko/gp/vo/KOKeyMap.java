/*
 * Holds a gamepad's key mapping list, filled by Gson, Java serialization or a Parcel, and looks up
 * codes in both directions between raw device key codes and KO key codes. load builds two
 * SparseArray indexes from mappingList. The lookups call load only when their index is empty, so
 * changes to mappingList after the first lookup are not seen until load runs again, as isValid
 * does. isValid checks the list against the required codes in KeyMappingManager. Only mappingList
 * crosses a Parcel, so fitGamePad comes back null.
 */
package cn.elreza.ko.gp.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.elreza.ko.gp.keymapping.KeyMappingManager;
import cn.elreza.ko.log.Logger;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * GamePad的按键映射
 * <p/>
 */
public class KOKeyMap implements Serializable, Parcelable {

    private static final long serialVersionUID = 1387257186734766654L;

    private static final Logger LOG = Logger.getLogger(KOKeyMap.class);

    public static final KOKeyMap.Creator CREATOR = new KOKeyMap.Creator();


    @SerializedName("fitGamePad")
    public GamePadInfo fitGamePad;

    @SerializedName("mappingList")
    public List<KOKeyMapEntry> mappingList;

    /**
     * Index from koCode to its entry, built by load; mRaw2KoMapping below is the same index keyed
     * by rawCode. Being transient, both are never serialized and are rebuilt on demand.
     */
    private transient SparseArray<KOKeyMapEntry> mKO2RawMapping = new SparseArray<KOKeyMapEntry>();

    private transient SparseArray<KOKeyMapEntry> mRaw2KoMapping = new SparseArray<KOKeyMapEntry>();

    public KOKeyMap() {

    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Java serialization skips the field initializers, so the transient tables are made here.
        mKO2RawMapping = new SparseArray<KOKeyMapEntry>();
        mRaw2KoMapping = new SparseArray<KOKeyMapEntry>();
    }

    /**
     * Null entries in the array are skipped. A null or empty array leaves mappingList null, the
     * same as the default constructor does.
     */
    public KOKeyMap(Parcel in) {
        Parcelable[] mappEntries = in
                .readParcelableArray(KOKeyMapEntry.class.getClassLoader());
        if (mappEntries != null && mappEntries.length > 0) {
            this.mappingList = new ArrayList<KOKeyMapEntry>();
            for (Parcelable p : mappEntries) {
                KOKeyMapEntry entry = (KOKeyMapEntry) p;
                if (entry != null) {
                    this.mappingList.add(entry);
                }
            }
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null or empty list is written as a null array, which the reader always reads.
        if (mappingList != null && mappingList.size() > 0) {
            KOKeyMapEntry[] array = new KOKeyMapEntry[mappingList.size()];
            this.mappingList.toArray(array);
            dest.writeParcelableArray(array, flags);
        } else {
            dest.writeParcelableArray((KOKeyMapEntry[]) null, flags);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (this.fitGamePad != null)
            sb.append("GamePad: " + this.fitGamePad.name);
        sb.append("\n KeyMap: \n");
        if (mappingList != null) {
            for (KOKeyMapEntry entry : mappingList) {
                if (entry != null) {
                    sb.append(entry.toReadableString());
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Both indexes are cleared first. On duplicates, the first entry in list order wins each index
     * and later ones are only logged. For example, raw->ko entries 10->1 and 11->1 point koCode 1
     * at the raw-10 entry, while both raw codes still appear in the raw index.
     */
    public void load() {
        if (this.mappingList == null) {
            return;
        }
        this.mKO2RawMapping.clear();
        this.mRaw2KoMapping.clear();
        for (KOKeyMapEntry entry : this.mappingList) {
            if (mKO2RawMapping.indexOfKey(entry.koCode) >= 0) {
                LOG.w("Duplicate Define koCode = " + entry.koCode);
            } else {
                this.mKO2RawMapping.put(entry.koCode, entry);
            }

            if (mRaw2KoMapping.indexOfKey(entry.rawCode) >= 0) {
                LOG.w("Duplicate Define rawCode = " + entry.rawCode);
            } else {
                this.mRaw2KoMapping.put(entry.rawCode, entry);
            }
        }
    }

    /**
     * 通过Raw按键键值获取KO按键键值。如果不存在，返回Raw按键键值。
     *
     * @param pRawCode Raw键值
     * @return KO按键键值。
     */
    public int getKOCode(int pRawCode) {
        // Unmapped raw codes pass through unchanged: with no entry for raw 200, the result is 200.
        int koCode = pRawCode;
        KOKeyMapEntry entry = getKOKeyMapEntryByRawCode(pRawCode);
        if (entry != null) {
            koCode = entry.koCode;
        }
        return koCode;
    }

    /**
     * 通过RawCode获取KOKeyMapEntry
     *
     * @param pRawCode
     * @return KOKeyMapEntry
     */
    public KOKeyMapEntry getKOKeyMapEntryByRawCode(int pRawCode) {
        KOKeyMapEntry entry = null;
        // An empty index triggers load, so a null or empty mappingList reruns load on every
        // lookup.
        if (this.mRaw2KoMapping.size() == 0) {
            this.load();
        }
        if (this.mRaw2KoMapping.indexOfKey(pRawCode) >= 0) {
            entry = this.mRaw2KoMapping.get(pRawCode);
        }
        return entry;
    }

    /**
     * 通过KO按键键值获取Raw按键键值。如果不存在，返回0。
     *
     * @param pKOCode KO按键键值。
     * @return Raw按键键值。0表示不支持。
     */
    public int getRawCode(int pKOCode) {
        // 0 stands for no mapping, so an entry whose rawCode is 0 gives the same result as a
        // missing entry.
        int rawCode = 0;
        KOKeyMapEntry entry = getKOKeyMapEntryByKOCode(pKOCode);
        if (entry != null) {
            rawCode = entry.rawCode;
        }
        return rawCode;
    }

    /**
     * 通过KOCode获取KOKeyMapEntry
     *
     * @param pKOCode
     * @return KOKeyMapEntry
     */
    public KOKeyMapEntry getKOKeyMapEntryByKOCode(int pKOCode) {
        KOKeyMapEntry entry = null;
        if (this.mKO2RawMapping.size() == 0) {
            this.load();
        }
        if (this.mKO2RawMapping.indexOfKey(pKOCode) >= 0) {
            entry = this.mKO2RawMapping.get(pKOCode);
        }
        return entry;
    }

    /**
     * 判断按键映射表是否有效
     * (检测必需按键是否都有)
     *
     * @return true 该按键映射表有效 false 无效
     */
    public boolean isValid() {
        return this.isValid(KeyMappingManager.KEY_MAP_VALID_COUNT);
    }

    /**
     * 判断按键映射表是否有效
     * 校验指定个数的按键映射(按照必需按键顺序)
     *
     * @param pRequiredMapKeysCount 需要校验的必须按键个数
     * @return true 该按键映射表有效 false 无效
     */
    public boolean isValid(int pRequiredMapKeysCount) {
        boolean isValid = false;
        // A null list, or one shorter than the requested count, fails at once. A count of 0 with
        // any non-null list passes, because the loop never runs.
        if (this.mappingList != null && this.mappingList.size() >= pRequiredMapKeysCount) {
            // load is called here so the check sees the current list even if the indexes were
            // built earlier.
            this.load();
            isValid = true;
            int mapKoKeyCode;
            KOKeyMapEntry mapEntry;
            // Checks the required codes in REQUIRED_KEY_CODES order, never more than
            // KEY_MAP_VALID_COUNT of them. Each one must map to a raw code above 0, and the first
            // failure ends the loop.
            for (int i = 0; i < pRequiredMapKeysCount
                    && i < KeyMappingManager.KEY_MAP_VALID_COUNT; i++) {
                mapKoKeyCode = KeyMappingManager.REQUIRED_KEY_CODES[i];
                mapEntry = this.getKOKeyMapEntryByKOCode(mapKoKeyCode);
                if (mapEntry == null || mapEntry.rawCode <= 0) {
                    isValid = false;
                    break;
                }
            }
        }
        return isValid;
    }

    /**
     * Lets a Parcel rebuild maps through the Parcel constructor above.
     */
    public static class Creator implements
            Parcelable.Creator<KOKeyMap> {

        @Override
        public KOKeyMap createFromParcel(Parcel source) {
            return new KOKeyMap(source);
        }

        @Override
        public KOKeyMap[] newArray(int size) {
            return new KOKeyMap[size];
        }

    }

}
