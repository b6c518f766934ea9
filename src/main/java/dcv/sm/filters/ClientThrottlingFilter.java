/*
 * Configures the shared throttling logic for Client API requests by passing every argument on to
 * ThrottlingFilter.
 */
package dcv.sm.filters;

import dcv.sm.utils.CacheBuilderFactory;
import dcv.sm.utils.RateLimiterFactory;

import javax.annotation.Priority;

/**
 * Filter for the Client API throttling.
 */
@Priority(2)
public class ClientThrottlingFilter extends ThrottlingFilter {

    public ClientThrottlingFilter(RateLimiterFactory rateLimiterFactory, int requestsPerSecond,
                                  CacheBuilderFactory cacheBuilderFactory, APINameGetter apiNameGetter,
                                  boolean enableThrottlingForwardedHeader) {
        // Unlike the Agent and Gateway filters, this one takes the forwarded-header option from
        // the caller rather than fixing it to false.
        super(rateLimiterFactory, requestsPerSecond, cacheBuilderFactory, apiNameGetter, enableThrottlingForwardedHeader);
    }

}
