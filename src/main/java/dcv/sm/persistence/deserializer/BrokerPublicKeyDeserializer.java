/*
 * Rebuilds a BrokerPublicKey from a JSON tree. It reads the algorithm name and kid as text, picks
 * a KeyFactory from the algorithm, and decodes the base64 "publicKey" member into a PublicKey.
 * Crypto failures are rethrown unchecked.
 */
package dcv.sm.persistence.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import dcv.sm.model.BrokerPublicKey;
import dcv.sm.model.JWTAlgorithm;
import dcv.sm.oauth2.KeysDiskLoader;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

public class BrokerPublicKeyDeserializer extends JsonDeserializer<BrokerPublicKey> {

    private static final String JWT_ALGORITHM_FIELD = "jwtAlgorithm";
    private static final String KID_FIELD = "kid";
    private static final String PUBLIC_KEY_FIELD = "publicKey";


    private final KeysDiskLoader keysDiskLoader = new KeysDiskLoader();

    @Override
    public BrokerPublicKey deserialize(JsonParser jp, DeserializationContext ds) throws IOException {
        final JsonNode node = jp.getCodec().readTree(jp);

        final JWTAlgorithm jwtAlgorithm = JWTAlgorithm.valueOf(node.get(JWT_ALGORITHM_FIELD).asText());
        // asText on a non-text node gives its text form, for example a number kid 7 becomes "7".
        final String kid = node.get(KID_FIELD).asText();

        try {
            final KeyFactory keyFactory = keysDiskLoader.getKeyFactory(jwtAlgorithm);
            // The key bytes must be an encoding the chosen factory accepts; otherwise
            // InvalidKeySpecException is raised and wrapped below.
            final PublicKey publicKey = keysDiskLoader.generatePublic(keyFactory, node.get(PUBLIC_KEY_FIELD).binaryValue());

            return new BrokerPublicKey(kid, publicKey, jwtAlgorithm);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
