/*
 * Turns values into UTF-8 JSON bytes and back. Each value's JSON is wrapped in an outer object
 * that also records the value's class name, so the reader can rebuild the same type without being
 * told it. toBytes and fromBytes are inverses, with null mapped to an empty array and back.
 */
package dcv.sm.persistence;

import com.google.common.base.Charsets;

import dcv.sm.utils.JsonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * A marshaller that uses {@link JsonUtils} and stores the class name in the json.
 */
@Slf4j
public class PersistenceJSONMarshaller {
    /**
     * The two map keys of the wrapper object. They must stay the same between toBytes and
     * fromBytes for stored data to remain readable.
     */
    private static final String CLASS_NAME = "__className__";
    private static final String VALUE_NAME = "__valueName__";

    public byte[] toBytes(final Object object) {
        log.debug("Serializing {}.", object);

        if (object == null) {
            return new byte[0];
        }

        final Map<String, String> objMap = new HashMap<>();
        objMap.put(CLASS_NAME, object.getClass().getName());
        // The value is serialized on its own and stored as a JSON string inside the wrapper, so
        // its JSON is encoded twice.
        objMap.put(VALUE_NAME, JsonUtils.toJsonString(object));

        final String jsonString = JsonUtils.toJsonString(objMap);

        log.debug("Object json: {}.", jsonString);

        final byte[] bytes = jsonString.getBytes(Charsets.UTF_8);

        log.debug("Object serialized.");

        return bytes;
    }

    public <X> X fromBytes(final byte[] bytes) throws IOException {
        log.debug("De-serializing bytes.");

        if (0 == bytes.length) {
            return null;
        }

        final String jsonString = new String(bytes, Charsets.UTF_8);
        log.debug("De-serializing string {}.", jsonString);
        final Map<String, Object> objMap = JsonUtils.toMap(jsonString);

        Class<X> klass;
        try {
            final String className = (String) objMap.get(CLASS_NAME);
            // The class named in the stored data is loaded by name; a class that is not on the
            // classpath becomes an IOException.
            klass = (Class<X>) Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw new IOException(e);
        }

        objMap.remove(CLASS_NAME);

        // The inner JSON string is parsed into the recorded class.
        final X obj = JsonUtils.toObject((String) objMap.get(VALUE_NAME), klass);

        log.debug("De-serialized object {}.", obj);

        return obj;
    }
}
