/*
 * Exposes POST /createSessions as a thin JAX-RS resource. It forwards the JSON array of session
 * requests and the caller's security context to the injected CreateSessionsApiService and returns
 * its Response unchanged. The OpenAPI annotations only document the 200 and 400 outcomes. The
 * remaining three annotations mark the method for logging, size and authorization handling that
 * this class does not perform itself.
 */
package io.swagger.api;

import com.google.common.base.Preconditions;

import dcv.sm.filters.LogRequest;
import dcv.sm.filters.MaxRequestSize;
import dcv.sm.oauth2.OAuthTokenApiAuthorization;

import io.swagger.application.AllowPostBaseApi;
import io.swagger.model.CreateSessionRequestData;
import io.swagger.model.CreateSessionsResponse;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * /createSessions
 */
@Path("/createSessions")
public class CreateSessionsApi extends AllowPostBaseApi {
    private final CreateSessionsApiService mService;

    /**
     * Construction fails with IllegalArgumentException when no service is injected, so
     * createSessions never has to check for it.
     */
    @Inject
    public CreateSessionsApi(final CreateSessionsApiService service) {
        Preconditions.checkArgument(service != null, "service is null.");
        mService = service;
    }

    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    @Operation(summary = "Creates sessions", description = "Creates the sessions requested", tags = { "sessions" })
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Successful operation",
                    content = @Content(schema = @Schema(implementation = CreateSessionsResponse.class))),

            @ApiResponse(responseCode = "400", description = "Invalid input")})
    @LogRequest
    @MaxRequestSize
    @OAuthTokenApiAuthorization
    public Response createSessions(
            @Parameter(description = "Sessions to create", required = true)
            List<CreateSessionRequestData> body,
            @Context SecurityContext securityContext) throws NotFoundException {
        // Nothing here inspects the list; validating each request, and raising any
        // NotFoundException, are left to the service.
        return mService.createSessions(body, securityContext);
    }
}
