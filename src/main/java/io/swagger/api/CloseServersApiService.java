/*
 * Contract behind the close-servers endpoint: turns the list of requests into the complete HTTP
 * Response.
 */
package io.swagger.api;

import io.swagger.model.CloseServerRequestData;

import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public interface CloseServersApiService {
    Response closeServers(List<CloseServerRequestData> body, SecurityContext securityContext) throws NotFoundException;
}
