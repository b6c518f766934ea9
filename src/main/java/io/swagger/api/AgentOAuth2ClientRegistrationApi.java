/*
 * Handles agent self-registration over POST. It reads three string fields from the JSON body and
 * rejects the request with an OAuth-style error object if any field is blank or the software
 * statement fails validation. Otherwise it asks the client manager to create and store a client,
 * and returns the new client's credentials. Validation always runs before registration, so a
 * refused statement never creates a client.
 */
package io.swagger.api;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import dcv.sm.filters.LogRequest;
import dcv.sm.model.OAuth2Client;
import dcv.sm.oauth2.OAuth2ClientManager;
import dcv.sm.oauth2.SoftwareStatementManager;

import io.swagger.application.AllowPostBaseApi;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers the OAuth 2.0 client of an agent that presents a valid software statement.
 */
@Path("/oauth2/register-client")
@Slf4j
public class AgentOAuth2ClientRegistrationApi extends AllowPostBaseApi {

    private final SoftwareStatementManager mSoftwareStatementManager;
    private final OAuth2ClientManager mOAuth2ClientManager;

    /**
     * The named qualifier picks the same OAuth2ClientManager binding that the agent token endpoint
     * injects, so clients registered here are the ones that endpoint looks up by id.
     */
    @Inject
    public AgentOAuth2ClientRegistrationApi(final SoftwareStatementManager softwareStatementManager,
                                            @Named("AgentOAuth2ClientManager") final OAuth2ClientManager oAuth2ClientManager) {
        // Both checks fail fast with IllegalArgumentException at construction, so registerClient
        // can use the fields without null checks.
        Preconditions.checkArgument(softwareStatementManager != null, "softwareStatementManager is null.");
        Preconditions.checkArgument(oAuth2ClientManager != null, "oAuth2ClientManager is null.");
        mSoftwareStatementManager = softwareStatementManager;
        mOAuth2ClientManager = oAuth2ClientManager;
    }

    /**
     * @param request client_name, software_statement and dcv_server_id of the agent
     * @return 201 with client_id and client_secret; 400 with an error JSON if a field is missing or the software
     * statement is not valid.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @LogRequest
    public Response registerClient(final Map<String, String> request) {
        // A null body is treated like an empty one: all three fields become null and the blank
        // check below answers 400.
        final String clientName = request == null ? null : request.get("client_name");
        final String softwareStatement = request == null ? null : request.get("software_statement");
        final String dcvServerId = request == null ? null : request.get("dcv_server_id");
        // isAnyBlank treats null, empty and whitespace-only values alike; for example, a body
        // whose software_statement is a single space gets invalid_client_metadata.
        if (StringUtils.isAnyBlank(clientName, softwareStatement, dcvServerId)) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(ImmutableMap.of("error", "invalid_client_metadata")).build();
        }
        if (!mSoftwareStatementManager.validate(softwareStatement)) {
            log.info("Agent client registration refused for server {}: software statement not valid.", dcvServerId);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(ImmutableMap.of("error", "unapproved_software_statement")).build();
        }
        final OAuth2Client client = mOAuth2ClientManager.generateAndRegisterNewClient(clientName, softwareStatement, dcvServerId);
        log.info("Agent client {} registered for server {}.", client.getId(), dcvServerId);
        // ImmutableMap.of throws NullPointerException on a null value, so this response requires
        // the new client to carry an id, a clear password and a name.
        return Response.status(Response.Status.CREATED)
                .entity(ImmutableMap.of("client_id", client.getId(),
                                        "client_secret", client.getClearPassword(),
                                        "client_name", client.getName()))
                .build();
    }
}
