package io.swagger.api;

import io.swagger.application.AllowGetBaseApi;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/")
@RequestScoped
public class RootResponse extends AllowGetBaseApi {

    /**
     * Returns an empty OK response
     *
     * @return Empty OK response
     */
    @GET
    public Response index() {
        return Response.ok().build();
    }
}
