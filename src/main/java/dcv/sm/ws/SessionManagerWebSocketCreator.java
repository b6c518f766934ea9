/*
 * Creates one SessionManagerEventSocket for each WebSocket upgrade. The single observer and agent
 * session factory injected here are shared by all of those sockets. The upgrade request and
 * response are never consulted.
 */
package dcv.sm.ws;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import dcv.sm.agent.ws.WebSocketAgentSessionFactory;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

public class SessionManagerWebSocketCreator implements WebSocketCreator {

    private final WebSocketObserver mObserver;
    private final WebSocketAgentSessionFactory mWebSocketAgentSessionFactory;


    @Inject
    public SessionManagerWebSocketCreator(
            final WebSocketObserver observer,
            final WebSocketAgentSessionFactory webSocketAgentSessionFactory
    ){
        // Both dependencies are checked when the creator is built, and the fields are final, so
        // createWebSocket never passes a null into a new socket.
        Preconditions.checkArgument(observer != null, "mObserver is null.");
        Preconditions.checkArgument(webSocketAgentSessionFactory != null, "webSocketAgentSessionBuilder is null");

        mObserver = observer;
        mWebSocketAgentSessionFactory = webSocketAgentSessionFactory;
    }

    @Override
    public Object createWebSocket(
            final ServletUpgradeRequest req,
            final ServletUpgradeResponse resp
    ) {
        // Builds a fresh socket for each connection; this creator keeps no per-connection state.
        return new SessionManagerEventSocket(mObserver, mWebSocketAgentSessionFactory);
    }
}
