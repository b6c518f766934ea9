/*
 * Marks every stored session of one DCV server as UNKNOWN with a single batch write. It loads the
 * server's sessions through the session DAO, changes the state only on sessions not already
 * UNKNOWN, and hands just those changed sessions back to the DAO.
 */
package dcv.sm.utils;

import dcv.sm.dao.DcvSessionDao;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Utils for agent functions
 */
@Slf4j
public final class AgentUtils {

    private AgentUtils() {
        // Utility class, don't instantiate
    }

    public static void updateSessionsToUnknown(DcvServer dcvServer, DcvSessionDao dcvSessionDao) {
        Collection<DcvSession> dcvSessions = dcvSessionDao.getSessionListByDcvServerId(dcvServer.getId());

        List<DcvSession> dcvSessionsToUpdate = new ArrayList<>();
        for (DcvSession dcvSession : dcvSessions) {
            // Sessions already UNKNOWN are left out, so they are neither logged nor written again.
            if (dcvSession.getState() != DcvSession.State.UNKNOWN) {
                dcvSession.setState(DcvSession.State.UNKNOWN);
                dcvSessionsToUpdate.add(dcvSession);
                log.info("Dcv session {} state updated to {}.", dcvSession.getId(), dcvSession.getState());
            }
        }

        // When nothing changed, the DAO is not called at all, and the final log reports 0.
        if (!dcvSessionsToUpdate.isEmpty()) {
            dcvSessionDao.updateSessions(dcvSessionsToUpdate);
        }

        log.info("{} dcv sessions updated", dcvSessionsToUpdate.size());
    }
}
