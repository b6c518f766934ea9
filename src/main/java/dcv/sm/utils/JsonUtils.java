/*
 * Holds one shared Jackson ObjectMapper and wraps it for converting between JSON text, objects and
 * maps. The mapper handles java.time types, writes any java.security.Key with KeySerializer, reads
 * the three broker key types with custom deserializers, ignores unknown JSON properties and leaves
 * out null fields. Checked Jackson errors are rethrown as RuntimeException, and the map-based
 * methods reject null input through checkArgument with IllegalArgumentException.
 */
package dcv.sm.utils;

import static com.google.common.base.Preconditions.checkArgument;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dcv.sm.model.BrokerKeyPair;
import dcv.sm.model.BrokerPrivateKey;
import dcv.sm.model.BrokerPublicKey;
import dcv.sm.persistence.deserializer.BrokerKeyPairDeserializer;
import dcv.sm.persistence.deserializer.BrokerPrivateKeyDeserializer;
import dcv.sm.persistence.deserializer.BrokerPublicKeyDeserializer;
import dcv.sm.persistence.serializer.KeySerializer;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;

public final class JsonUtils {

    private JsonUtils() {
        // NOOP
    }

    /**
     * Anonymous TypeReference subclasses keep the generic parameters at runtime, so Jackson builds
     * String-keyed HashMaps with the right value type.
     */
    private static final TypeReference<HashMap<String, Object>> MAP_TYPE_REF = new TypeReference<HashMap<String, Object>>() {};
    private static final TypeReference<HashMap<String, String>> STRING_MAP_TYPE_REF = new TypeReference<HashMap<String, String>>() {};

    private static Module getKeyModule() {
        SimpleModule s = new SimpleModule();
        s.addSerializer(Key.class, new KeySerializer());
        s.addDeserializer(BrokerPublicKey.class, new BrokerPublicKeyDeserializer());
        s.addDeserializer(BrokerPrivateKey.class, new BrokerPrivateKeyDeserializer());
        s.addDeserializer(BrokerKeyPair.class, new BrokerKeyPairDeserializer());
        return s;
    }

    /**
     * These fields are declared above MAPPER, so they are initialised before it. Unknown
     * properties are ignored so that JSON with extra fields still maps onto a class, and NON_NULL
     * drops null fields from the output.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .registerModule(getKeyModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public static String toJsonString(final Object obj) {
        try {
            // The output is multi-line pretty-printed JSON, which is what encodeMap then
            // Base64-encodes.
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the map overloads, this method has no null check on its arguments.
     */
    public static <T> T toObject(final String jsonString, Class<T> klass) {
        try {
            return MAPPER.readValue(jsonString, klass);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static Map<String, Object> toMap(final String json) {
        checkArgument(json != null, "json is null.");
        try {
            return MAPPER.readValue(json, MAP_TYPE_REF);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Used by decodeMap. The values are read as String, unlike toMap, which returns Object values.
     */
    public static Map<String, String> toStringMap(final String json) {
        checkArgument(json != null, "json is null.");
        try {
            return MAPPER.readValue(json, STRING_MAP_TYPE_REF);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * convertValue goes through Jackson's object tree without producing text. It uses the same
     * serializers and inclusion rule, so null fields do not appear in the map.
     */
    public static Map<String, Object> toMap(final Object obj) {
        checkArgument(obj != null, "obj is null.");
        return MAPPER.convertValue(obj, MAP_TYPE_REF);
    }

    /**
     * The inverse of toMap(Object). Map keys are bound to the properties of klass, and keys with
     * no matching property are ignored.
     */
    public static <T> T toObject(final Map<String, Object> map, final Class<T> klass) {
        checkArgument(map != null, "map is null");
        checkArgument(klass != null, "klass is null.");
        return MAPPER.convertValue(map, klass);
    }

}
