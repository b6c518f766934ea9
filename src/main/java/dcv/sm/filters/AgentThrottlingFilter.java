/*
 * Configures the shared throttling logic for Agent API requests by passing every argument on to
 * ThrottlingFilter.
 */
package dcv.sm.filters;

import dcv.sm.utils.CacheBuilderFactory;
import dcv.sm.utils.RateLimiterFactory;

import javax.annotation.Priority;

/**
 * Filter for the Agent API throttling.
 */
@Priority(2)
@Throttling
public class AgentThrottlingFilter extends ThrottlingFilter {

    public AgentThrottlingFilter(
            RateLimiterFactory rateLimiterFactory, int requestsPerSecond, CacheBuilderFactory cacheBuilderFactory,
            APINameGetter apiNameGetter) {
        // The final false fixes the forwarded-header option off, which ClientThrottlingFilter
        // instead takes from its caller.
        super(rateLimiterFactory, requestsPerSecond, cacheBuilderFactory, apiNameGetter, false);
    }

}
