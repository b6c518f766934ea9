/*
 * Exposes POST /getSessionScreenshots, which accepts a JSON array of screenshot requests and
 * returns JSON. getSessionScreenshots passes the parsed list and the caller's security context
 * straight to a GetSessionScreenshotsApiService and returns its Response as is, so all of the work
 * happens in that service.
 */
package io.swagger.api;

import com.google.common.base.Preconditions;

import dcv.sm.filters.LogRequest;
import dcv.sm.filters.MaxRequestSize;
import dcv.sm.oauth2.OAuthTokenApiAuthorization;

import io.swagger.application.AllowPostBaseApi;
import io.swagger.model.GetSessionScreenshotRequestData;
import io.swagger.model.GetSessionScreenshotsResponse;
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
 * getSessionScreenshots
 */
@Path("/getSessionScreenshots")
public class GetSessionScreenshotsApi extends AllowPostBaseApi {
    /**
     * Marked for injection here as well as set by the constructor, so the container may assign it
     * again after construction; it is not final.
     */
    @Inject
    GetSessionScreenshotsApiService mService;

    @Inject
    public GetSessionScreenshotsApi(final GetSessionScreenshotsApiService service) {
        // Guava's checkArgument turns a missing service into an IllegalArgumentException at
        // construction, rather than a NullPointerException on the first request.
        Preconditions.checkArgument(service != null, "service is null.");

        mService = service;
    }

    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })

    @Operation(summary = "Gets session screenshots", description = "Gets session screenshots", tags={ "GetSessionScreenshots" })
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "successful operation", content = @Content(schema = @Schema(implementation = GetSessionScreenshotsResponse.class))),
        @ApiResponse(responseCode = "400", description = "Invalid input") })
    @LogRequest
    @MaxRequestSize
    @OAuthTokenApiAuthorization
    public Response getSessionScreenshots(@Parameter(description = "GetSessionScreenshots request data" ,required=true)  List<GetSessionScreenshotRequestData> body
,@Context SecurityContext securityContext)
            throws NotFoundException {
        // Uses the field directly, so whichever instance was assigned last handles the call.
        return mService.getSessionScreenshots(body,securityContext);
    }
}
