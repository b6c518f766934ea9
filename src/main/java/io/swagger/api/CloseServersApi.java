/*
 * Exposes POST /closeServers as a thin JAX-RS resource. The JSON array of close requests and the
 * caller's security context pass unchanged to the injected CloseServersApiService, and its
 * Response is returned as is. The OpenAPI annotations only document the 200 and 400 outcomes. The
 * other three annotations mark the method for logging, size and authorization handling that this
 * class does not perform itself.
 */
package io.swagger.api;

import com.google.common.base.Preconditions;

import dcv.sm.filters.LogRequest;
import dcv.sm.filters.MaxRequestSize;
import dcv.sm.oauth2.OAuthTokenApiAuthorization;

import io.swagger.application.AllowPostBaseApi;
import io.swagger.model.CloseServerRequestData;
import io.swagger.model.CloseServersResponse;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/closeServers")
public class CloseServersApi extends AllowPostBaseApi {
    private final CloseServersApiService mService;

    /**
     * Construction fails with IllegalArgumentException when no service is injected, so
     * closeServers never has to check for it.
     */
    @Inject
    public CloseServersApi(final CloseServersApiService service) {
        Preconditions.checkArgument(service != null, "service is null.");
        mService = service;
    }

    @POST
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Operation(summary = "Close a server for placement", description = "Close a server for placement", tags = {"CloseServers"})
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "successful operation",
                    content = @Content(schema = @Schema(implementation = CloseServersResponse.class))),

            @ApiResponse(responseCode = "400", description = "Invalid input")})
    @LogRequest
    @MaxRequestSize
    @OAuthTokenApiAuthorization
    public Response closeServers(
            @Parameter(description = "CloseServers request data", required = true)
            List<CloseServerRequestData> body,
            @Context SecurityContext securityContext) throws NotFoundException {
        // Nothing here inspects the body; checking it, and raising any NotFoundException, are left
        // to the service.
        return mService.closeServers(body, securityContext);
    }
}
