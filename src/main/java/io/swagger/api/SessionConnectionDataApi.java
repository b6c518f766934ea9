/*
 * Exposes GET /sessionConnectionData/{sessionId}/{user}. It hands both path values and the
 * caller's security context straight to the injected service and returns the service's response
 * unchanged. An OPTIONS handler on the same path answers with the Allow header from the base
 * class. The resource holds no logic of its own beyond this delegation.
 */
package io.swagger.api;

import dcv.sm.filters.LogRequest;
import dcv.sm.oauth2.OAuthTokenApiAuthorization;

import io.swagger.application.AllowGetBaseApi;
import io.swagger.model.GetSessionConnectionDataResponse;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/sessionConnectionData")
public class SessionConnectionDataApi extends AllowGetBaseApi {

    /**
     * Assigned once in the constructor; every GET is forwarded to it.
     */
    private SessionConnectionDataApiService mService;

    @Inject
    public SessionConnectionDataApi(final SessionConnectionDataApiService service) {
        mService = service;
    }

    @GET
    @Path("/{sessionId}/{user}")
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(summary = "Gets the information to connect to a session",
               description = "",
               tags = {"GetSessionConnectionData"}
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "successful operation",
                    content = @Content(schema = @Schema(implementation = GetSessionConnectionDataResponse.class))),

            @ApiResponse(responseCode = "400", description = "Invalid input")})
    @LogRequest
    @OAuthTokenApiAuthorization
    public Response getSessionConnectionData(
            @PathParam("sessionId") String sessionId,
            @PathParam("user") String user,
            @Context SecurityContext securityContext) throws NotFoundException {
        // Any NotFoundException from the service propagates out of this method unchanged.
        return mService.getSessionConnectionData(sessionId, user, securityContext);
    }

    /**
     * Overrides options() and binds it to the same parameterised path as the GET, so an OPTIONS
     * request on that path gets 200 with the header value returned by getAllowHeader().
     */
    @OPTIONS
    @Path("/{sessionId}/{user}")
    @Override
    public Response options() {
        return Response.ok().allow(getAllowHeader()).build();
    }
}
