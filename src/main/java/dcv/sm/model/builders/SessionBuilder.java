/*
 * Converts an internal DCV session record, plus the server hosting it when known, into the API
 * Session model. Timestamps stored as millisecond strings become dates, enum-typed fields become
 * strings, and state details are copied only alongside a state. When a server is supplied, the
 * injected ServerBuilder builds its section, and that includes a fresh availability lookup.
 */
package dcv.sm.model.builders;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;

import io.swagger.model.Server;
import io.swagger.model.Session;

import java.util.Date;
import java.util.Optional;

/**
 * Builder for Session - API Model
 */
public class SessionBuilder {
    private final ServerBuilder mServerBuilder;

    @Inject
    public SessionBuilder(ServerBuilder serverBuilder) {
        Preconditions.checkArgument(serverBuilder != null, "serverBuilder is null.");
        mServerBuilder = serverBuilder;
    }

    /**
     * Both arguments must be non-null; an absent server is passed as an empty Optional, which
     * leaves the server section unset.
     */
    public Session build(DcvSession dcvSession, Optional<DcvServer> dcvServerOpt) {
        Preconditions.checkArgument(dcvSession != null, "dcvSession is null.");
        Preconditions.checkArgument(dcvServerOpt != null, "dcvServerOpt is null.");

        Session session = new Session();
        session.setId(dcvSession.getId());
        // Convert the timestamps to date objects
        if(dcvSession.getCreationTime() != null) {
            // Timestamps are parsed as epoch milliseconds, so "1000" becomes one second after the
            // epoch, and a non-numeric string throws NumberFormatException.
            session.setCreationTime(new Date(Long.parseLong(dcvSession.getCreationTime())));
        }
        if(dcvSession.getLastDisconnectionTime() != null) {
            session.setLastDisconnectionTime(new Date(Long.parseLong(dcvSession.getLastDisconnectionTime())));
        }

        session.setNumOfConnections(dcvSession.getNumOfConnections());
        session.setName(dcvSession.getName());
        session.setOwner(dcvSession.getOwner());
        session.setStorageRoot(dcvSession.getStorageRoot());

        if(dcvSession.getType() != null) {
            session.setType(dcvSession.getType().toString());
        }

        // Set session state related info only when a state is present:
        if(dcvSession.getState() != null) {
            session.setState(dcvSession.getState().toString());
            // Substate and state reason are dropped when the state is null, even if they are
            // present.
            if (dcvSession.getSubstate() != null) {
                session.setSubstate(dcvSession.getSubstate().toString());
            }

            // State reason from the broker reserved properties, if any.
            if (dcvSession.getBrokerReservedProperties() != null) {
                session.setStateReason(dcvSession.getBrokerReservedProperties().getStateReason());
            }
        }

        // The server section is rebuilt on every call, so building many sessions on one server
        // repeats the availability query each time.
        if (dcvServerOpt.isPresent()) {
            final DcvServer dcvServer = dcvServerOpt.get();
            // Now add DCV Server related section too:
            final Server server = mServerBuilder.build(dcvServer);
            session.setServer(server);
        }

        return session;
    }
}
