/*
 * Exposes the describe-sessions operation as a JSON POST endpoint that forwards the parsed request
 * body and the caller's security context to the injected service and returns its response
 * unchanged.
 */
package io.swagger.api;

import dcv.sm.filters.LogRequest;
import dcv.sm.filters.MaxRequestSize;
import dcv.sm.oauth2.OAuthTokenApiAuthorization;

import io.swagger.application.AllowPostBaseApi;
import io.swagger.model.DescribeSessionsRequestData;
import io.swagger.model.DescribeSessionsResponse;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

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
 * /describeSessions
 */
@Path("/describeSessions")
public class DescribeSessionsApi extends AllowPostBaseApi {

    /**
     * Package-private and mutable; the injected constructor sets it, setService can swap it, and
     * describeSessions reads it through getService.
     */
    DescribeSessionsApiService mService;



    @Inject
    public DescribeSessionsApi(final DescribeSessionsApiService service) {
        this.mService = service;
    }


    /**
     * Logging, request size limits and token authorization come from the annotations below; the
     * method body only delegates.
     */
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })

    @Operation(summary = "Finds all sessions", description = "Find all sessions data", tags={ "sessions" })
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "successful operation", content = @Content(schema = @Schema(implementation = DescribeSessionsResponse.class))) })
    @LogRequest
    @MaxRequestSize
    @OAuthTokenApiAuthorization
    public Response describeSessions(@Parameter(description = "Describe sessions request data") DescribeSessionsRequestData body,
                                  @Context SecurityContext securityContext) throws NotFoundException {
        // The body is passed without validation, so a null body and any NotFoundException from the
        // service both go straight through.
        return getService().describeSessions(body,securityContext);
    }


    public DescribeSessionsApiService getService() {
        return mService;
    }

    /**
     * Affects every request handled after the call; a null service makes describeSessions throw a
     * NullPointerException.
     */
    public void setService(DescribeSessionsApiService service) {
        mService = service;
    }
}
