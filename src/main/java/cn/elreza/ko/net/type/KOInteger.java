/*
 * A serializable, mutable int holder whose value starts at 0 and is changed with setValue,
 * increase or decrease.
 */
package cn.elreza.ko.net.type;

import java.io.Serializable;

/**
 * Description：接口返回的数字
 */
public class KOInteger implements Serializable {

    /**
     * 序列化id
     */
    private static final long serialVersionUID = -9160822166474015717L;
    /**
     * 数字值
     */
    private int value = 0;

    public KOInteger() {
    }

    public KOInteger(int pValue) {
        this.value = pValue;
    }

    /**
     * 获取值
     * @return 值
     */
    public int getValue() {
        return value;
    }

    /**
     * 设置值
     * @param value 值
     */
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * 增长数值
     * @param pIncrease 增长的值
     */
    public void increase(int pIncrease) {
        // int addition wraps on overflow: Integer.MAX_VALUE increased by 1 becomes
        // Integer.MIN_VALUE.
        this.value += pIncrease;
    }

    /**
     * 减少数值
     * @param pDecrease 减少的值
     */
    public void decrease(int pDecrease) {
        this.value -= pDecrease;
    }

    @Override
    public boolean equals(Object o) {
        // true only for another KOInteger, or a subclass, that holds the same value; null fails
        // the instanceof test and gives false.
        return o instanceof KOInteger && ((KOInteger)o).value == this.value;
    }
}
