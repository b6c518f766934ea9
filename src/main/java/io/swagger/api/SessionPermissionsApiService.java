/*
 * Contract for applying a batch of session permission updates for the calling user and producing
 * the HTTP response.
 */
package io.swagger.api;

import io.swagger.model.UpdateSessionPermissionsRequestData;

import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public interface SessionPermissionsApiService {
    Response updateSessionPermissions(List<UpdateSessionPermissionsRequestData> body, SecurityContext securityContext)
            throws NotFoundException;
}
