package cn.elreza.ko.net;

import cn.elreza.ko.net.type.KOLong;

import java.math.BigDecimal;

/**
 * Gson adapter for KOLong: a JSON number or a string holding one; null or "" gives 0.
 */
public class JsonLongDeserializer extends JsonNumberAdapter<KOLong> {

    @Override
    protected KOLong create(BigDecimal pNumber) {
        return pNumber == null ? new KOLong() : new KOLong(pNumber.longValue());
    }

    @Override
    protected Number valueOf(KOLong pValue) {
        return pValue.getValue();
    }
}
