package dcv.sm.ws;

import com.google.common.base.Preconditions;

import dcv.sm.agent.AgentSession;
import dcv.sm.agent.ws.WebSocketAgentSessionFactory;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * The web socket manager client endpoint.
 */
@Slf4j
@WebSocket(maxTextMessageSize = 4 * 1024 * 1024)
public final class SessionManagerEventSocket {

    /**
     * The web socket session.
     */
    private Session mWsSession;

    /**
     * The agent session.
     */
    private AgentSession mAgentSession;

    /**
     * The agent session observer.
     */
    private final WebSocketObserver mWsObserver;

    /**
     * A {@link WebSocketAgentSessionFactory} instance utilised by this socket to build {@link AgentSession} sessions.
     */
    private final WebSocketAgentSessionFactory mWebSocketAgentSessionFactory;

    /**
     * @param wsObserver                      a {@link WebSocketObserver} in charge of handling this web socket events.
     * @param webSocketAgentSessionFactory a {@link WebSocketAgentSessionFactory} used to build {@link AgentSession}
     *                                       sessions.
     */
    public SessionManagerEventSocket(
            final WebSocketObserver wsObserver
            , final WebSocketAgentSessionFactory webSocketAgentSessionFactory
    ) {
        // Both collaborators are required; a null argument fails here with
        // IllegalArgumentException instead of at the first websocket event.
        Preconditions.checkArgument(wsObserver != null, "wsObserver is null");
        Preconditions.checkArgument(webSocketAgentSessionFactory != null, "webSocketAgentSessionBuilder is null");

        mWsObserver = wsObserver;
        mWebSocketAgentSessionFactory = webSocketAgentSessionFactory;
    }

    /**
     * Creates the agent session and passes the connect event to the observer.
     *
     * @param wsSession the web socket session.
     */
    @OnWebSocketConnect
    public void onWebSocketConnect(final Session wsSession) {
        // mWsSession is assigned only in this callback, and checkSession compares every later
        // incoming session against it.
        Preconditions.checkArgument(wsSession != null, "wsSession is null.");

        log.info("A new ws connection from {}:{}.",
                wsSession.getRemoteAddress().getAddress(),
                wsSession.getRemoteAddress().getPort());

        mWsSession = wsSession;
        // One agent session is built per connection, and the same instance is passed to every
        // later observer call, so connect, messages, errors and close refer to one object.
        mAgentSession = mWebSocketAgentSessionFactory.newAgentSession(wsSession);

        mWsObserver.onConnect(mAgentSession);
    }

    /**
     * Pass the close event to the observer.
     *
     * @param statusCode the close code.
     * @param reason the close reason.
     */
    @OnWebSocketClose
    public void onWebSocketClose(final int statusCode, final String reason) {
        // The remote address is checked before use; when it is null, only the status code and
        // reason are logged.
        if (mWsSession.getRemoteAddress() != null) {
            log.debug("Ws connection close [statusCode:{}, reason:{}] from {}:{}.",
                    statusCode, reason, mWsSession.getRemoteAddress().getAddress(),
                    mWsSession.getRemoteAddress().getPort());
        } else {
            log.debug("Ws connection close [statusCode:{}, reason:{}].",
                    statusCode, reason);
        }

        mWsObserver.onClose(mAgentSession);
    }

    /**
     * Pass the error to the observer
     *
     * @param cause the error cause.
     */
    @OnWebSocketError
    public void onWebSocketError(final Throwable cause) {
        Preconditions.checkArgument(cause != null, "cause is null.");

        log.info("An ws error occurred: {}.",
                cause.getMessage());
        // Exceptions from the observer are logged and not rethrown, so a failing handler does not
        // propagate out of this callback.
        try {
            mWsObserver.onError(mAgentSession, cause);
        } catch (final Exception e) {
            log.error("An error occurred while processing onWebSocketError.", e);
        }
    }


    /**
     * Pass the text message to the observer, by throwing exceptions if wsSession is different from initial session.
     *
     * @param wsSession the web socket session.
     * @param message    the message.
     *
     * @throws IllegalArgumentException if wsSession is null or different from initial session.
     * @throws IllegalArgumentException if message is null.
     */
    @OnWebSocketMessage
    public void onText(final Session wsSession, final String message) {
        // The session and message checks sit outside the try block, so their
        // IllegalArgumentException reaches the caller, while observer failures below are only
        // logged.
        checkSession(wsSession);
        Preconditions.checkArgument(message != null, "message is null.");

        log.trace("A new text message received [{}] from [{}:{}]", message,
                mWsSession.getRemoteAddress().getAddress(),
                mWsSession.getRemoteAddress().getPort());
        try {
            mWsObserver.onText(mAgentSession, message);
        } catch (final Exception e) {
            log.error("An error occurred while processing onText.", e);//NOSONAR Pass as first argument the caught exception rather than its message
        }
    }

    /**
     * @param wsSession the web socket session.
     * @param buf        byte array.
     * @param offset     offset of the data.
     * @param len        length of the data.
     *
     * @throws IllegalArgumentException if wsSession is null or different from initial session.
     * @throws IllegalArgumentException if buf is null.
     * @throws IllegalArgumentException if offset is negative.
     * @throws IllegalArgumentException if len is negative.
     */
    @OnWebSocketMessage
    public void onBytes(final Session wsSession, final byte[] buf, final int offset, final int len) {
        checkSession(wsSession);
        Preconditions.checkArgument(buf != null, "buf is null.");
        // Only the signs are checked; buf, offset and len reach the observer unchanged.
        Preconditions.checkArgument(offset >= 0, "offset is negative.");
        Preconditions.checkArgument(len >= 0, "len is negative.");

        log.trace("A new bytes message from [{}:{}]",
                mWsSession.getRemoteAddress().getAddress(), mWsSession.getRemoteAddress().getPort());
        try {
            mWsObserver.onBytes(mAgentSession, buf, offset, len);
        } catch (final Exception e) {
            log.error("An error occurred while processing onBytes.", e);//NOSONAR Pass as first argument the caught exception rather than its message
        }
    }

    /**
     * Check if a given session is null and matches with the initial one.
     *
     * @param wsSession the web socket session.
     *
     * @throws IllegalArgumentException if given session is null or differs from initial one.
     */
    private void checkSession(final Session wsSession) {
        Preconditions.checkArgument(wsSession != null, "wsSession is null.");
        // This is an identity comparison: each message must arrive on the exact Session object
        // seen at connect, and a message before any connect fails here because mWsSession is still
        // null.
        Preconditions.checkArgument(wsSession == mWsSession, "wsSession changed since connect.");
    }
}
