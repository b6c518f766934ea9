/*
 * Converts an internal DCV server record into the API Server model. It copies identity and network
 * fields, derives the endpoint list and session counts, and asks the injected availability manager
 * for the server's placing availability. build is the only public entry point, and it drives the
 * static endpoint helpers and the two availability mappers, which share no state. Endpoints come
 * from the server's own endpoint list when that list is non-empty, and otherwise from its TCP and
 * UDP ports. An unavailability reason is attached only when the mapped availability is
 * UNAVAILABLE.
 */
package dcv.sm.model.builders;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import dcv.sm.api.validators.ResolveSessionRequestDataValidator;
import dcv.sm.js2p.DcvEndpoint;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvServerBrokerReservedProperties;
import dcv.sm.placer.DcvServerAvailabilityManager;
import dcv.sm.placer.PlacingAvailability;
import dcv.sm.utils.ConverterUtils;

import io.swagger.model.Endpoint;
import io.swagger.model.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.util.CollectionUtils;

/**
 * Builder for Server - API Model
 */
public class ServerBuilder {
    /**
     * Sole source of availability data; it is queried once per build call.
     */
    private final DcvServerAvailabilityManager mDcvServerAvailabilityManager;

    @Inject
    public ServerBuilder(DcvServerAvailabilityManager dcvServerAvailabilityManager) {
        Preconditions.checkArgument(dcvServerAvailabilityManager != null, "dcvServerAvailabilityManager is null.");
        mDcvServerAvailabilityManager = dcvServerAvailabilityManager;
    }

    /**
     * Throws IllegalArgumentException for a null server; other fields may be null and are then
     * copied as null or skipped.
     */
    public Server build(DcvServer dcvServer) {
        Preconditions.checkArgument(dcvServer != null, "dcvServer is null.");
        final Server server = new Server();                                                         // NOSONAR Fluent
        server.setId(dcvServer.getId());                                                            // NOSONAR Fluent
        server.setVersion(dcvServer.getVersion());
        server.setSessionManagerAgentVersion(dcvServer.getSessionManagerAgentVersion());
        server.setTags(ConverterUtils.buildTagsFrom(dcvServer.getTags()));
        server.setHostname(dcvServer.getHostname());
        server.setDefaultDnsName(dcvServer.getDefaultDnsName());
        server.setIp(dcvServer.getIp());
        // The API exposes the port as a string, and a null port stays null rather than becoming
        // the text "null"; for example, 8443 becomes "8443".
        server.setPort(Objects.toString(dcvServer.getPort(), null));
        server.setEndpoints(buildEndpointsFrom(dcvServer));
        server.setWebUrlPath(dcvServer.getWebUrlPath());
        DcvServerBrokerReservedProperties brokerReservedProperties = dcvServer.getBrokerReservedProperties();
        // Session counts stay unset when the reserved properties or the individual count are
        // missing.
        if(brokerReservedProperties != null) {
            if (brokerReservedProperties.getVirtualSessionCount() != null) {
                server.setVirtualSessionCount(dcvServer.getBrokerReservedProperties().getVirtualSessionCount()
                        .intValue());
            }
            if (brokerReservedProperties.getConsoleSessionCount() != null) {
                server.setConsoleSessionCount(dcvServer.getBrokerReservedProperties().getConsoleSessionCount()
                        .intValue());
            }
        }
        // One availability result feeds both the enum and the reason, so the two cannot disagree
        // within a single build.
        final PlacingAvailability availability = mDcvServerAvailabilityManager.availability(dcvServer);
        server.setAvailability(buildAvailability(availability));                                    // NOSONAR Fluent
        // Every value other than AVAILABLE maps to UNAVAILABLE, so any of them produces a reason
        // here.
        if(server.getAvailability() == Server.AvailabilityEnum.UNAVAILABLE) {
            server.setUnavailabilityReason(buildUnavailabilityReason(availability, dcvServer));     // NOSONAR Fluent
        }
        return server;
    }

    @VisibleForTesting
    static List<Endpoint> buildEndpointsFrom(DcvServer dcvServer) {
        // A non-empty explicit endpoint list takes over entirely: if every entry is filtered out,
        // the result is empty and the port fallback is not used.
        if (!CollectionUtils.isEmpty(dcvServer.getDcvEndpoints())) {
            return buildEndpointsFrom(dcvServer.getDcvEndpoints());
        }
        else {
            // Initialize alternative endpoints list with websocket and quic endpoints:
            List<Endpoint> serverEndpoints = new ArrayList<>();
            // Fallback endpoints carry no IP address; for example, port 8443 with no UDP port
            // yields a single HTTP endpoint.
            if(dcvServer.getPort() !=  null) {
                Endpoint httpEndpoint = new Endpoint();
                httpEndpoint.setPort(dcvServer.getPort().intValue());
                httpEndpoint.setWebUrlPath(dcvServer.getWebUrlPath());
                httpEndpoint.setProtocol(Endpoint.ProtocolEnum.HTTP);
                serverEndpoints.add(httpEndpoint);
            }

            if(dcvServer.getPortUdp() != null) {
                Endpoint quicEndpoint = new Endpoint();
                quicEndpoint.setPort(dcvServer.getPortUdp().intValue());
                quicEndpoint.setProtocol(Endpoint.ProtocolEnum.QUIC);
                serverEndpoints.add(quicEndpoint);
            }
            return serverEndpoints;
        }
    }

    private static List<Endpoint> buildEndpointsFrom(List<DcvEndpoint> dcvEndpoints) {
        List<Endpoint> serverEndpoints = new ArrayList<>();
        for(DcvEndpoint dcvEndpoint : dcvEndpoints) {
            // The protocol is checked before conversion, and a failing endpoint is dropped
            // silently rather than failing the whole server.
            if(!ResolveSessionRequestDataValidator.isValidProtocol(dcvEndpoint.getProtocol())) {
                // Skip endpoints with unsupported protocols:
                continue;
            }
            Endpoint endpoint = new Endpoint();
            endpoint.setIpAddress(dcvEndpoint.getIpAddress());
            endpoint.setPort(dcvEndpoint.getPort().intValue());
            endpoint.setWebUrlPath(dcvEndpoint.getWebUrlPath());
            // The protocol text is upper-cased before lookup because enum valueOf matches constant
            // names exactly; for example, "quic" resolves to QUIC.
            endpoint.setProtocol(Endpoint.ProtocolEnum.valueOf(dcvEndpoint.getProtocol().toUpperCase()));
            serverEndpoints.add(endpoint);
        }
        return serverEndpoints;
    }

    /**
     * Maps the placing availability to an API reason; NOT_VALID and any value not matched below
     * both end as UNKNOWN.
     */
    private static Server.UnavailabilityReasonEnum buildUnavailabilityReason(PlacingAvailability availability, DcvServer dcvServer) {
        if(availability == PlacingAvailability.UNAVAILABLE_LOGGED_IN_USER) {
            return Server.UnavailabilityReasonEnum.EXISTING_LOGGED_IN_USER;
        }
        else if(availability == PlacingAvailability.UNAVAILABLE_DCV_SERVER_NOT_VALID) {
            return Server.UnavailabilityReasonEnum.UNKNOWN;
        }
        else if(availability == PlacingAvailability.UNAVAILABLE_DCV_SERVER_CLOSED) {
            return Server.UnavailabilityReasonEnum.SERVER_CLOSED;
        }
        else if(availability == PlacingAvailability.UNAVAILABLE_DCV_SERVER_FULL) {
            return Server.UnavailabilityReasonEnum.SERVER_FULL;
        }
        else if(availability == PlacingAvailability.UNAVAILABLE_DCV_SERVER_NOT_READY) {
            // A not-ready server is told apart by its state: MAINTENANCE reports as unhealthy,
            // UNREACHABLE_AGENT as unreachable, and any other state drops through to UNKNOWN.
            if(dcvServer.getServerState() == DcvServer.ServerState.MAINTENANCE) {
                return Server.UnavailabilityReasonEnum.UNHEALTHY_DCV_SERVER;
            }
            else if(dcvServer.getServerState() == DcvServer.ServerState.UNREACHABLE_AGENT) {
                return Server.UnavailabilityReasonEnum.UNREACHABLE_AGENT;
            }
        }
        return Server.UnavailabilityReasonEnum.UNKNOWN;
    }

    /**
     * Collapses the detailed availability into two values, and only AVAILABLE stays available.
     */
    private static Server.AvailabilityEnum buildAvailability(PlacingAvailability availability) {
        if(availability != PlacingAvailability.AVAILABLE) {
            return Server.AvailabilityEnum.UNAVAILABLE;
        }
        return Server.AvailabilityEnum.AVAILABLE;
    }
}
