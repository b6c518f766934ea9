/*
 * Rebuilds a BrokerPrivateKey from a JSON tree. The "jwtAlgorithm" text picks a KeyFactory, and
 * the "privateKey" member is read as base64 binary and decoded into a PrivateKey. Crypto failures
 * are rethrown unchecked.
 */
package dcv.sm.persistence.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import dcv.sm.model.BrokerPrivateKey;
import dcv.sm.model.JWTAlgorithm;
import dcv.sm.oauth2.KeysDiskLoader;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

public class BrokerPrivateKeyDeserializer extends JsonDeserializer<BrokerPrivateKey> {

    private static final String JWT_ALGORITHM_FIELD = "jwtAlgorithm";
    private static final String PRIVATE_KEY_FIELD = "privateKey";

    private final KeysDiskLoader keysDiskLoader = new KeysDiskLoader();
    
    @Override
    public BrokerPrivateKey deserialize(JsonParser jp, DeserializationContext ds) throws IOException {
        final JsonNode node = jp.getCodec().readTree(jp);

        // An unknown algorithm name throws IllegalArgumentException, and a missing field throws
        // NullPointerException, both before the try block.
        final JWTAlgorithm jwtAlgorithm = JWTAlgorithm.valueOf(node.get(JWT_ALGORITHM_FIELD).asText());

        try {
            final KeyFactory keyFactory = keysDiskLoader.getKeyFactory(jwtAlgorithm);
            // binaryValue decodes a base64 text node; a non-text node yields null bytes instead.
            final PrivateKey privateKey = keysDiskLoader.generatePrivate(keyFactory, node.get(PRIVATE_KEY_FIELD).binaryValue());

            return new BrokerPrivateKey(privateKey, jwtAlgorithm);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            // Wrapping lets the checked crypto exceptions leave a method that only declares
            // IOException.
            throw new RuntimeException(e);
        }
    }
}
