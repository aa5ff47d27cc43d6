/*
 * One key mapping: a raw key code from the device and the KO key code it maps to, plus optional
 * names, read from JSON through Gson field names and passed through a Parcel. Only the two codes
 * cross a Parcel, so the name strings come back null on the other side. The Parcel constructor
 * reads koCode and then rawCode, the same order writeToParcel writes them.
 */
package cn.elreza.ko.gp.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;

import cn.elreza.ko.log.Logger;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class KOKeyMapEntry implements Serializable, Parcelable {

    private static final long serialVersionUID = -6031904359650115557L;

    private static final Logger LOG = Logger.getLogger(KOKeyMapEntry.class);

    public static final KOKeyMapEntry.Creator CREATOR = new KOKeyMapEntry.Creator();

    @SerializedName("koCode")
    public int koCode;

    @SerializedName("koCodeName")
    public String koCodeName;

    @SerializedName("rawCode")
    public int rawCode;

    @SerializedName("rawCodeName")
    public String rawCodeName;

    public KOKeyMapEntry() {

    }

    public KOKeyMapEntry(Parcel in) {
        this.koCode = in.readInt();
        this.rawCode = in.readInt();
    }

    /**
     * The names stay null, just as after a parcel round trip.
     */
    public KOKeyMapEntry(int pKoCode, int pRawCode) {
        this(pKoCode, null, pRawCode, null);
    }

    public KOKeyMapEntry(int pKoCode, String pKoCodeName, int pRawCode, String pRawCodeName) {
        this.koCode = pKoCode;
        this.koCodeName = pKoCodeName;
        this.rawCode = pRawCode;
        this.rawCodeName = pRawCodeName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.koCode);
        dest.writeInt(this.rawCode);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The raw side comes first: rawCode 30 with koCode 40 prints as "30->40".
        return String.format("%1$s->%2$s", this.rawCode, this.koCode);
    }

    /**
     * 获取可读性更好的描述字符串。如显示键值对应的键名。
     *
     * @return 可读的映射描述
     */
    public String toReadableString() {
        // Shows each code as Android's key-code name followed by the number in brackets, raw side
        // first, for use by KOKeyMap's toString.
        return String.format("%1$s[%2$s]->%3$s[%4$s]",
                KeyEvent.keyCodeToString(this.rawCode), this.rawCode,
                KeyEvent.keyCodeToString(this.koCode), this.koCode);
    }

    public static class Creator implements
            Parcelable.Creator<KOKeyMapEntry> {

        @Override
        public KOKeyMapEntry createFromParcel(Parcel source) {
            return new KOKeyMapEntry(source);
        }

        @Override
        public KOKeyMapEntry[] newArray(int size) {
            return new KOKeyMapEntry[size];
        }

    }

}
