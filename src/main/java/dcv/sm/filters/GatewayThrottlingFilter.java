/*
 * Configures the shared throttling logic for Gateway API requests by passing its arguments on to
 * ThrottlingFilter.
 */
package dcv.sm.filters;

import dcv.sm.utils.CacheBuilderFactory;
import dcv.sm.utils.RateLimiterFactory;

import javax.annotation.Priority;

/**
 * Filter for the Gateway API throttling.
 */
@Priority(2)
public class GatewayThrottlingFilter extends ThrottlingFilter {

    public GatewayThrottlingFilter(
            RateLimiterFactory rateLimiterFactory, int requestsPerSecond, CacheBuilderFactory cacheBuilderFactory,
            APINameGetter apiNameGetter) {
        // The forwarded-header option is fixed to false, as in the Agent filter.
        super(rateLimiterFactory, requestsPerSecond, cacheBuilderFactory, apiNameGetter, false);
    }

}
