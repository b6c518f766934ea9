package dcv.sm.filters;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.util.concurrent.RateLimiter;

import dcv.sm.utils.CacheBuilderFactory;
import dcv.sm.utils.RateLimiterFactory;

import java.time.Duration;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for implementing throttling on incoming requests on a per address and API basis.
 * To avoid maintaining an ever increasing RateLimiter cache this implementation:
 * <ul>
 * <li>sets an expire time for the RateLimiters</li>
 * <li>sets a max size after which the cache is cleaned up</li>
 * </ul>
 * <p>
 * If EnableThrottlingForwardedHeader is enabled the last IP address listed in {@code X-Forwarded-For} header will be used to determine
 * remote IP address; if not present the request's remote address is used, or a default address if that is blank too.
 * <p>
 * If cache is full requests from new addresses are throttled.
 */
@Slf4j
public abstract class ThrottlingFilter implements ContainerRequestFilter {
    private static final String DEFAULT_ADDRESS = "aDefaultAddress";
    private static final String X_FORWARDED_FOR = "X-Forwarded-For";


    @Context
    private HttpServletRequest mHttpRequest;

    private static final Duration EXPIRE_RATE_LIMITER_DURATION = Duration.ofMillis(1500);
    private static final int DEFAULT_CACHE_MAX_SIZE = 10000;

    private final int mRequestsPerSecond;
    private final RateLimiterFactory mRateLimiterFactory;
    private final APINameGetter mApiNameGetter;
    private final Cache<String, RateLimiter> mRateLimiters;

    private volatile int mCacheMaxSize = DEFAULT_CACHE_MAX_SIZE;
    private volatile boolean mUseForwardedForHeader;


    /**
     * Constructor.
     *
     * @param rateLimiterFactory     to create RateLimiters
     * @param requestsPerSecond      number of allowed request permits per second. Must be a positive number.
     * @param cacheBuilderFactory    the cache builder
     * @param apiNameGetter          instance used to get the current API name.
     * @param useForwardedForHeader  if set to true will use {@code X-Forwarded-For} to determine source IP address.
     */
    public ThrottlingFilter(final RateLimiterFactory rateLimiterFactory,
                            final int requestsPerSecond,
                            final CacheBuilderFactory cacheBuilderFactory,
                            final APINameGetter apiNameGetter,
                            final boolean useForwardedForHeader) {
        checkArgument(rateLimiterFactory != null, "rateLimiterFactory is null.");
        checkArgument(requestsPerSecond > 0, "requestsPerSecond is a negative number or zero.");
        checkArgument(cacheBuilderFactory != null, "cacheBuilderFactory is null.");
        checkArgument(apiNameGetter != null, "apiNameGetter is null.");

        mRateLimiterFactory = rateLimiterFactory;
        mRequestsPerSecond = requestsPerSecond;
        mRateLimiters = cacheBuilderFactory.newCacheBuilder()
                .expireAfterAccess(EXPIRE_RATE_LIMITER_DURATION)
                .build();
        mApiNameGetter = apiNameGetter;
        mUseForwardedForHeader = useForwardedForHeader;
    }

    @VisibleForTesting
    void setUseForwardedForHeader(final boolean useForwardedForHeader) {
        mUseForwardedForHeader = useForwardedForHeader;
    }

    @VisibleForTesting
    void setHttpServletRequest(final HttpServletRequest request) {
        mHttpRequest = request;
    }

    /**
     * Sets a value for the rate limiters cache size.
     * @param cacheMaxSize must be a positive value.
     */
    @VisibleForTesting
    void setCacheMaxSize(final int cacheMaxSize) {
        mCacheMaxSize = cacheMaxSize;
    }

    @Override
    public void filter(final ContainerRequestContext containerRequestContext) {
        checkArgument(containerRequestContext != null, "containerRequestContext is null.");

        log.debug("Processing throttling for {}.", mHttpRequest);
        cleanUpCacheIfNeeded();

        final Optional<String> apiName = mApiNameGetter.getAPIName(containerRequestContext);
        if (!apiName.isPresent()) {
            log.warn("Could not get api name. Skipping throttling.");
            return;
        }

        final String remoteAddress = getRemoteAddress();
        final String rateLimiterKey = buildCacheKey(remoteAddress, apiName.get());
        RateLimiter rateLimiter = mRateLimiters.getIfPresent(rateLimiterKey);
        if (rateLimiter == null && mRateLimiters.size() >= mCacheMaxSize) {
            log.info("Rate limiters cache is full cannot accept request from new addresses.");
            throttle(remoteAddress, containerRequestContext);
            return;
        }

        if (rateLimiter == null) {
            rateLimiter = mRateLimiterFactory.newRateLimiter(mRequestsPerSecond);
            final RateLimiter rateLimiterInCache = mRateLimiters.asMap().putIfAbsent(rateLimiterKey, rateLimiter);
            if (rateLimiterInCache != null) {
                rateLimiter = rateLimiterInCache;
            }
        }

        if (!rateLimiter.tryAcquire()) {
            throttle(remoteAddress, containerRequestContext);
        } else {
            log.debug("No throttling for '{}'.", rateLimiterKey);
        }
    }

    /**
     * Rejects request with 429 code.
     *
     * @param remoteAddress           address the request came from
     * @param containerRequestContext request to reject
     */
    private void throttle(final String remoteAddress, final ContainerRequestContext containerRequestContext) {
        String path = "N/A";
        if (containerRequestContext.getUriInfo() != null) {
            path = containerRequestContext.getUriInfo().getPath();
        }

        log.info("Throttling request method:{} path:{} for address {}.",
                containerRequestContext.getMethod(),
                path,
                remoteAddress);
        containerRequestContext.abortWith(Response.status(Response.Status.TOO_MANY_REQUESTS).build());
    }

    private void cleanUpCacheIfNeeded() {
        log.debug("Rate limiters caches size is {}.", mRateLimiters.size());

        if (mRateLimiters.size() > mCacheMaxSize) {
            log.info("Cleaning up cache, reached size of {}.", mCacheMaxSize);
            mRateLimiters.cleanUp();
        }
    }

    /**
     * Gets address from current http servlet request. <br>
     * If EnableThrottlingForwardedHeader is true will use {@code X-Forwarded-For} header for address.
     *
     * @return address or a default value.
     */
    private String getRemoteAddress() {
        if (mHttpRequest == null) {
            return DEFAULT_ADDRESS;
        }

        if (mUseForwardedForHeader) {
            final String remoteAddress = getForwardedForAddress();
            if (StringUtils.isNotBlank(remoteAddress)) {
                log.debug("Found address {} from {}.", remoteAddress, X_FORWARDED_FOR);
                return remoteAddress;
            }
        }

        final String remoteAddress = mHttpRequest.getRemoteAddr();
        if (StringUtils.isBlank(remoteAddress)) {
            return DEFAULT_ADDRESS;
        }

        return remoteAddress;
    }

    private String buildCacheKey(final String remoteAddress, final String apiName) {
        return remoteAddress + " " + apiName;
    }

    /**
     * Gets address from {@code X-Forwarded-For} header. If blank will return null.
     *
     * @return may return null.
     */
    private String getForwardedForAddress() {
        log.debug("Using {} header.", X_FORWARDED_FOR);

        final String forwardedForHeader = mHttpRequest.getHeader(X_FORWARDED_FOR);
        if (StringUtils.isBlank(forwardedForHeader)) {
            log.debug("{} is blank.", X_FORWARDED_FOR);
            return null;
        }

        log.debug("Found {} header: {}.", X_FORWARDED_FOR, forwardedForHeader);
        return getLastIp(forwardedForHeader);
    }

    private String getLastIp(final String forwardedForHeader) {
        int idx = forwardedForHeader.lastIndexOf(",");
        if (idx >= 0) {
            return forwardedForHeader.substring(idx + 1).trim();
        } else {
            return forwardedForHeader.trim();
        }
    }
}
