/*
 * Serves the API's YAML description at GET /dcv-session-manager-api.yaml, returning the string
 * given to the constructor as an application/x-yaml 200 response.
 */
package io.swagger.api;

import com.google.common.base.Preconditions;

import dcv.sm.filters.LogRequest;

import io.swagger.application.AllowGetBaseApi;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("/dcv-session-manager-api.yaml")
public class GetDcvSessionManagerApi extends AllowGetBaseApi {
    private final String mYaml;

    @Inject
    public GetDcvSessionManagerApi(final String yaml) {
        // A null, empty or whitespace-only document fails here with IllegalArgumentException, so
        // getSwagger never returns an empty body.
        Preconditions.checkArgument(StringUtils.isNotBlank(yaml));
        mYaml = yaml;
    }

    @GET
    @Produces("application/x-yaml")
    @LogRequest
    public Response getSwagger()  {
        return Response.ok(mYaml).build();
    }
}
