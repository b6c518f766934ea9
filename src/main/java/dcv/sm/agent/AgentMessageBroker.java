/*
 * Receives agent WebSocket events and routes each one. Text frames are parsed as JSON into an
 * AgentMessage and passed to one of six handlers taken from Handlers. Connect events run JWT
 * authorization when the configuration enables it. Error and close events deregister the agent
 * from AgentManager, and binary frames are rejected. The constructor checks every dependency and
 * every handler getter for null, so onText can call the handler it picks without checking again;
 * the handler is fetched from the Handlers object on each message.
 */
package dcv.sm.agent;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.agent.handlers.Handlers;
import dcv.sm.js2p.AgentMessage;
import dcv.sm.js2p.ConnectionRequest;
import dcv.sm.js2p.CreateSessionResponse;
import dcv.sm.js2p.DeleteSessionResponse;
import dcv.sm.js2p.GetScreenshotResponse;
import dcv.sm.js2p.SessionsUpdateRequest;
import dcv.sm.js2p.UpdateSessionPermissionsResponse;
import dcv.sm.model.BrokerKeyPair;
import dcv.sm.oauth2.JWTValidator;
import dcv.sm.oauth2.KeysManager;
import dcv.sm.utils.JsonUtils;
import dcv.sm.ws.WebSocketObserver;

import java.nio.ByteBuffer;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Hex;

/**
 * This class is responsible for receiving the agent messages and dispatching to the appropriate handler class.
 */
@Slf4j
public class AgentMessageBroker implements WebSocketObserver {

    private final AgentManager mAgentManager;
    private final Handlers mHandlers;
    private final BrokerConfiguration mBrokerConfiguration;
    private final KeysManager mKeysManager;
    private final JWTValidator mJwtValidator;

    @Inject
    public AgentMessageBroker(BrokerConfiguration brokerConfiguration,
            KeysManager keysManager,
            JWTValidator jwtValidator,
            AgentManager agentManager,
            Handlers handlers) {

        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(keysManager != null, "keysManager is null.");
        Preconditions.checkArgument(jwtValidator != null, "jwtValidator is null.");
        Preconditions.checkArgument(agentManager != null, "agentManager is null.");
        Preconditions.checkArgument(handlers != null, "handlers is null.");

        checkAllHandlers(handlers);

        mBrokerConfiguration = brokerConfiguration;
        mKeysManager = keysManager;
        mJwtValidator = jwtValidator;
        mAgentManager = agentManager;
        mHandlers = handlers;
    }

    /**
     * Construction fails with IllegalArgumentException when any of the six handler getters returns
     * null. onText relies on this, because it calls the result of a getter without checking it.
     */
    private void checkAllHandlers(Handlers handlers) {
        Preconditions.checkArgument(handlers.getSessionsUpdateRequestHandler() != null,
                "handlers.getSessionsUpdateRequestHandler() is null.");
        Preconditions.checkArgument(handlers.getCreateSessionResponseHandler() != null,
                "handlers.getCreateSessionResponseHandler() is null.");
        Preconditions.checkArgument(handlers.getDeleteSessionResponseHandler() != null,
                "handlers.getDeleteSessionResponseHandler() is null.");
        Preconditions.checkArgument(handlers.getUpdateSessionPermissionsResponseHandler() != null,
                "handlers.getUpdateSessionPermissionsResponseHandler() is null.");
        Preconditions.checkArgument(handlers.getGetScreenshotResponseHandler() != null,
                "handlers.getGetScreenshotResponseHandler() is null.");
        Preconditions.checkArgument(handlers.getConnectionRequestHandler() != null,
                "handlers.getConnectionRequestHandler() is null.");
    }

    @Override
    public void onBytes(AgentSession agentSession, byte[] buf, int offset, int len) {
        // The hex dump covers only the len bytes that start at offset, not the whole buffer. It is
        // logged before the frame is rejected by throwing.
        log.error("A new bytes message arrived {}.", Hex.encodeHexString(ByteBuffer.wrap(buf, offset, len)));
        // Binary messages are not supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onText(AgentSession agentSession, String jsonMessage) {
        Preconditions.checkArgument(agentSession != null, "agentSession is null.");
        Preconditions.checkArgument(jsonMessage != null, "jsonMessage is null.");

        log.info("A new text message from agent {}.", agentSession.getRemoteAddress());
        // The whole frame is parsed into one AgentMessage. The kind of message it carries is known
        // only by which of its fields is non-null.
        AgentMessage agentMessage = JsonUtils.toObject(jsonMessage, AgentMessage.class);

        log.debug("Connection is open? {}.", agentSession.isOpen());
        log.trace("Received message {}.", agentMessage);

        // The branches are tested in a fixed order, and only the first non-null field is handled.
        // For example, a message carrying both a SessionsUpdateRequest and a CreateSessionResponse
        // reaches only the sessions update handler. Session updates and connection requests also
        // receive the agentSession, which the connection handler uses to send its reply. The four
        // response handlers get only the payload.
        if (agentMessage.getSessionsUpdateRequest() != null) {
            SessionsUpdateRequest sessionsUpdateRequest = agentMessage.getSessionsUpdateRequest();
            mHandlers.getSessionsUpdateRequestHandler().handle(sessionsUpdateRequest, agentSession);
        } else if (agentMessage.getCreateSessionResponse() != null) {
            CreateSessionResponse createSessionResponse = agentMessage.getCreateSessionResponse();
            mHandlers.getCreateSessionResponseHandler().handle(createSessionResponse);
        } else if (agentMessage.getDeleteSessionResponse() != null) {
            DeleteSessionResponse deleteSessionResponse = agentMessage.getDeleteSessionResponse();
            mHandlers.getDeleteSessionResponseHandler().handle(deleteSessionResponse);
        } else if (agentMessage.getUpdateSessionPermissionsResponse() != null) {
            UpdateSessionPermissionsResponse updateSessionPermissionsResponse = agentMessage.getUpdateSessionPermissionsResponse();
            mHandlers.getUpdateSessionPermissionsResponseHandler().handle(updateSessionPermissionsResponse);
        } else if (agentMessage.getConnectionRequest() != null) {
            ConnectionRequest connectionRequest = agentMessage.getConnectionRequest();
            mHandlers.getConnectionRequestHandler().handle(connectionRequest, agentSession);
        } else if (agentMessage.getGetScreenshotResponse() != null) {
            GetScreenshotResponse getScreenshotResponse = agentMessage.getGetScreenshotResponse();
            mHandlers.getGetScreenshotResponseHandler().handle(getScreenshotResponse);
        } else {
            // This is reached when none of the six known fields is set. The raw JSON is logged and
            // the message is dropped without any reply to the agent.
            log.error("Message unknown + " + jsonMessage);
        }
    }

    @Override
    public void onError(AgentSession agentSession, Throwable cause) {
        Preconditions.checkArgument(agentSession != null, "agentSession is null.");
        Preconditions.checkArgument(cause != null, "cause is null.");

        log.error("An error occurred on agent socket " + agentSession.getRemoteAddress(), cause);
        // A socket error is treated like a close: the agent is deregistered by its agent id, the
        // same step onClose takes.
        mAgentManager.deregisterAgent(agentSession.getAgentId());
    }

    @Override
    public void onClose(AgentSession agentSession) {
        Preconditions.checkArgument(agentSession != null, "agentSession is null.");

        log.info("Session closed from agent {}.", agentSession.getRemoteAddress());
        mAgentManager.deregisterAgent(agentSession.getAgentId());
    }

    @Override
    public void onConnect(AgentSession agentSession) {
        Preconditions.checkArgument(agentSession != null, "agentSession is null.");

        log.info("Session connect from agent {}.", agentSession.getRemoteAddress());

        // When agent authorization is turned off in the configuration, every connecting agent is
        // kept and no token is read.
        if (mBrokerConfiguration.isAgentAuthorizationEnabled()) {
            Optional<String> jwt= agentSession.getAuthorizationToken();
            authorize(jwt, agentSession);
        }
    }

    /**
     * The session is closed when the token is absent or when the validator returns an error. A
     * present token that validates leaves the connection open, and nothing more is done here.
     */
    private void authorize(Optional<String> jwt, AgentSession agentSession) {
        if (!jwt.isPresent()) {
            agentUnauthorized(agentSession, "jwt not present in request");
            return;
        }

        // The validator is given a key lookup that returns the public key of the agent key pair
        // currently in use. When KeysManager has no pair in use, the lookup returns an empty
        // Optional.
        Optional<String> error = mJwtValidator.validate(jwt.get(), (kid, jwtAlgorithm) -> {
            //Only the agent key pair currently in use is accepted, regardless of kid and algorithm.
            Optional<BrokerKeyPair> brokerKeyPair = mKeysManager.getAgentKeyPairInUse();

            return brokerKeyPair.map(keyPair -> keyPair.getKeyPair().getPublic());

        });

        //no error means the agent was authenticated and authorized.
        error.ifPresent(s -> agentUnauthorized(agentSession, s));
    }

    /**
     * Closing the session is the only rejection step. Nothing is sent to the agent before the
     * close, and the reason appears only in the log.
     */
    private void agentUnauthorized(AgentSession agentSession, String error) {
        log.info("agent {} unauthorized, closing connection: {}.", agentSession.getAgentId(), error);
        agentSession.close();
    }
}
