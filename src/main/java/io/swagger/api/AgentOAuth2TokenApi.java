/*
 * Issues signed JWT access tokens to agents through the client_credentials grant. It checks the
 * grant type, reads a client id that must already be stored as a request attribute, fetches the
 * agent key pair in use and signs a token carrying that id. The issue time is recorded on the
 * stored client only after the token exists. A missing client only logs a warning, and the token
 * is still returned. One configured validity drives both the exp claim and expires_in.
 */
package io.swagger.api;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import dcv.sm.BrokerConfiguration;
import dcv.sm.filters.LogRequest;
import dcv.sm.model.BrokerKeyPair;
import dcv.sm.model.OAuth2Client;
import dcv.sm.oauth2.BasicAgentOAuth2ClientHttpAuthentication;
import dcv.sm.oauth2.KeysManager;
import dcv.sm.oauth2.OAuth2ClientManager;
import dcv.sm.utils.TimeProvider;

import io.swagger.application.AllowPostBaseApi;

import java.security.interfaces.ECPrivateKey;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jboss.resteasy.spi.HttpRequest;

/**
 * Token endpoint of the agents: signed with the agent key pair in use, which the agent websocket accepts.
 */
@Path("/oauth2/token")
@Slf4j
public class AgentOAuth2TokenApi extends AllowPostBaseApi {

    /**
     * This is the only grant accepted. The comparison is exact and case-sensitive, and a missing
     * query parameter (null) also fails it.
     */
    private static final String CLIENT_CREDENTIALS_GRANT = "client_credentials";
    private static final Response.ResponseBuilder BAD_REQUEST = Response.status(Response.Status.BAD_REQUEST);
    private static final Response.ResponseBuilder INTERNAL_ERROR = Response.status(Response.Status.INTERNAL_SERVER_ERROR);

    private final BrokerConfiguration mBrokerConfiguration;
    private final KeysManager mKeysManager;
    private final OAuth2ClientManager mOAuth2ClientManager;
    private final TimeProvider mTimeProvider;

    /**
     * All four checks fail fast with IllegalArgumentException at construction, so token can use
     * the fields without null checks.
     */
    @Inject
    public AgentOAuth2TokenApi(final BrokerConfiguration brokerConfiguration,
                               final KeysManager authServerKeysManager,
                               @Named("AgentOAuth2ClientManager") final OAuth2ClientManager oAuth2ClientManager,
                               final TimeProvider timeProvider) {
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(authServerKeysManager != null, "authServerKeysManager is null.");
        Preconditions.checkArgument(oAuth2ClientManager != null, "oAuth2ClientManager is null.");
        Preconditions.checkArgument(timeProvider != null, "timeProvider is null.");
        mBrokerConfiguration = brokerConfiguration;
        mKeysManager = authServerKeysManager;
        mOAuth2ClientManager = oAuth2ClientManager;
        mTimeProvider = timeProvider;
    }

    /**
     * Token endpoint
     *
     * This endpoint is used to request a token using client_credentials grant.
     *
     * @return A JWT token including client name in claim clientId, on success; 400 Bad request with an error JSON in the body if grant
     * is not supported.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @LogRequest
    @BasicAgentOAuth2ClientHttpAuthentication
    public Response token(@QueryParam(value = "grant_type") String grantType, @Context HttpRequest httpRequest) {
        Preconditions.checkArgument(httpRequest != null, "httpRequest is null.");
        if (!CLIENT_CREDENTIALS_GRANT.equals(grantType)) {
            log.debug("Grant type is {}, expected {}.", grantType, CLIENT_CREDENTIALS_GRANT);
            return BAD_REQUEST
                    .entity(ImmutableMap.of("error", "unsupported_grant_type"))
                    .build();
        }

        // Get clientId attribute
        Object clientId = httpRequest.getAttribute("clientId");
        // The attribute is typed Object, so anything but a non-blank String, null included, is
        // treated as a server-side fault and answered 500 with an empty body rather than a client
        // error.
        if (!(clientId instanceof String) || StringUtils.isBlank((String) clientId)) {
            log.error("{} is not set.", "clientId");
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // Get the key
        Optional<BrokerKeyPair> keyPair = mKeysManager.getAgentKeyPairInUse();
        // Without a key in use no token can be signed, so the caller gets 500 with a generic error
        // message.
        if (!keyPair.isPresent()) {
            log.error("No agent key pair in use found.");
            return INTERNAL_ERROR.entity(ImmutableMap.of("error", "An internal error occurred")).build();
        }
        // Generate the token with the clientId claim and private key
        String token = buildToken(keyPair.get(), (String) clientId);
        Map<String, Object> response = buildResponse(token);

        // Update the timestamp of the last token request based on the provided clientId
        Optional<OAuth2Client> client = mOAuth2ClientManager.getClientById((String) clientId);
        // The recorded timestamp comes from the injected TimeProvider, not from the clock
        // buildToken reads for iat and exp.
        if (client.isPresent()) {
            mOAuth2ClientManager.updateClientLastTokenTimestamp(client.get(), mTimeProvider.currentTimeMillis());
        } else {
            log.warn("Cannot set last token timestamp: client with id {} not found", clientId);
        }

        log.info("A new agent token generated for clientId {}.", clientId);
        return Response.ok(response).build();
    }

    /**
     * Signs ES256 with only the private key, since signing needs no public key. The kid header
     * lets a verifier pick the matching public key, and jti is a fresh random UUID for each token.
     */
    private String buildToken(final BrokerKeyPair keyPair, final String clientId) {
        final long now = System.currentTimeMillis();
        // Example: with a configured validity of one hour, a token issued at t ms expires at t +
        // 3,600,000 ms.
        final long expire = now + mBrokerConfiguration.getOAuth2ApiTokenValidity().toMillis();
        // The cast requires the stored pair to be elliptic-curve; any other key type throws
        // ClassCastException here.
        final Algorithm algorithm = Algorithm.ECDSA256(null, (ECPrivateKey) keyPair.getKeyPair().getPrivate());
        return JWT.create()
                .withKeyId(keyPair.getKid())
                .withExpiresAt(new Date(expire))
                .withIssuedAt(new Date(now))
                .withJWTId(UUID.randomUUID().toString())
                .withClaim("clientId", clientId)
                .sign(algorithm);
    }

    /**
     * Duration.getSeconds truncates, so a validity of 90.5 seconds is reported as 90 while exp is
     * set 90,500 ms ahead.
     */
    private Map<String, Object> buildResponse(final String token) {
        return ImmutableMap.of("access_token", token,
                               "token_type", "bearer",
                               "expires_in", mBrokerConfiguration.getOAuth2ApiTokenValidity().getSeconds());
    }
}
