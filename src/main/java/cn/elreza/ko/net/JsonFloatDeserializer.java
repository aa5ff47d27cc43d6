package cn.elreza.ko.net;

import cn.elreza.ko.net.type.KOFloat;

import java.math.BigDecimal;

/**
 * Gson adapter for KOFloat: a JSON number or a string holding one; null or "" gives 0.
 */
public class JsonFloatDeserializer extends JsonNumberAdapter<KOFloat> {

    @Override
    protected KOFloat create(BigDecimal pNumber) {
        return pNumber == null ? new KOFloat() : new KOFloat(pNumber.floatValue());
    }

    @Override
    protected Number valueOf(KOFloat pValue) {
        return pValue.getValue();
    }
}
