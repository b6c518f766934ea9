/*
 * Accepts PUT /sessionPermissions with a JSON list of permission updates. It forwards the list,
 * with the caller's security context, to the injected service and returns that service's response
 * as is. The handler logs the service instance before delegating and declares the
 * NotFoundException the service may throw. Further behaviour is attached through the LogRequest,
 * MaxRequestSize and OAuthTokenApiAuthorization annotations rather than coded here.
 */
package io.swagger.api;

import dcv.sm.filters.LogRequest;
import dcv.sm.filters.MaxRequestSize;
import dcv.sm.oauth2.OAuthTokenApiAuthorization;

import io.swagger.application.AllowPutBaseApi;
import io.swagger.model.UpdateSessionPermissionsRequestData;
import io.swagger.model.UpdateSessionPermissionsResponse;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.extern.slf4j.Slf4j;

@Path("/sessionPermissions")
@Slf4j
public class SessionPermissionsApi extends AllowPutBaseApi {
    /**
     * Final and set only in the constructor, so the same service handles every request to this
     * resource instance.
     */
    private final SessionPermissionsApiService mService;

    @Inject
    public SessionPermissionsApi(final SessionPermissionsApiService service) {
        this.mService = service;
    }

    @PUT
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Operation(summary = "Update session permissions",
               description = "API that update session permissions",
               tags = {"sessionPermissions"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Successful operation",
                    content = @Content(schema = @Schema(implementation = UpdateSessionPermissionsResponse.class))),

            @ApiResponse(responseCode = "400", description = "Invalid input")})
    @LogRequest
    @MaxRequestSize
    @OAuthTokenApiAuthorization
    public Response updateSessionPermissions(
            @Parameter(description = "Sessions to update", required = true)
            List<UpdateSessionPermissionsRequestData> body,
            @Context SecurityContext securityContext) throws NotFoundException {
        // Logs the service object's string form at info level on every call, before delegating.
        log.info("mService {}", mService);
        return mService.updateSessionPermissions(body, securityContext);
    }
}
