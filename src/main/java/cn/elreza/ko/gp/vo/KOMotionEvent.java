/*
 * Carries one motion reading from a gamepad: x and y plus a table of per-axis values keyed by axis
 * number, tagged with the source device and player. The constructors that take x and y also put
 * them into the table under AXIS_X and AXIS_Y, so both views agree at creation. setAxisValue later
 * replaces the table without touching x or y. Parcel writing and reading follow one fixed order:
 * device ID, gamepad, axis count and pairs, x, y, then player ID.
 */
package cn.elreza.ko.gp.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.elreza.ko.log.Logger;

/**
 * 动感事件封装类。
 * <p/>
 */
public class KOMotionEvent implements Parcelable {

    private static final Logger LOG = Logger.getLogger(KOMotionEvent.class);

    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;

    public static final KOMotionEvent.Creator CREATOR = new KOMotionEvent.Creator();

    public GamePad gamePad;
    /**
     * Stays at Integer.MIN_VALUE, and playerId at -1, unless a non-null gamePad is passed to the
     * constructor or a parcel supplies the values.
     */
    public int deviceId = Integer.MIN_VALUE;
    public int playerId = -1;

    public float x;
    public float y;


    /**
     * Keyed by axis number; after the x/y constructors it holds x at key 0 and y at key 1.
     */
    public SparseArray<Float> axisValues = new SparseArray<Float>();


    public KOMotionEvent() {
        super();
    }

    public KOMotionEvent(float pX, float pY) {
        this.x = pX;
        this.y = pY;
        this.axisValues.put(AXIS_X, this.x);
        this.axisValues.put(AXIS_Y, this.y);
    }

    /**
     * The field order must match writeToParcel exactly. A count of 0 leaves the table empty; a
     * count of 2 reads two key/float pairs before x and y.
     */
    public KOMotionEvent(Parcel source) {
        this.deviceId = source.readInt();
        this.gamePad = source.readParcelable(GamePad.class.getClassLoader());
        int size = source.readInt();
        if (size > 0) {
            if (this.axisValues == null) {
                this.axisValues = new SparseArray<Float>();
            }
            for (int i = 0; i < size; i++) {
                int key = source.readInt();
                float value = source.readFloat();
                this.axisValues.put(key, value);
            }
        }

        this.x = source.readFloat();
        this.y = source.readFloat();
        this.playerId = source.readInt();
    }

    public KOMotionEvent(GamePad pGamePad, float pX, float pY) {
        this.gamePad = pGamePad;
        if (null != this.gamePad) {
            this.deviceId = this.gamePad.deviceId;
            this.playerId = this.gamePad.playerId;
        }
        this.x = pX;
        this.y = pY;

        this.axisValues.put(AXIS_X, this.x);
        this.axisValues.put(AXIS_Y, this.y);
    }

    /**
     * @param pValues 各轴的值，以轴编号为键
     */
    public void setAxisValue(SparseArray<Float> pValues) {
        // Keeps the caller's table by reference, so later changes the caller makes show up here.
        // null is accepted and is written to a parcel as count 0.
        this.axisValues = pValues;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.deviceId);
        dest.writeParcelable(this.gamePad, flags);
        int size = this.axisValues != null ? this.axisValues.size() : 0;
        dest.writeInt(size);
        if (this.axisValues != null && size > 0) {
            for (int i = 0; i < size; i++) {
                dest.writeInt(this.axisValues.keyAt(i));
                dest.writeFloat(this.axisValues.valueAt(i));
            }
        }
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
        dest.writeInt(this.playerId);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KOMotionEvent {");
        sb.append("playerId:").append(this.playerId);
        sb.append(" deviceId:").append(this.deviceId);
        sb.append(" (x,y)=").append("(" + this.x + "," + this.y + ")");
        int size = this.axisValues != null ? this.axisValues.size() : 0;
        if (this.axisValues != null && size > 0) {
            for (int i = 0; i < size; i++) {
                sb.append(" axis " + this.axisValues.keyAt(i));
                sb.append(":" + String.valueOf(this.axisValues.valueAt(i)));
            }
        }
        sb.append("}");

        return sb.toString();
    }

    public static class Creator implements
            Parcelable.Creator<KOMotionEvent> {

        @Override
        public KOMotionEvent createFromParcel(Parcel source) {
            return new KOMotionEvent(source);
        }

        @Override
        public KOMotionEvent[] newArray(int size) {
            return new KOMotionEvent[size];
        }

    }
}
