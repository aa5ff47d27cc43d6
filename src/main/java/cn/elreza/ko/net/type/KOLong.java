/*
 * A serializable, mutable long holder that starts at 0; it mirrors KOInteger but stores its value
 * as a long.
 */
package cn.elreza.ko.net.type;

import java.io.Serializable;

/**
 * Description：接口返回的数字
 */
public class KOLong implements Serializable {

    private static final long serialVersionUID = 199235701672150136L;
    private long value = 0l;

    public KOLong() {

    }

    public KOLong(long pValue) {
        this.value = pValue;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    /**
     * The int step is widened to long before it is added, so one step stays within int range while
     * the total can go beyond it.
     */
    public void increase(int pIncrease) {
        this.value += pIncrease;
    }

    public void decrease(int pDecrease) {
        this.value -= pDecrease;
    }

    @Override
    public boolean equals(Object o) {
        // Matches only on another KOLong, or a subclass, that holds an equal value.
        return o instanceof KOLong && ((KOLong) o).value == this.value;
    }
}
