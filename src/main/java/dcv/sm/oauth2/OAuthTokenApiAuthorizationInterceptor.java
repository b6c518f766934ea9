/*
 * Guards endpoints with a Bearer JWT check, implemented as a JAX-RS ContainerRequestFilter
 * carrying the @OAuthTokenApiAuthorization annotation. filter reads the first Authorization header
 * and requires the "Bearer " prefix. It then hands the token to JWTValidator together with a
 * callback that fetches the auth server's public key from KeysManager. Any missing or invalid
 * header, or any error message returned by the validator, aborts the request with 401 and a
 * JSON-style "error" entry. Otherwise the request continues untouched.
 */
package dcv.sm.oauth2;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@OAuthTokenApiAuthorization
@Slf4j
public class OAuthTokenApiAuthorizationInterceptor implements ContainerRequestFilter {

    private static final String AUTHORIZATION_PROPERTY = "Authorization";
    private static final String AUTHENTICATION_SCHEME = "Bearer ";

    private final static Response.ResponseBuilder UNAUTHORIZED = Response.status(Response.Status.UNAUTHORIZED);

    private final KeysManager mKeysManager;
    private final JWTValidator mJwtValidator;

    /**
     * Both collaborators are injected and checked for null, so filter can use them directly.
     */
    @Inject
    public OAuthTokenApiAuthorizationInterceptor(KeysManager keysManager, JWTValidator jwtValidator) {

        Preconditions.checkArgument(keysManager != null, "authServerKeysManager is null.");
        Preconditions.checkArgument(jwtValidator != null, "jwtValidator is null.");

        mKeysManager = keysManager;
        mJwtValidator = jwtValidator;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {

        log.debug("Validating OAuth2 token.");

        List<String> authorizationList = requestContext.getHeaders()
                .get(AUTHORIZATION_PROPERTY);

        if (CollectionUtils.isEmpty(authorizationList)) {
            // A missing header and a blank header both produce the same "No authorization header"
            // message.
            requestContext.abortWith(UNAUTHORIZED.entity(ImmutableMap.of("error", "No authorization header")).build());
            return;
        }

        String authorizationHeader = authorizationList.get(0);

        if (StringUtils.isBlank(authorizationHeader)) {
            requestContext.abortWith(UNAUTHORIZED.entity(ImmutableMap.of("error", "No authorization header")).build());
            return;
        }

        if (!authorizationHeader.startsWith(AUTHENTICATION_SCHEME)) {
            requestContext.abortWith(UNAUTHORIZED.entity(ImmutableMap.of("error", "Authorization header is invalid")).build());
            return;
        }

        // replaceFirst takes a regex, but "Bearer " contains no special characters, and the
        // startsWith check guarantees the match is the leading prefix.
        String jwt = authorizationHeader.replaceFirst(AUTHENTICATION_SCHEME, "").trim();

        log.debug("Validating token.");

        // The validator supplies a key id and algorithm from the token, and the lambda resolves
        // the matching public key through KeysManager.
        Optional<String> error = mJwtValidator.validate(jwt, (kid, jwtAlgorithm) -> mKeysManager.getAuthServerPublicKey(kid, jwtAlgorithm));

        // An empty Optional means the token passed, so the method returns without aborting and the
        // request proceeds.
        if(error.isPresent()) {
            requestContext.abortWith(UNAUTHORIZED.entity(ImmutableMap.of("error", error.get())).build());
        }
    }
}
