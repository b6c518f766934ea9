/*
 * Adapts a Jetty WebSocket session to the AgentSession interface used for talking to an agent. The
 * constructor checks the remote socket address and caches it as "address:port". That string then
 * serves as both the remote address and the agent id. sendMessage logs the message type and
 * request id, found by reflection, then writes the message as JSON text to the remote endpoint.
 * The bearer token is read from the Authorization header of the original upgrade request.
 */
package dcv.sm.agent.ws;

import com.google.common.base.Preconditions;

import dcv.sm.agent.AgentSession;
import dcv.sm.js2p.BrokerMessage;
import dcv.sm.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketException;

@Slf4j
public class WebSocketAgentSession implements AgentSession {

    private static final String AUTHORIZATION_PROPERTY = "Authorization";
    private static final String AUTHENTICATION_SCHEME = "Bearer ";

    private final Session mSession;
    /**
     * Built once in the constructor, so it keeps returning the same value after the connection
     * closes.
     */
    private final String mRemoteAddress;

    private static class BrokerMessageInfo {
        /**
         * Fallback whose two fields are both "n/a", returned when no request or response object
         * can be found in a message.
         */
        private static final BrokerMessageInfo NA = new BrokerMessageInfo("n/a", "n/a");

        private final String agentRequestId;
        private final String messageType;

        BrokerMessageInfo(String theAgentRequestId, String theMessageType) {
            agentRequestId = theAgentRequestId;
            messageType = theMessageType;
        }
    }

    public WebSocketAgentSession(Session wsSession) {
        // These checks fail fast with IllegalArgumentException, so the address computation below
        // can never hit a null.
        Preconditions.checkArgument(null != wsSession, "wsSession is null.");
        Preconditions.checkArgument(null != wsSession.getRemoteAddress(), "wsSession.getRemoteAddress() is null.");
        Preconditions.checkArgument(null != wsSession.getRemoteAddress().getAddress(), "wsSession.getRemoteAddress().getAddress() is null.");

        mSession = wsSession;
        mRemoteAddress = wsSession.getRemoteAddress().getAddress() + ":" + wsSession.getRemoteAddress().getPort();
    }

    private RemoteEndpoint getRemote() {
        return mSession.getRemote();
    }

    @Override
    public boolean isOpen() {
        return mSession.isOpen();
    }

    @Override
    public void sendMessage(BrokerMessage message) {
        // The open check runs before the null check, so a closed session reports
        // IllegalStateException even when the message is also null.
        Preconditions.checkState(isOpen(), "session is not open.");
        Preconditions.checkArgument(message != null, "message is null.");

        try {
            BrokerMessageInfo info = getAgentRequestIdAndMessageType(message);
            log.info("Sending message {} requestId {} to agent {}.", info.messageType, info.agentRequestId, getRemoteAddress());
            // serialize writes to the remote endpoint
            synchronized (this) {
                getRemote().sendString(JsonUtils.toJsonString(message));
            }
            log.debug("Sent {} to agent {}.", message, getRemoteAddress());
        } catch (IOException e) {
            // The IOException is wrapped in Jetty's unchecked WebSocketException, so callers of
            // sendMessage do not have to declare it.
            throw new WebSocketException(e);
        }
    }

    @SuppressFBWarnings
    private BrokerMessageInfo getAgentRequestIdAndMessageType(BrokerMessage brokerMessage) {
        try {
            // we use reflections here to get message type and associated agent request ID
            for (Method method : brokerMessage.getClass().getMethods()) {
                if (method.getName().startsWith("get") && method.getParameterCount() == 0) {
                    Object requestResponse = method.invoke(brokerMessage);
                    if ((requestResponse != null) &&
                            (requestResponse.getClass().getSimpleName().endsWith("Request") ||
                            requestResponse.getClass().getSimpleName().endsWith("Response"))) {
                        // getMethod throws NoSuchMethodException instead of returning null, so a
                        // match without getRequestId ends in the catch below.
                        Method getRequestId = requestResponse.getClass().getMethod("getRequestId");
                        if (getRequestId != null) {
                            return new BrokerMessageInfo((String)getRequestId.invoke(requestResponse),
                                    requestResponse.getClass().getSimpleName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a getter that throws or a request id that is not a String, is
            // caught and the info falls back to NA, so logging never stops the send.
            log.error("An error occurred while trying to get agent request id.");
        }
        return BrokerMessageInfo.NA;
    }

    @Override
    public void close() {
        mSession.close();
    }

    @Override
    public String getRemoteAddress() {
        return mRemoteAddress;
    }

    @Override
    public String getAgentId() {
        return getRemoteAddress();
    }

    @Override
    public Optional<String> getAuthorizationToken() {
        String header = mSession.getUpgradeRequest().getHeader(AUTHORIZATION_PROPERTY);
        // The prefix match is case-sensitive, so "bearer abc" gives an empty result.
        if (header == null || !header.startsWith(AUTHENTICATION_SCHEME)) {
            return Optional.empty();
        }
        // "Bearer  abc " becomes "abc". A bare "Bearer " leaves a blank string, which the check
        // below turns into an empty result.
        String jwt = header.replaceFirst(AUTHENTICATION_SCHEME,"").trim();
        if (StringUtils.isBlank(jwt)) {
            return Optional.empty();
        }
        return Optional.of(jwt);
    }
}
