/*
 * Picks one of the candidate dcv servers at random for a new session. It returns an empty result
 * when the candidate list is null or empty.
 */
package dcv.sm.placer;

import dcv.sm.js2p.DcvServer;

import io.swagger.model.CreateSessionRequestData;

import java.util.ArrayList;
import java.util.Optional;
import java.util.Random;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class RandomPlacementStrategy implements PlacementStrategy {

    @Inject
    public RandomPlacementStrategy() {

    }

    @Override
    public Optional<DcvServer> placeSession(CreateSessionRequestData createSessionRequestData, ArrayList<DcvServer> dcvServerArrayList) {
        if (CollectionUtils.isEmpty(dcvServerArrayList)) {
            return Optional.empty();
        }
        final Random random = new Random();
        // nextInt(size) yields an index from 0 to size minus 1, so with three servers each has a
        // one-in-three chance. A null element at the chosen index gives an empty result.
        return Optional.ofNullable(dcvServerArrayList.get(random.nextInt(dcvServerArrayList.size())));
    }
}
