package dcv.sm.persistence.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.security.Key;

/**
 * Writes a key as its encoded bytes (base64 in json), as the key deserializers read it.
 */
public class KeySerializer extends JsonSerializer<Key> {

    @Override
    public void serialize(Key key, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeBinary(key.getEncoded());
    }
}
