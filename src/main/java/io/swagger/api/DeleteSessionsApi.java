/*
 * Exposes POST /deleteSessions, which accepts a JSON array of session delete requests and returns
 * JSON. The resource holds no logic of its own: deleteSessions passes the parsed list and the
 * caller's security context to a DeleteSessionsApiService and returns that service's Response
 * unchanged. The service arrives through the injected constructor and can be replaced later
 * through setService.
 */
package io.swagger.api;

import dcv.sm.filters.LogRequest;
import dcv.sm.filters.MaxRequestSize;
import dcv.sm.oauth2.OAuthTokenApiAuthorization;

import io.swagger.application.AllowPostBaseApi;
import io.swagger.model.DeleteSessionRequestData;
import io.swagger.model.DeleteSessionsResponse;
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
 * /deleteSessions
 */
@Path("/deleteSessions")
public class DeleteSessionsApi extends AllowPostBaseApi {
    /**
     * Not final, so setService can replace it; package-private, so other classes in this package
     * can read it directly.
     */
    DeleteSessionsApiService mService;

    @Inject
    public DeleteSessionsApi(final DeleteSessionsApiService service) {
        mService = service;
    }

    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })

    @Operation(summary = "Deletes sessions", description = "Deletes the sessions requested", tags={ "sessions" })
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Successful operation", content = @Content(schema = @Schema(implementation = DeleteSessionsResponse.class))),
        @ApiResponse(responseCode = "400", description = "Invalid input") })
    @LogRequest
    @MaxRequestSize
    @OAuthTokenApiAuthorization
    public Response deleteSessions(@Parameter(description = "Sessions to delete" ,required=true)  List<DeleteSessionRequestData> body
,@Context SecurityContext securityContext)
            throws NotFoundException {
        // Reads through getService rather than the field, so a service installed by setService
        // handles every request after the swap.
        return getService().deleteSessions(body,securityContext);
    }

    public DeleteSessionsApiService getService() {
        return mService;
    }

    public void setService(DeleteSessionsApiService service) {
        mService = service;
    }
}
