/*
 * Declares operations aimed at a DCV server: creating and deleting sessions, updating session
 * permissions and fetching a screenshot. Each takes the target server and a request message.
 */
package dcv.sm.agent;

import dcv.sm.js2p.CreateSessionRequest;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DeleteSessionRequest;
import dcv.sm.js2p.GetScreenshotRequest;
import dcv.sm.js2p.GetScreenshotResponse;
import dcv.sm.js2p.UpdateSessionPermissionsRequest;

import java.util.concurrent.Future;

public interface AgentFacade {

    void createSession(DcvServer dcvServer, CreateSessionRequest message);

    void deleteSession(DcvServer dcvServer, DeleteSessionRequest message);

    void updateSessionPermissions(DcvServer dcvServer, UpdateSessionPermissionsRequest message);

    /**
     * Only the screenshot call returns a result, as a Future; sendGetScreenshotResponse takes a
     * response on its own, with no server.
     */
    Future<GetScreenshotResponse> getScreenshot(DcvServer dcvServer, GetScreenshotRequest message);

    void sendGetScreenshotResponse(GetScreenshotResponse resp);

}
