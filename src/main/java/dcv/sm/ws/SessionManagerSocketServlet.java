/*
 * Registers the injected WebSocket creator with Jetty, so every socket upgrade handled by this
 * servlet gets its endpoint object from that one creator.
 */
package dcv.sm.ws;

import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.inject.Inject;

import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

@SuppressFBWarnings
public class SessionManagerSocketServlet extends WebSocketServlet {

    private final WebSocketCreator mWebSocketCreator;

    @Inject
    public SessionManagerSocketServlet(
            final WebSocketCreator creator
    ){
        // Rejects a null creator when the servlet is built, so configure can never hand null to
        // the factory.
        Preconditions.checkArgument(creator != null, "creator is null.");

        mWebSocketCreator = creator;
    }

    @Override
    public void configure(final WebSocketServletFactory factory) {
        factory.setCreator(mWebSocketCreator);
    }
}
