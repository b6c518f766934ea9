/*
 * Builds the connection-data response for a session and user from the caller's security context.
 */
package io.swagger.api;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public interface SessionConnectionDataApiService {
    Response getSessionConnectionData(String sessionId, String user, SecurityContext securityContext)
            throws NotFoundException;
}
