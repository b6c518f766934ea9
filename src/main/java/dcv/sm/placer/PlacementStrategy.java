/*
 * Contract for choosing one DCV server for a session request from a list of available servers; an
 * empty Optional means none was chosen.
 */
package dcv.sm.placer;

import dcv.sm.js2p.DcvServer;

import io.swagger.model.CreateSessionRequestData;

import java.util.ArrayList;
import java.util.Optional;

public interface PlacementStrategy {

    Optional<DcvServer> placeSession(CreateSessionRequestData createSessionRequestData, ArrayList<DcvServer> availableDcvServers);
}
