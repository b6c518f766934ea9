/*
 * Handles POST /resolveSession: given a transport and a session id, it finds the session, then the
 * server hosting it, and returns that server's endpoint, port, web URL path and protocol. Checks
 * run in a fixed order: input validation, session lookup, session state, broker reserved
 * properties, server id, then server lookup. The first failure returns 400, 404 or 500. Four
 * injected collaborators, held in final fields, supply validation, storage lookups and DNS
 * mapping. getDnsName prefers a mapped internal DNS name over the server's default one, and
 * resolveSession turns its exception into a 500.
 */
package io.swagger.api;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import dcv.sm.api.validators.ResolveSessionRequestDataValidator;
import dcv.sm.api.validators.ValidationResult;
import dcv.sm.business.ServerDnsMappingManager;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.exceptions.ResolveSessionException;
import dcv.sm.filters.LogRequest;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;
import dcv.sm.model.ResolveSessionApiMessage;
import dcv.sm.model.SessionResolvingInfo;

import io.swagger.application.AllowPostBaseApi;
import io.swagger.model.Endpoint;
import io.swagger.v3.oas.annotations.Operation;

import java.util.Optional;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Path("/resolveSession")
@Slf4j
public class ResolveSessionApi extends AllowPostBaseApi {

    /**
     * Collaborators fixed at construction; because the constructor rejects null for each, the
     * request path uses them without null checks.
     */
    private final DcvSessionDao mDcvSessionDao;
    private final DcvServerDao mDcvServerDao;
    private final ResolveSessionRequestDataValidator mRequestDataValidator;
    private final ServerDnsMappingManager mServerDnsMappingManager;

    /**
     * Injected constructor; Preconditions.checkArgument throws IllegalArgumentException on the
     * first null argument, so a bad wiring fails when the resource is built rather than on the
     * first request.
     */
    @Inject
    public ResolveSessionApi(final DcvSessionDao dcvSessionDao,
                             final DcvServerDao dcvServerDao,
                             final ResolveSessionRequestDataValidator requestDataValidator,
                             final ServerDnsMappingManager serverDnsMappingManager) {
        Preconditions.checkArgument(dcvSessionDao != null, "dcvSessionDao is null.");
        Preconditions.checkArgument(dcvServerDao != null, "dcvServerDao is null.");
        Preconditions.checkArgument(requestDataValidator != null, "requestDataValidator is null.");
        Preconditions.checkArgument(serverDnsMappingManager != null, "serverDnsMappingManager is null.");

        mDcvSessionDao = dcvSessionDao;
        mDcvServerDao = dcvServerDao;
        mRequestDataValidator = requestDataValidator;
        mServerDnsMappingManager = serverDnsMappingManager;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @LogRequest
    @Operation(summary = "Get server routing information",
               description = "Get server routing information",
               tags = {"sessions"})
    public Response resolveSession(@NotNull @QueryParam("transport") String transport,
                                   @NotNull @QueryParam("sessionId") String sessionId) {
        log.info("Processing resolveSession.");
        ValidationResult validationResult = mRequestDataValidator.validate(transport, sessionId);
        if (!validationResult.isValid()) {
            log.info(validationResult.getErrorMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(validationResult.getErrorMessage())
                    .build();
        }

        // An unknown session id yields 404 whose body is the same generic message used for every
        // other not-found case below.
        Optional<DcvSession> dcvSessionOpt = mDcvSessionDao.get(sessionId);
        if (!dcvSessionOpt.isPresent()) {
            log.info("Session with id " + sessionId + " not found");
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(ResolveSessionApiMessage.TRANSPORT_AND_SESSION_ID_DO_NOT_EXIST.getDescription())
                    .build();
        }

        DcvSession session = dcvSessionOpt.get();
        // Sessions still CREATING or already DELETED are answered exactly like missing ones: 404
        // with the same message.
        if (DcvSession.State.CREATING.equals(session.getState()) || DcvSession.State.DELETED.equals(session.getState())) {
            log.info("Session with id " + sessionId + " is not in a valid state for resolving");
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(ResolveSessionApiMessage.TRANSPORT_AND_SESSION_ID_DO_NOT_EXIST.getDescription())
                    .build();
        }

        // From here on, a gap means stored data is inconsistent rather than the input being bad,
        // so these cases return 500. The reserved properties must be null-checked here because the
        // next step dereferences them.
        if (session.getBrokerReservedProperties() == null) {
            log.error("Session with id " + sessionId + " does not have any broker reserved properties");
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResolveSessionApiMessage.TRANSPORT_AND_SESSION_ID_DO_NOT_EXIST.getDescription())
                    .build();
        }

        String dcvServerId = session.getBrokerReservedProperties().getDcvServerId();
        if (dcvServerId == null) {
            log.error("Session with id " + sessionId + " does not have any dcv server id info");
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResolveSessionApiMessage.TRANSPORT_AND_SESSION_ID_DO_NOT_EXIST.getDescription())
                    .build();
        }

        // The server id recorded on the session must name a stored server; a dangling id is also
        // reported as 500.
        Optional<DcvServer> dcvServerOpt = mDcvServerDao.get(dcvServerId);
        if (!dcvServerOpt.isPresent()) {
            log.error("Server with id " + dcvServerId + " not found");
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResolveSessionApiMessage.TRANSPORT_AND_SESSION_ID_DO_NOT_EXIST.getDescription())
                    .build();
        }

        DcvServer dcvServer = dcvServerOpt.get();

        try {
            // Transport is compared case-insensitively with the enum's string form. QUIC is served
            // on the UDP port and HTTP on the regular port. A transport that matches neither, or
            // whose port is null on this server, falls through to 404. For example, a QUIC request
            // for a session whose server has no UDP port returns 404 even though the session
            // exists.
            if (Endpoint.ProtocolEnum.QUIC.toString().equalsIgnoreCase(transport) && dcvServer.getPortUdp() != null) {
                SessionResolvingInfo sessionResolvingInfo = buildSessionResolvingInfo(sessionId, dcvServer, Endpoint.ProtocolEnum.QUIC, dcvServer.getPortUdp().intValue());
                return Response.ok(sessionResolvingInfo).build();
            } else if (Endpoint.ProtocolEnum.HTTP.toString().equalsIgnoreCase(transport) && dcvServer.getPort() != null) {
                SessionResolvingInfo sessionResolvingInfo = buildSessionResolvingInfo(sessionId, dcvServer, Endpoint.ProtocolEnum.HTTP, dcvServer.getPort().intValue());
                return Response.ok(sessionResolvingInfo).build();
            }

            log.info("Combination of sessionId " + sessionId + " and transport protocol " + transport + " not found.");
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(ResolveSessionApiMessage.TRANSPORT_AND_SESSION_ID_DO_NOT_EXIST.getDescription())
                    .build();
        } catch (ResolveSessionException e) {
            // The unchecked ResolveSessionException comes from getDnsName when the server has
            // neither a mapped nor a default DNS name. It is reported as 500 with the distinct
            // error-building message.
            log.error("Error while building the resolve session response: ", e);
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResolveSessionApiMessage.ERROR_BUILDING_RESPONSE.getDescription())
                    .build();
        }
    }

    /**
     * Copies the resolved values into the response model. The DNS lookup here can throw, which is
     * why both callers sit inside the try block.
     */
    private SessionResolvingInfo buildSessionResolvingInfo(String sessionId,
                                                           DcvServer dcvServer,
                                                           Endpoint.ProtocolEnum transport,
                                                           Integer port) {
        SessionResolvingInfo sessionResolvingInfo = new SessionResolvingInfo();
        sessionResolvingInfo.setSessionId(sessionId);
        sessionResolvingInfo.setPort(port);
        sessionResolvingInfo.setDcvServerEndpoint(getDnsName(dcvServer));
        sessionResolvingInfo.setWebUrlPath(dcvServer.getWebUrlPath());
        sessionResolvingInfo.setTransportProtocol(transport.toString());
        return sessionResolvingInfo;
    }

    /**
     * Returns the dns name for server.
     *
     * @param dcvServer dcvServer
     * @return dns name
     */
    @VisibleForTesting
    String getDnsName(final DcvServer dcvServer) {
        // The mapping manager is consulted first, so a mapped internal name always wins; the
        // server's default DNS name is used only when no mapping is present.
        Optional<String> internalDnsNameFromMapping = mServerDnsMappingManager.getInternalDnsName(dcvServer);
        if (internalDnsNameFromMapping.isPresent()) {
            return internalDnsNameFromMapping.get();
        } else if (dcvServer.getDefaultDnsName() != null) {
            log.debug("No server id - dns name mapping found for server id: " + dcvServer.getId() + ". Returning the default dns name.");
            return dcvServer.getDefaultDnsName();
        } else {
            // With neither source there is no endpoint to return, so this throws instead of
            // returning null; resolveSession converts it into a 500 response.
            throw new ResolveSessionException("No server id - dns name mapping or default dns name found for server id: " + dcvServer.getId());
        }
    }


}
