package cn.elreza.ko.net.type;

import java.io.Serializable;

/**
 * A number in a server reply, like KOInteger and KOLong.
 */
public class KODouble implements Serializable {

    private static final long serialVersionUID = 1L;

    private double value = 0;

    public KODouble() {
    }

    public KODouble(double pValue) {
        this.value = pValue;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
