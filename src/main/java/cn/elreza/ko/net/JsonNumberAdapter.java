package cn.elreza.ko.net;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Reads a JSON number, or a string holding one, into a KO number type. A JSON null or an empty
 * string gives the type's default (0), never a null field: a TypeAdapter sees the null that a
 * JsonDeserializer never gets.
 */
abstract class JsonNumberAdapter<T> extends TypeAdapter<T> {

    /** Builds the value; pNumber is null for a JSON null or an empty string. */
    protected abstract T create(BigDecimal pNumber);

    protected abstract Number valueOf(T pValue);

    @Override
    public T read(JsonReader pIn) throws IOException {
        if (pIn.peek() == JsonToken.NULL) {
            pIn.nextNull();
            return create(null);
        }
        String text = pIn.nextString().trim();
        if (text.length() == 0) {
            return create(null);
        }
        try {
            return create(new BigDecimal(text));
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException("Not a number: " + text, e);
        }
    }

    @Override
    public void write(JsonWriter pOut, T pValue) throws IOException {
        if (pValue == null) {
            pOut.nullValue();
        } else {
            pOut.value(valueOf(pValue));
        }
    }
}
