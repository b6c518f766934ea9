/*
 * Returns what a client needs to connect to a DCV session: a description of the session and a
 * short-lived signed JWT. The request is validated first, then the stored session is loaded and
 * must be in state READY or UNKNOWN. Its linked server is loaded next, and both are turned into
 * the response's session model. The token is signed with the key pair the keys manager reports as
 * in use and names the session id and the requesting user. Bad input, a missing session or a wrong
 * state return 400, while a missing server link, a missing server or no signing key return 500.
 */
package dcv.sm.api;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.api.validators.SessionConnectionRequestDataValidator;
import dcv.sm.api.validators.ValidationResult;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;
import dcv.sm.model.BrokerKeyPair;
import dcv.sm.model.ConnectSessionApiMessage;
import dcv.sm.model.JWTAlgorithm;
import dcv.sm.model.builders.SessionBuilder;
import dcv.sm.oauth2.KeysManager;

import io.swagger.api.SessionConnectionDataApiService;
import io.swagger.model.GetSessionConnectionDataResponse;
import io.swagger.model.Session;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SessionConnectionDataApiServiceImpl implements SessionConnectionDataApiService {

    private final KeysManager mKeysManager;
    private final DcvSessionDao mDcvSessionDao;
    private final DcvServerDao mDcvServerDao;
    private final BrokerConfiguration mBrokerConfiguration;
    private final SessionBuilder mSessionBuilder;
    private final SessionConnectionRequestDataValidator mRequestDataValidator;

    @Inject
    public SessionConnectionDataApiServiceImpl(final KeysManager keysManager,
            final DcvSessionDao dcvSessionDao,
            final DcvServerDao dcvServerDao,
            final BrokerConfiguration brokerConfiguration,
            final SessionBuilder sessionBuilder,
            final SessionConnectionRequestDataValidator requestDataValidator) {
        // A null argument fails construction with IllegalArgumentException before any field is
        // set.
        Preconditions.checkArgument(keysManager != null, "keysManager is null.");
        Preconditions.checkArgument(dcvSessionDao != null, "dcvSessionDao is null.");
        Preconditions.checkArgument(dcvServerDao != null, "dcvServerDao is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(sessionBuilder != null, "sessionBuilder is null.");
        Preconditions.checkArgument(requestDataValidator != null, "requestDataValidator is null");

        mKeysManager = keysManager;
        mDcvSessionDao = dcvSessionDao;
        mDcvServerDao = dcvServerDao;
        mBrokerConfiguration = brokerConfiguration;
        mSessionBuilder = sessionBuilder;
        mRequestDataValidator = requestDataValidator;
    }

    /**
     * @see io.swagger.api.SessionConnectionDataApiService#getSessionConnectionData(java.lang.String, java.lang.String, javax.ws.rs.core.SecurityContext)
     */
    @Override
    public Response getSessionConnectionData(String sessionId, String user, SecurityContext securityContext) {
        /* Validate request data. */
        final ValidationResult validationResult = mRequestDataValidator.validate(sessionId, user);
        // The validator's message is both logged and returned as the 400 body, and nothing is read
        // from the DAOs.
        if (!validationResult.isValid()) {
            String errorMsg = validationResult.getErrorMessage();
            log.info(errorMsg);
            return Response.status(Response.Status.BAD_REQUEST).entity(errorMsg).build();
        }
        final Optional<DcvSession> dcvSessionOpt = mDcvSessionDao.get(sessionId);
        // An unknown session id is reported as 400 with a fixed description, not as 404.
        if (!dcvSessionOpt.isPresent()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ConnectSessionApiMessage.DCV_SESSION_DOES_NOT_EXISTS.getDescription()).build();
        }
        final DcvSession dcvSession = dcvSessionOpt.get();
        // A null state is rejected as well as any state other than READY or UNKNOWN, so only those
        // two states reach token creation.
        if (dcvSession.getState() == null
                || (dcvSession.getState() != DcvSession.State.READY && dcvSession.getState() != DcvSession.State.UNKNOWN)) {
            log.debug("The dcv session {} has the state {} not in ({}, {}).",
                      dcvSession.getId(),
                      dcvSession.getState(),
                      DcvSession.State.READY,
                      DcvSession.State.UNKNOWN);
            return Response.status(Response.Status.BAD_REQUEST).entity(ConnectSessionApiMessage.DCV_SESSION_WRONG_STATE.getDescription()).build();
        }
        // A session with no reserved properties or no server id cannot be located on a server;
        // this is answered with 500 because the client's input was already valid.
        if (dcvSession.getBrokerReservedProperties() == null
                || dcvSession.getBrokerReservedProperties().getDcvServerId() == null) {
            log.error("dcvSession {} has no dcv server associated.", dcvSession);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        final Optional<DcvServer> dcvServerOpt = mDcvServerDao.get(dcvSession.getBrokerReservedProperties()
                                                                             .getDcvServerId());
        // The session names a server id that the server DAO cannot find, which is also answered
        // with 500 and logged as an error.
        if (!dcvServerOpt.isPresent()) {
            log.error("dcvServer {} not found.", dcvSession.getBrokerReservedProperties().getDcvServerId());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        // The server Optional is passed through as is; at this point it is known to be present.
        final Session session = mSessionBuilder.build(dcvSession, dcvServerOpt);
        // Build JWT signed token
        final Optional<BrokerKeyPair> keyPair = mKeysManager.getConnectSessionKeyPairInUse();
        // Without an active key pair no token can be signed, so the request fails with 500 and the
        // session model built above is dropped.
        if (!keyPair.isPresent()) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        // The session id claim comes from the stored session, while the user claim is the user
        // string from the request.
        final String token = buildToken(keyPair.get(), dcvSessionOpt.get(), user);
        final GetSessionConnectionDataResponse response = new GetSessionConnectionDataResponse();
        response.setConnectionToken(token);
        response.setSession(session);
        return Response.ok(response).build();
    }

    /**
     * Expiry is now plus the configured connect-session token duration. For example, with a
     * 5-minute duration and now = 1,000,000 ms, the token expires at 1,300,000 ms. A random UUID
     * gives each token a unique JWT id, and the key id lets a verifier pick the matching public
     * key.
     */
    private String buildToken(final BrokerKeyPair keyPair,
                              final DcvSession dcvSession,
                              final String dcvSessionUser) {
        final long now = System.currentTimeMillis();
        final long expire = now + mBrokerConfiguration.getConnectSessionTokenDuration().toMillis();
        final Algorithm algorithm = getAlgorithm(keyPair);
        return JWT.create()
                  .withKeyId(keyPair.getKid())
                  .withExpiresAt(new Date(expire))
                  .withIssuedAt(new Date(now))
                  .withJWTId(UUID.randomUUID().toString())
                  .withClaim("dcvSessionId", dcvSession.getId())
                  .withClaim("dcvSessionUser", dcvSessionUser)
                  .sign(algorithm);
    }

    /**
     * Maps the key pair's algorithm to a signing Algorithm that is given only the private key,
     * because here it is used just to sign. The private key must be an RSA key for RS256 and RS384
     * and an EC key for ES256 and ES384; otherwise the cast throws ClassCastException.
     */
    private Algorithm getAlgorithm(final BrokerKeyPair brokerKeyPair) {
        if (brokerKeyPair.getJwtAlgorithm() == JWTAlgorithm.RS256) {
            return Algorithm.RSA256(null, (RSAPrivateKey) brokerKeyPair.getKeyPair().getPrivate());
        } else if (brokerKeyPair.getJwtAlgorithm() == JWTAlgorithm.RS384) {
            return Algorithm.RSA384(null, (RSAPrivateKey) brokerKeyPair.getKeyPair().getPrivate());
        } else if (brokerKeyPair.getJwtAlgorithm() == JWTAlgorithm.ES256) {
            return Algorithm.ECDSA256(null, (ECPrivateKey) brokerKeyPair.getKeyPair().getPrivate());
        } else if (brokerKeyPair.getJwtAlgorithm() == JWTAlgorithm.ES384) {
            return Algorithm.ECDSA384(null, (ECPrivateKey) brokerKeyPair.getKeyPair().getPrivate());
        } else {
            // This RuntimeException is not caught by getSessionConnectionData, so an unsupported
            // algorithm escapes the request handler instead of producing a built response.
            throw new RuntimeException("jwt algorithm " + brokerKeyPair.getJwtAlgorithm() + " is unknown.");
        }
    }
}
