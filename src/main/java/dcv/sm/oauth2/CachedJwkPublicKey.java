/*
 * Resolves JWT signing public keys by key id and algorithm from a JWKS endpoint and keeps them in
 * a Guava cache whose entries expire one hour after being written. The constructor splits the
 * configured server url into a JWKS url and an optional default algorithm, which is used for keys
 * that declare no alg. get loads the whole key set on a cache miss and stores the result, while
 * refresh loads it eagerly and overwrites entries. Both use the same key format from buildKey, so
 * keys put by refresh are found by get.
 */
package dcv.sm.oauth2;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableSet;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;

import dcv.sm.model.JWTAlgorithm;

import java.security.PublicKey;
import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Caches public keys loaded from a {@link JWKSet}.
 */
@Slf4j
public class CachedJwkPublicKey {
    /**
     * get accepts only these four RSA and EC algorithm names; the names are upper-cased, so the
     * check ignores case.
     */
    private static final Set<String> ASYMMETRIC_ALGORITHMS = ImmutableSet.of(JWTAlgorithm.RS256.name()
                                                                                              .toUpperCase(),
                                                                             JWTAlgorithm.RS384.name()
                                                                                              .toUpperCase(),
                                                                             JWTAlgorithm.ES256.name()
                                                                                              .toUpperCase(),
                                                                             JWTAlgorithm.ES384.name()
                                                                                              .toUpperCase());

    private static final Duration EXPIRE_AFTER = Duration.ofHours(1);
    /**
     * Values are Optional so that a miss is cached too: a kid that is not found is stored as empty
     * and is not fetched again until the entry expires or refresh overwrites it.
     */
    private final Cache<String, Optional<PublicKey>> cache;
    private final JWKSetFactory mJwkSetFactory;
    private final String mAuthServerUrl;
    private final JWTAlgorithm mDefaultAlg;
    /**
     * Keeps the url exactly as configured, before the default algorithm is separated out.
     */
    private final String mAlgAuthServerUrl;

    public CachedJwkPublicKey(final JWKSetFactory jwkSetFactory,
                              final String authServerUrl) {
        checkArgument(jwkSetFactory != null,
                      "jwkSetFactory is null.");
        checkArgument(StringUtils.isNotBlank(authServerUrl),
                      "authServerUrl is blank.");

        mJwkSetFactory = jwkSetFactory;

        // The parsed object yields the JWKS url to fetch and, when present, a default algorithm;
        // without one, mDefaultAlg stays null.
        final JWKSAlgUrl algUrl = JWKSUtils.toAlgUrlObj(authServerUrl);
        mAlgAuthServerUrl = authServerUrl;
        mDefaultAlg = algUrl.getAlg()
                            .orElse(null);
        mAuthServerUrl = algUrl.getJwksUrl();

        cache = CacheBuilder.newBuilder()
                            .expireAfterWrite(EXPIRE_AFTER.getSeconds(),
                                              TimeUnit.SECONDS)
                            .build();
    }

    public Optional<PublicKey> get(final String kid,
                                   final JWTAlgorithm jwtAlgorithm) {
        checkArgument(StringUtils.isNotBlank(kid),
                      "kid is blank.");
        checkArgument(jwtAlgorithm != null,
                      "jwtAlgorithm is null.");
        checkArgument(ASYMMETRIC_ALGORITHMS.contains(jwtAlgorithm.name()
                                                                 .toUpperCase()),
                      "jwtAlgorithm is not an asymmetric algorithm.");

        // For example, kid k1 with RS256 gives the key kid:k1 alg:RS256.
        final String key = buildKey(kid,
                                    jwtAlgorithm.name());

        try {
            // The loader runs only when the key is absent, and it fetches the full JWKSet from
            // mAuthServerUrl each time; whatever it returns, empty or not, is stored under the
            // key.
            return cache.get(key,
                             () -> {
                                 final JWKSet jwks = mJwkSetFactory.load(mAuthServerUrl);
                                 final JWK jwk = jwks.getKeyByKeyId(kid);

                                 if (!isJwkValidWithValidAlgorithm(jwk,
                                                                   jwtAlgorithm)) {
                                     log.info("No key {} at {} for alg {}.",
                                              key,
                                              mAuthServerUrl,
                                              jwtAlgorithm);
                                     return Optional.empty();
                                 }

                                 log.info("Caching key {} for alg {}.",
                                          jwk.getKeyID(),
                                          jwtAlgorithm);
                                 return Optional.ofNullable(((AsymmetricJWK) jwk).toPublicKey());
                             });
        } catch (final Exception e) {
            log.error("An error occurred while getting jwk from " + mAuthServerUrl,
                      e);
        }

        return Optional.empty();
    }

    /**
     * A JWK that declares an alg matches only when that name equals the requested algorithm,
     * ignoring case. A JWK with no alg matches only when the requested algorithm equals the
     * default from the url, so with no default it never matches.
     */
    private boolean isJwkValidWithValidAlgorithm(final JWK jwk,
                                                 final JWTAlgorithm requestedAlgorithm) {
        if (jwk == null)
            return false;

        String jwkAlgorithmName = null;
        if (jwk.getAlgorithm() != null && StringUtils.isNotBlank(jwk.getAlgorithm()
                                                                    .getName())) {
            jwkAlgorithmName = jwk.getAlgorithm()
                                  .getName();
        }

        if (jwkAlgorithmName != null)
            return requestedAlgorithm.name()
                                     .equalsIgnoreCase(jwkAlgorithmName);

        return requestedAlgorithm == mDefaultAlg;
    }

    private String buildKey(final String kid,
                            final String jwtAlgorithm) {
        return String.format("kid:%s alg:%s",
                             kid,
                             jwtAlgorithm.toUpperCase());
    }

    /**
     * Fetches the key set once and writes an entry for each key that has a kid, using the JWK's
     * own alg or else the default. Each put resets that entry's one-hour expiry and replaces any
     * cached empty result.
     */
    public void refresh() {
        final JWKSet jwkSet = mJwkSetFactory.load(mAuthServerUrl);

        for (final JWK jwk : jwkSet.getKeys()) {
            if (jwk == null || jwk.getKeyID() == null) {
                log.info("Skipping jwk null or null kid.");
                continue;
            }

            // Falls back to the default alg configured in the auth server url
            final String algorithmName = algorithmNameForJwk(jwk);
            if (algorithmName == null) {
                log.info("Skipping key {}. Neither default alg nor jwks alg defined.",
                         jwk.getKeyID());
                continue;
            }

            final String key = buildKey(jwk.getKeyID(),
                                        algorithmName);

            try {
                cache.put(key,
                          Optional.ofNullable(((AsymmetricJWK) jwk).toPublicKey()));
                log.info("Found {} at {}.", key,
                         mAuthServerUrl);
            } catch (final JOSEException e) {
                log.error("An error occurred while fetch jwks from " + mAuthServerUrl,
                          e);
            }
        }
    }

    /**
     * Returns the JWK's alg name as declared, or else the default upper-cased, or else null;
     * buildKey upper-cases either form, so es256 and ES256 map to the same entry.
     */
    private String algorithmNameForJwk(final JWK jwk) {
        String algorithmName = null;
        if (jwk.getAlgorithm() != null && jwk.getAlgorithm()
                                             .getName() != null) {
            algorithmName = jwk.getAlgorithm()
                               .getName();
        }

        if (algorithmName == null && mDefaultAlg != null) {
            algorithmName = mDefaultAlg.name()
                                       .toUpperCase();
        }

        return algorithmName;
    }

    /**
     * Counts the entries Guava currently holds, cached empty results included; the count is
     * approximate and may include expired entries that have not yet been evicted.
     */
    public long size() {
        return cache.size();
    }

    /**
     * Return the authorization server url.
     *
     * @return authorization server url
     */
    public String getAlgAuthServerUrl() {
        return mAlgAuthServerUrl;
    }
}
