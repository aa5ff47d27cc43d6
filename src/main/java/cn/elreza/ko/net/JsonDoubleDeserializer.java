package cn.elreza.ko.net;

import cn.elreza.ko.net.type.KODouble;

import java.math.BigDecimal;

/**
 * Gson adapter for KODouble: a JSON number or a string holding one; null or "" gives 0.
 */
public class JsonDoubleDeserializer extends JsonNumberAdapter<KODouble> {

    @Override
    protected KODouble create(BigDecimal pNumber) {
        return pNumber == null ? new KODouble() : new KODouble(pNumber.doubleValue());
    }

    @Override
    protected Number valueOf(KODouble pValue) {
        return pValue.getValue();
    }
}
