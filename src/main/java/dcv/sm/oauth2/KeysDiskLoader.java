package dcv.sm.oauth2;

import static com.google.common.base.Preconditions.checkArgument;
import static dcv.sm.model.JWTAlgorithm.ES256;
import static dcv.sm.model.JWTAlgorithm.ES384;
import static dcv.sm.model.JWTAlgorithm.RS256;
import static dcv.sm.model.JWTAlgorithm.RS384;

import com.google.common.annotations.VisibleForTesting;

import dcv.sm.exceptions.JWTAlgorithmUnsupportedException;
import dcv.sm.model.JWTAlgorithm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import lombok.extern.slf4j.Slf4j;

/**
 * This class provides helper methods to load keys from disk.
 */
@Slf4j
public class KeysDiskLoader {

    private static final String RSA_TYPE = "RSA";

    private static final String ECDSA_TYPE = "ECDSA";

    /**
     * Load the public key stored in the provided filepath. The public key must
     * be x.509 encoded.
     *
     * @param keyPath Path where the public key to read is stored on disk.
     * @param jwtAlgorithm The jwt algorithm to check against.
     * @return The public key retrieved from disk in x.509 format.
     * @throws RuntimeException if the key cannot be loaded.
     */
    public PublicKey loadPublicKey(final Path keyPath, final JWTAlgorithm jwtAlgorithm) {
        checkArgument(keyPath != null, "keyPath is null.");
        checkArgument(jwtAlgorithm != null, "jwtAlgorithm is null.");

        log.info("Loading public key from path {}.", keyPath);

        try {
            final KeyFactory keyFactory = getKeyFactory(jwtAlgorithm);
            final byte[] keyBytes = readAllBytes(keyPath);
            return generatePublic(keyFactory, keyBytes);

        } catch (final IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    public KeyFactory getKeyFactory(final JWTAlgorithm jwtAlgorithm)
            throws NoSuchAlgorithmException {

        if (jwtAlgorithm == RS256|| jwtAlgorithm == RS384)
            return keyFactoryInstance(RSA_TYPE);

        if (jwtAlgorithm == ES256 || jwtAlgorithm == ES384)
            return keyFactoryInstance(ECDSA_TYPE);

        throw new NoSuchAlgorithmException(
                "jwt algorithm " +
                jwtAlgorithm +
                " is not supported.");
    }

    @VisibleForTesting
    KeyFactory keyFactoryInstance(final String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }

    @VisibleForTesting
    byte[] readAllBytes(final Path keyPath) throws IOException {
        return Files.readAllBytes(keyPath);
    }

    public PublicKey generatePublic(
            final KeyFactory keyFactory,
            final byte[] keyBytes) throws InvalidKeySpecException {

        return keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    public PrivateKey generatePrivate(
            final KeyFactory keyFactory,
            final byte[] keyBytes)
            throws InvalidKeySpecException {
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }

    /**
     * Load the private key stored in the provided filepath. The private key must
     * be PKCS8 encoded.
     *
     * @param keyPath Path where the private key is stored on disk PKCS8 encoded.
     * @param jwtAlgorithm The jwt algorithm to check against.
     * @return The brokers private key in PKCS8 format, null if the operation fails.
     */
    public PrivateKey loadPrivateKey(final Path keyPath, final JWTAlgorithm jwtAlgorithm) {
        checkArgument(keyPath != null, "keyPath is null.");
        checkArgument(jwtAlgorithm != null, "jwtAlgorithm is null.");

        if (RS256 == jwtAlgorithm || RS384 == jwtAlgorithm)
            return loadRsaPrivateKey(keyPath);
        else if (ES256 == jwtAlgorithm || ES384 == jwtAlgorithm)
            return loadECPrivateKey(keyPath);
        else
            throw new JWTAlgorithmUnsupportedException(jwtAlgorithm + " not supported.");
    }

    private PrivateKey loadPrivateKey(final Path keyPath, final KeyFactory keyFactory) {

        log.info("Loading private key from path {}.", keyPath);

        try {

            final byte[] keyBytes = readAllBytes(keyPath);
            return generatePrivate(keyFactory, keyBytes);

        } catch (final IOException | InvalidKeySpecException e) {
            log.error("An error occurred while loading the broker private key.", e);
            return null;
        }
    }

    private RSAPrivateKey loadRsaPrivateKey(final Path privKeyPath) {
        log.info("Loading rsa private key from path {}.", privKeyPath);
        try {

            return (RSAPrivateKey) loadPrivateKey(privKeyPath, keyFactoryInstance(RSA_TYPE));

        } catch (final NoSuchAlgorithmException e) {
            log.error("An error occurred while loading the rsa private key.", e);
            return null;
        }
    }

    ECPrivateKey loadECPrivateKey(final Path keyPath) {
        log.info("Loading ec private key from path {}.", keyPath);
        try {

            return (ECPrivateKey) loadPrivateKey(keyPath, keyFactoryInstance(ECDSA_TYPE));

        } catch (final NoSuchAlgorithmException e) {
            log.error("An error occurred while loading the private key.", e);
            return null;
        }
    }
}
