/*
 * Contract behind the create-sessions endpoint: builds the complete HTTP Response from the
 * requested sessions.
 */
package io.swagger.api;

import io.swagger.model.CreateSessionRequestData;

import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public interface CreateSessionsApiService {
    Response createSessions(List<CreateSessionRequestData> body, SecurityContext securityContext) throws NotFoundException;
}
