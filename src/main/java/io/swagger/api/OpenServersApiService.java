/*
 * Service contract that takes a batch of open-server request data and builds the HTTP response.
 */
package io.swagger.api;

import io.swagger.model.OpenServerRequestData;

import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public interface OpenServersApiService {
    Response openServers(List<OpenServerRequestData> body, SecurityContext securityContext) throws NotFoundException;
}
