package dcv.sm.utils;

import com.google.common.util.concurrent.RateLimiter;

public class RateLimiterFactory {

    /**
     * See RateLimiter.
     *
     * @param requestsPerSecond the max number of requests allowed per second
     * @return a RateLimiter allowing the given number of requests per second
     */
    public RateLimiter newRateLimiter(long requestsPerSecond) {
        return RateLimiter.create(requestsPerSecond);
    }
}
