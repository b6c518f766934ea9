package dcv.sm.metrics;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.list.UnmodifiableList;

/**
 * This class represents stats on the broker APIs. For every broker API, it captures the request time.
 */
public class BrokerApiStats
{
    /**
     * Max number of requests we should store.
     */
    private static final int MAX_REQUESTS = 100000;

    /**
     * A map of all the broker APIs where the key is the broker API , value is a list of the request time.
     */
    private volatile Map<BrokerAPI, List<Double>> requestTimesByApi;

    /**
     * Default contructor.
     */
    public BrokerApiStats()
    {
        // Every BrokerAPI value gets its list here, and no list is ever replaced, so later get()
        // calls never return null and each list can serve as its own lock.
        requestTimesByApi = new ConcurrentHashMap<>();

        for (BrokerAPI brokerApi : BrokerAPI.values())
        {
            requestTimesByApi.put(brokerApi, new ArrayList<>());
        }
    }

    /**
     * Add a request time to a broker API.
     *
     * @param brokerApi The broker API. Not <code>null</code>.
     * @param took      The request time in millis. The request took should be >= 0.
     *
     */
    public void addAPIRequest(final BrokerAPI brokerApi, final long took)
    {
        Preconditions.checkArgument(brokerApi != null, "brokerApi is null.");
        Preconditions.checkArgument(took >= 0, "took is negative.");

        List<Double> requests = requestTimesByApi.get(brokerApi);
        // The list is a plain ArrayList, so every read and write locks on this same list instance.
        synchronized (requests)
        {
            // Check max requests we should store.
            if (requests.size() >= MAX_REQUESTS)
            {
                // At the cap the whole history is dropped, not just the oldest entry, so the next
                // request starts a new list of one entry.
                requests.clear();
            }

            requests.add((double) took);
        }
    }

    /**
     * Reset the state for all the requests APIs.
     */
    public void reset()
    {
        for (List<Double> requests : requestTimesByApi.values())
        {
            synchronized (requests)
            {
                requests.clear();
            }
        }
    }

    /**
     * Get the request time for a broker API.
     *
     * @param brokerApi The broker api. Not <code>null</code>.
     *
     * @return List Immutable list of the given broker API request times.
     */
    public List<Double> getRequestsForApi(final BrokerAPI brokerApi)
    {
        Preconditions.checkArgument(brokerApi != null, "brokerApi is null.");

        final List<Double> requests = requestTimesByApi.get(brokerApi);
        synchronized (requests)
        {
            // The copy is taken under the lock, so callers can iterate it without locking and do
            // not see later additions.
            return UnmodifiableList.unmodifiableList(new ArrayList<>(requests));
        }
    }
}
