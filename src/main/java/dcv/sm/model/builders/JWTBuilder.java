/*
 * Creates signed JSON Web Tokens from a broker key pair, a map of string claims and a lifetime.
 * The build method stamps the key id, issue time, expiry and a random token id, and then adds
 * every claim. It then signs with the algorithm that getAlgorithm picks from the key pair's JWT
 * algorithm. The current time comes from the injected TimeProvider.
 */
package dcv.sm.model.builders;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import dcv.sm.model.BrokerKeyPair;
import dcv.sm.model.JWTAlgorithm;
import dcv.sm.utils.TimeProvider;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class JWTBuilder {
    private final TimeProvider mTimeProvider;

    @Inject
    public JWTBuilder(final TimeProvider timeProvider) {
        Preconditions.checkArgument(timeProvider != null, "timeProvider is null.");
        mTimeProvider = timeProvider;
    }

    public String build(BrokerKeyPair keyPair, final Map<String, String> claims, final Duration tokenDuration) {
        Preconditions.checkArgument(keyPair != null, "keyPair is null.");
        Preconditions.checkArgument(claims != null, "claims is null.");
        Preconditions.checkArgument(tokenDuration != null, "tokenDuration is null.");

        // Reading the clock once keeps issue and expiry consistent: with now at 1000 ms and a
        // five-minute duration, the expiry is 301000 ms.
        long now = mTimeProvider.currentTimeMillis();
        long expire = now + tokenDuration.toMillis();
        // Chosen before the builder is made, so an unknown algorithm fails before any token fields
        // are set.
        Algorithm algorithm = getAlgorithm(keyPair);

        JWTCreator.Builder builder = jwtCreatorBuilder()
                .withKeyId(keyPair.getKid())
                .withExpiresAt(new Date(expire))
                .withIssuedAt(new Date(now))
                .withJWTId(UUID.randomUUID().toString());
        for (final Map.Entry<String, String> claim : claims.entrySet()) {
            builder.withClaim(claim.getKey(), claim.getValue());
        }
        return builder.sign(algorithm);
    }

    @VisibleForTesting
    JWTCreator.Builder jwtCreatorBuilder() {
        return JWT.create();
    }

    /**
     * Only the private key is passed, since signing needs nothing else. A key whose type does not
     * fit the chosen algorithm, such as an EC key with RS256, fails with ClassCastException.
     */
    private Algorithm getAlgorithm(BrokerKeyPair brokerKeyPair) {
        if (brokerKeyPair.getJwtAlgorithm() == JWTAlgorithm.RS256) {
            return Algorithm.RSA256(null, (RSAPrivateKey) brokerKeyPair.getKeyPair().getPrivate());
        }
        if (brokerKeyPair.getJwtAlgorithm() == JWTAlgorithm.RS384) {
            return Algorithm.RSA384(null, (RSAPrivateKey) brokerKeyPair.getKeyPair().getPrivate());
        }
        if (brokerKeyPair.getJwtAlgorithm() == JWTAlgorithm.ES256) {
            return Algorithm.ECDSA256(null, (ECPrivateKey) brokerKeyPair.getKeyPair().getPrivate());
        }
        if (brokerKeyPair.getJwtAlgorithm() == JWTAlgorithm.ES384) {
            return Algorithm.ECDSA384(null, (ECPrivateKey) brokerKeyPair.getKeyPair().getPrivate());
        }

        throw new RuntimeException("jwt algorithm " + brokerKeyPair.getJwtAlgorithm() + " is unknown.");
    }
}
