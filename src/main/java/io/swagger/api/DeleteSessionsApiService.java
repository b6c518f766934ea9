/*
 * Contract for deleting sessions: takes the requested deletions and the caller's security context
 * and builds the full HTTP response.
 */
package io.swagger.api;

import io.swagger.model.DeleteSessionRequestData;

import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public interface DeleteSessionsApiService {
    Response deleteSessions(List<DeleteSessionRequestData> body,SecurityContext securityContext)
        throws NotFoundException;
}
