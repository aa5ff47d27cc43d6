package cn.elreza.ko.net;

import cn.elreza.ko.net.type.KOInteger;

import java.math.BigDecimal;

/**
 * Gson adapter for KOInteger: a JSON number or a string holding one; null or "" gives 0.
 */
public class JsonIntegerDeserializer extends JsonNumberAdapter<KOInteger> {

    @Override
    protected KOInteger create(BigDecimal pNumber) {
        return pNumber == null ? new KOInteger() : new KOInteger(pNumber.intValue());
    }

    @Override
    protected Number valueOf(KOInteger pValue) {
        return pValue.getValue();
    }
}
