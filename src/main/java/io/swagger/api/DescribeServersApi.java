/*
 * Exposes the describe-servers operation as a JSON POST endpoint and hands each request body and
 * security context straight to the injected service, returning whatever response that service
 * builds.
 */
package io.swagger.api;

import dcv.sm.filters.LogRequest;
import dcv.sm.filters.MaxRequestSize;
import dcv.sm.oauth2.OAuthTokenApiAuthorization;

import io.swagger.application.AllowPostBaseApi;
import io.swagger.model.DescribeServersRequestData;
import io.swagger.model.DescribeServersResponse;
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
 * /describeServers
 */
@Path("/describeServers")
public class DescribeServersApi extends AllowPostBaseApi {

    /**
     * Package-private and mutable; it is set by the injected constructor and can be replaced
     * through setService, and the endpoint reads it through getService.
     */
    DescribeServersApiService mService;

    @Inject
    public DescribeServersApi(final DescribeServersApiService service) {
        this.mService = service;
    }


    /**
     * Request logging, the size limit and token authorization are attached through the annotations
     * on this method rather than coded in its body.
     */
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })

    @Operation(summary = "Describe servers", description = "Describe servers data", tags={ "servers" })
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "successful operation", content = @Content(schema = @Schema(implementation = DescribeServersResponse.class))) })
    @LogRequest
    @MaxRequestSize
    @OAuthTokenApiAuthorization
    public Response describeServers(@Parameter(description = "Describe servers request data") DescribeServersRequestData body,
                                  @Context SecurityContext securityContext) throws NotFoundException {
        // No checks happen here: a null body reaches the service as is, and a NotFoundException
        // thrown by the service propagates unchanged.
        return getService().describeServers(body,securityContext);
    }


    public DescribeServersApiService getService() {
        return mService;
    }

    /**
     * Replaces the delegate for later requests; a null service makes describeServers throw a
     * NullPointerException.
     */
    public void setService(DescribeServersApiService service) {
        mService = service;
    }
}
