/*
 * Checks a session authentication token posted as form fields and answers with a small XML
 * verdict. The handler rejects blank fields and passes the token to the injected JWT validator,
 * together with a lookup that resolves a key id and algorithm to a public key. It then reads the
 * user and session id claims and compares the session id with the one in the request. Public keys
 * come from the key pair DAO through a bounded, time-limited cache, so repeated tokens signed with
 * the same key avoid rescanning every stored pair.
 */
package io.swagger.api;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import dcv.sm.dao.BrokerKeyPairDao;
import dcv.sm.filters.LogRequest;
import dcv.sm.filters.Throttling;
import dcv.sm.model.BrokerKeyPair;
import dcv.sm.model.JWTAlgorithm;
import dcv.sm.oauth2.JWTValidator;

import io.swagger.application.AllowPostBaseApi;

import java.security.PublicKey;
import java.time.Duration;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

@Slf4j
@Path("/agent/validate-authentication-token")
public class DcvSessionTokenValidator extends AllowPostBaseApi {
    /**
     * Cache bounds: at most 100 key entries, each dropped 30 minutes after it was loaded, so a key
     * removed from the DAO can still verify tokens until its entry expires.
     */
    private static final int CACHE_MAX_SIZE = 100;
    private static final Duration CACHE_EXPIRE_AFTER = Duration.ofMinutes(30);
    private static final String DCV_SESSION_ID = "dcvSessionId";
    private static final String DCV_SESSION_USER = "dcvSessionUser";
    /**
     * Body sent with every rejection after the token itself has been checked; blank form fields
     * get a bare 400 with no body instead.
     */
    private static final String AUTH_RESULT_NO = "<auth result=\"no\"/>";

    private final BrokerKeyPairDao mConnectSessionKeyPairDao;
    private final JWTValidator mJwtValidator;

    /**
     * Keyed by the (kid, algorithm) pair, so the same kid under a different algorithm is looked up
     * and cached as a separate entry.
     */
    private final LoadingCache<Pair<String, JWTAlgorithm>, PublicKey> mPublicKeyCache;

    @Inject
    public DcvSessionTokenValidator(@Named("ConnectSessionKeyPairDao") final BrokerKeyPairDao connectSessionKeyPairDao,
                                    final JWTValidator jwtValidator) {
        Preconditions.checkArgument(connectSessionKeyPairDao != null, "connectSessionKeyPairDao is null.");
        Preconditions.checkArgument(jwtValidator != null, "jwtValidator is null.");

        mConnectSessionKeyPairDao = connectSessionKeyPairDao;
        mJwtValidator = jwtValidator;
        mPublicKeyCache = CacheBuilder.newBuilder()
                .maximumSize(CACHE_MAX_SIZE)
                .expireAfterWrite(CACHE_EXPIRE_AFTER)
                .build(new CacheLoader<Pair<String, JWTAlgorithm>, PublicKey>() {
                    @Override
                    public PublicKey load(@NotNull Pair<String, JWTAlgorithm> kidJWTAlgorithmPair) {
                        return loadPublicKey(kidJWTAlgorithmPair.getKey(), kidJWTAlgorithmPair.getValue());
                    }
                });
    }

    /**
     * Linear scan of all stored key pairs that returns null when none matches; the cache turns
     * that null into an exception, which getPublicKeyFromCache handles.
     */
    private PublicKey loadPublicKey(final String kid, final JWTAlgorithm jwtAlgorithm) {
        // Both the kid and the jwt algorithm stored with the key pair must match.
        for (BrokerKeyPair keyPair : mConnectSessionKeyPairDao.getAll()) {
            if (keyPair.getKid().equals(kid) && keyPair.getJwtAlgorithm().equals(jwtAlgorithm)) {
                return keyPair.getKeyPair().getPublic();
            }
        }

        return null;
    }

    @VisibleForTesting
    PublicKey getPublicKeyFromCache(final String kid, final JWTAlgorithm jwtAlgorithm) {
        try {
            // Guava does not store a null load, so a miss throws here, is logged below and yields
            // null, and the next request for the same pair scans the DAO again.
            return mPublicKeyCache.getUnchecked(Pair.of(kid, jwtAlgorithm));
        } catch (Exception e) {
            log.warn("An error occurred while getting public key for {},{}.", kid, jwtAlgorithm);
            return null;
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @LogRequest
    @Throttling
    @SuppressWarnings("checkstyle:magicnumber")
    public Response validateToken(final MultivaluedMap<String, String> params) {
        Preconditions.checkArgument(params != null, "params is null.");

        final String sessionId = params.getFirst("sessionId");
        final String authenticationToken = params.getFirst("authenticationToken");

        if (StringUtils.isBlank(sessionId)) {
            log.info("sessionId not present, aborting request.");
            return Response.status(Status.BAD_REQUEST).build();
        }

        if (StringUtils.isBlank(authenticationToken)) {
            log.info("authenticationToken not present, aborting request.");
            return Response.status(Status.BAD_REQUEST).build();
        }

        // The lookup wraps a missing key as an empty Optional; any present error string means the
        // token is refused with the "no" result.
        final Optional<String> error = mJwtValidator.validate(authenticationToken, (kid, jwtAlgorithm) ->
                Optional.ofNullable(getPublicKeyFromCache(kid, jwtAlgorithm)));

        if (error.isPresent()) {
            log.info("The provided authenticationToken is invalid: {}.", error.get());
            return Response.status(Status.BAD_REQUEST).entity(AUTH_RESULT_NO).build();
        }

        // Decoded again only to read claims, and only after validate has accepted the token.
        final DecodedJWT decodedJWT = JWT.decode(authenticationToken);
        final Claim userClaim = decodedJWT.getClaim(DCV_SESSION_USER);
        if (userClaim.isNull() || StringUtils.isBlank(userClaim.asString())) {
            log.info("The provided authenticationToken does not have the {} claim.", DCV_SESSION_USER);
            return Response.status(Status.BAD_REQUEST).entity(AUTH_RESULT_NO).build();
        }

        final Claim sessionIdClaim = decodedJWT.getClaim(DCV_SESSION_ID);
        if (sessionIdClaim.isNull() || StringUtils.isBlank(sessionIdClaim.asString())) {
            log.info("The provided authenticationToken does not have the {} claim.", DCV_SESSION_ID);
            return Response.status(Status.BAD_REQUEST).entity(AUTH_RESULT_NO).build();
        }

        // Binds the token to one session: a token whose claim is "s-2" is refused for a request
        // whose sessionId is "s-1".
        if (!sessionId.equals(sessionIdClaim.asString())) {
            log.info("SessionId in request {} is not equals to session id in token {}.", sessionId, sessionIdClaim.asString());
            return Response.status(Status.BAD_REQUEST).entity(AUTH_RESULT_NO).build();
        }

        log.info("DCV authenticationToken is valid for session {}.", sessionId);

        return Response.ok(buildAuthSuccessResponse(userClaim.asString())).build();
    }

    private String buildAuthSuccessResponse(final String username) {
        // The username is XML-escaped, so a claim such as a&b becomes a&amp;b and cannot break the
        // surrounding elements.
        return "<auth result=\"yes\"><username>" + StringEscapeUtils.escapeXml10(username) + "</username></auth>";
    }
}
