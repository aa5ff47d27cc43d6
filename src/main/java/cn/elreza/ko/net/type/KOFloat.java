package cn.elreza.ko.net.type;

import java.io.Serializable;

/**
 * A number in a server reply, like KOInteger and KOLong.
 */
public class KOFloat implements Serializable {

    private static final long serialVersionUID = 1L;

    private float value = 0;

    public KOFloat() {
    }

    public KOFloat(float pValue) {
        this.value = pValue;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
