/*
 * Contract for describing servers: takes the request data and the caller's security context and
 * returns the full HTTP response.
 */
package io.swagger.api;

import io.swagger.model.DescribeServersRequestData;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public interface DescribeServersApiService {

    Response describeServers(DescribeServersRequestData body, SecurityContext securityContext) throws NotFoundException;

}
