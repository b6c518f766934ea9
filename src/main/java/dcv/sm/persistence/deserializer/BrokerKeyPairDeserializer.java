/*
 * Rebuilds a BrokerKeyPair from a JSON tree. The cache key, algorithm name and kid are read as
 * text. The nested "keyPair" object's "public" and "private" members are read as base64 binary and
 * turned into key objects through a KeyFactory chosen by the algorithm. Checked key-spec and
 * algorithm exceptions are rethrown unchecked.
 */
package dcv.sm.persistence.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import dcv.sm.model.BrokerKeyPair;
import dcv.sm.model.JWTAlgorithm;
import dcv.sm.oauth2.KeysDiskLoader;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

public class BrokerKeyPairDeserializer extends JsonDeserializer<BrokerKeyPair> {

    private static final String CACHE_KEY_FIELD = "cacheKey";
    private static final String JWT_ALGORITHM_FIELD = "jwtAlgorithm";
    private static final String KID_FIELD = "kid";
    private static final String KEY_PAIR_FIELD = "keyPair";
    private static final String KEY_PAIR_PUBLIC_FIELD = "public";
    private static final String KEY_PAIR_PRIVATE_FIELD = "private";

    private final KeysDiskLoader keysDiskLoader = new KeysDiskLoader();

    @Override
    public BrokerKeyPair deserialize(JsonParser jp, DeserializationContext ds) throws IOException {
        final JsonNode node = jp.getCodec().readTree(jp);

        // A missing field makes node.get return null, so any absent top-level field ends in a
        // NullPointerException rather than a Jackson error.
        final String cacheKey = node.get(CACHE_KEY_FIELD).asText();
        // valueOf needs the exact constant name; any other text throws IllegalArgumentException
        // before any key is decoded.
        final JWTAlgorithm jwtAlgorithm = JWTAlgorithm.valueOf(node.get(JWT_ALGORITHM_FIELD).asText());
        final String kid = node.get(KID_FIELD).asText();

        try {
            final KeyFactory keyFactory = keysDiskLoader.getKeyFactory(jwtAlgorithm);
            // Both keys go through the same KeyFactory, so the public and private bytes must be
            // encodings for the same algorithm family.
            final PublicKey publicKey = keysDiskLoader.generatePublic(keyFactory, node.get(KEY_PAIR_FIELD).get(KEY_PAIR_PUBLIC_FIELD).binaryValue());
            final PrivateKey privateKey = keysDiskLoader.generatePrivate(keyFactory, node.get(KEY_PAIR_FIELD).get(KEY_PAIR_PRIVATE_FIELD).binaryValue());

            return new BrokerKeyPair(cacheKey, kid, new KeyPair(publicKey, privateKey), jwtAlgorithm);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            // Wrapping lets the checked crypto exceptions leave a method that only declares
            // IOException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Class<BCECPublicKey> handledType() {
        return BCECPublicKey.class;
    }
}
