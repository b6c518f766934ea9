/*
 * Contract for describing sessions: takes the request data and the caller's security context and
 * returns the full HTTP response.
 */
package io.swagger.api;

import io.swagger.model.DescribeSessionsRequestData;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public interface DescribeSessionsApiService {

    Response describeSessions(DescribeSessionsRequestData body, SecurityContext securityContext) throws NotFoundException;
}
