/*
 * Creates WebSocketAgentSession objects from Jetty sessions and rejects a null session with
 * IllegalArgumentException before the constructor runs.
 */
package dcv.sm.agent.ws;

import com.google.common.base.Preconditions;

import org.eclipse.jetty.websocket.api.Session;

public class WebSocketAgentSessionFactory {
    public WebSocketAgentSession newAgentSession(Session wsSession) {
        Preconditions.checkArgument(null != wsSession, "wsSession is null.");
        return new WebSocketAgentSession(wsSession);
    }
}
