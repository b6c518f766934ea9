/*
 * Builds a CachedJwkPublicKey for each authorization server url, giving each the same injected
 * JWKSetFactory; every call creates a new instance with its own empty cache.
 */
package dcv.sm.oauth2;

import static com.google.common.base.Preconditions.checkArgument;

import javax.inject.Inject;

public class CachedJwkPublicKeyFactory {
    private final JWKSetFactory mJwkSetFactory;

    @Inject
    public CachedJwkPublicKeyFactory(final JWKSetFactory jwkSetFactory) {
        checkArgument(jwkSetFactory != null);

        mJwkSetFactory = jwkSetFactory;
    }

    public CachedJwkPublicKey newCacheFor(final String authServerUrl) {
        return new CachedJwkPublicKey(mJwkSetFactory,
                                      authServerUrl);
    }
}
