/*
 * Keeps DCV session screenshots in a Guava cache held in memory, keyed by session id, with a size
 * limit and time-based expiry, and backs it with a DAO. Writes go either to the cache alone or to
 * both the cache and the DAO. Reads check the cache for each id, collect the misses, fetch them
 * from the DAO in one batch call and copy the valid results back into the cache. A screenshot
 * counts as valid only if its timing fields are present and it does not need a ramp-up refresh.
 * One TimeProvider drives both the cache ticker and the freshness checks, so expiry and validity
 * use the same clock.
 */
package dcv.sm.business;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import dcv.sm.BrokerConfiguration;
import dcv.sm.concurrent.FutureUtils;
import dcv.sm.dao.DcvSessionScreenshotDao;
import dcv.sm.js2p.DcvSessionScreenshot;
import dcv.sm.utils.TimeProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SessionScreenshotCacheManager {

    /**
     * Fixed amount added to every entry's weight, so even an entry with short strings still counts
     * against the cache limit.
     */
    private static final int ENTRY_WEIGHT_OVERHEAD_BYTES = 16;

    private final Cache<String, DcvSessionScreenshot> mSessionScreenshotsCache;

    private final TimeProvider mTimeProvider;

    private final BrokerConfiguration mBrokerConfiguration;

    private final DcvSessionScreenshotDao mDcvSessionScreenshotDao;

    private final FutureUtils mFutureUtils;

    public SessionScreenshotCacheManager(final TimeProvider timeProvider, final BrokerConfiguration brokerConfiguration,
                                         final CacheBuilder<Object, Object> cacheBuilder,
                                         final DcvSessionScreenshotDao dcvSessionScreenshotDao, final FutureUtils futureUtils) {
        Preconditions.checkArgument(timeProvider != null, "timeProvider is null.");
        Preconditions.checkArgument(cacheBuilder != null, "cacheBuilder is null.");
        Preconditions.checkArgument(dcvSessionScreenshotDao != null, "dcvSessionScreenshotDao is null.");
        Preconditions.checkArgument(futureUtils != null, "futureUtils is null.");

        checkBrokerConfiguration(brokerConfiguration);

        mTimeProvider = timeProvider;
        mBrokerConfiguration = brokerConfiguration;
        // Guava needs maximumWeight and weigher set together. With expireAfterWrite, every put
        // restarts the entry's lifetime, including the re-put from the DAO in
        // getScreenshotsFromCaches. The injected ticker lets expiry follow the TimeProvider's
        // clock rather than the system clock.
        mSessionScreenshotsCache = cacheBuilder
                .expireAfterWrite(brokerConfiguration.getSessionScreenshotExpireDuration())
                .maximumWeight(brokerConfiguration.getSessionScreenshotLocalCacheMaxSizeBytes())
                .weigher(this::cacheEntrySize)
                .ticker(mTimeProvider.ticker())
                .build();

        mDcvSessionScreenshotDao = dcvSessionScreenshotDao;

        mFutureUtils = futureUtils;
    }

    private void checkBrokerConfiguration(final BrokerConfiguration brokerConfiguration) {
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(brokerConfiguration.getSessionScreenshotExpireDuration() != null,
                "brokerConfiguration.getSessionScreenshotExpireDuration() is null.");
        Preconditions.checkArgument(brokerConfiguration.getSessionScreenshotLocalCacheMaxSizeBytes() > 0,
                "brokerConfiguration.getSessionScreenshotLocalCacheMaxSizeBytes() is not a positive number.");
    }

    /**
     * Estimates an entry's weight by adding string lengths, which are character counts rather than
     * bytes. StringUtils.length counts null as 0, and the image format and broker properties are
     * not counted. Example: key "s1" (2) + sessionId "s1" (2) + imageData of 1000 chars +
     * creationTime of 13 digits + 16 gives 1033.
     */
    private int cacheEntrySize(final String key, final DcvSessionScreenshot value) {
        return key.length()
                + StringUtils.length(value.getSessionId())
                + StringUtils.length(value.getImageData())
                + StringUtils.length(value.getCreationTime())
                + ENTRY_WEIGHT_OVERHEAD_BYTES;
    }

    /**
     * Throws IllegalArgumentException on the first failed check. The creation time is only
     * required to be non-blank here, but isScreenshotOlderThanDuration later parses it as
     * milliseconds.
     */
    private void checkScreenshot(final DcvSessionScreenshot dcvSessionScreenshot) {
        Preconditions.checkArgument(dcvSessionScreenshot != null, "dcvSessionScreenshot is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvSessionScreenshot.getSessionId()),
                "dcvSessionScreenshot.getSessionId() is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvSessionScreenshot.getImageData()),
                "dcvSessionScreenshot.getImageData() is blank.");
        Preconditions.checkArgument(dcvSessionScreenshot.getImageFormat() != null,
                "dcvSessionScreenshot.getImageFormat() is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvSessionScreenshot.getCreationTime()),
                "dcvSessionScreenshot.getCreationTime() is blank.");

        Preconditions.checkArgument(dcvSessionScreenshot.getBrokerReservedProperties() != null,
                "dcvSessionScreenshot.getBrokerReservedProperties() is null.");
        Preconditions.checkArgument(dcvSessionScreenshot.getBrokerReservedProperties().getSessionCreationTime() != null,
                "dcvSessionScreenshot.getBrokerReservedProperties().getSessionCreationTime() is null.");
        Preconditions.checkArgument(dcvSessionScreenshot.getBrokerReservedProperties().getSessionCreationTime() > 0,
                "dcvSessionScreenshot.getBrokerReservedProperties().getSessionCreationTime() is not a positive number.");
    }

    /**
     * Updates the screenshot in the local cache. May evict other entries if the set max size is exceeded.
     */
    public void updateScreenshotInLocalCache(final DcvSessionScreenshot dcvSessionScreenshot) {
        // Validation comes before the put, so this path never caches a screenshot without the
        // fields the freshness checks read. The DAO is not touched here.
        checkScreenshot(dcvSessionScreenshot);

        mSessionScreenshotsCache.put(dcvSessionScreenshot.getSessionId(), dcvSessionScreenshot);
    }

    /**
     * Adds or updates the screenshot in the local cache and in the dao.
     */
    public void updateScreenshotInCaches(final DcvSessionScreenshot dcvSessionScreenshot) {
        checkScreenshot(dcvSessionScreenshot);

        // The cache is written before the DAO. If the DAO call throws, the cache already holds the
        // new screenshot.
        mSessionScreenshotsCache.put(dcvSessionScreenshot.getSessionId(), dcvSessionScreenshot);
        mDcvSessionScreenshotDao.updateSessionScreenshot(dcvSessionScreenshot);

        log.info("Dcv session screenshot added in local cache and dao: {}.", dcvSessionScreenshot.getSessionId());
        log.debug("Dcv session screenshot added in local cache and dao: {}.", dcvSessionScreenshot);
    }

    /**
     * Retrieves a list of session screenshots from local cache with fallback to dao.
     *
     * @return A list of dcv session screenshots.
     */
    public List<DcvSessionScreenshot> getScreenshotsFromCaches(final Set<String> dcvSessionIds) {
        Preconditions.checkArgument(dcvSessionIds != null, "dcvSessionIds is null.");

        // Cache hits are added in the set's iteration order, and DAO hits are appended after all
        // of them.
        final List<DcvSessionScreenshot> result = new ArrayList<>(dcvSessionIds.size());

        final Set<String> screenshotIdsNotFound = new HashSet<>();

        for (final String dcvSessionId : dcvSessionIds) {
            log.info("Looking for session screenshot in local cache: {}.", dcvSessionId);
            // Each id gets its own try, so a failing lookup, such as parsing a non-numeric
            // creation time, is logged and skipped. That id is then neither returned nor added to
            // the DAO batch.
            try {
                final DcvSessionScreenshot dcvSessionScreenshot = getScreenshotFromLocalCache(dcvSessionId);
                if (dcvSessionScreenshot == null) {
                    screenshotIdsNotFound.add(dcvSessionId);
                } else {
                    result.add(dcvSessionScreenshot);
                }
            } catch (Exception e) {
                log.error("An error occurred while trying to get the dcv session screenshot from local cache for "
                        + dcvSessionId + ".Skipping this dcv session screenshot.", e);
            }
        }

        // The DAO is queried only when there were misses, and all missed ids go in one getByKeys
        // call.
        if (!screenshotIdsNotFound.isEmpty()) {
            log.info("Looking for session screenshot in dao: {}.", screenshotIdsNotFound);
            final Collection<DcvSessionScreenshot> dcvSessionScreenshots = mDcvSessionScreenshotDao
                    .getByKeys(screenshotIdsNotFound);
            // Ids the DAO does not return are simply absent from the result. Elements that fail
            // validation, including null ones, are logged but neither cached nor returned.
            dcvSessionScreenshots.forEach(screenshot -> {
                if (isDcvSessionScreenshotValid(screenshot)) {
                    log.info("Dcv session screenshot found in dao: {}.", screenshot.getSessionId());

                    // Re-caching the DAO result lets later reads for this id skip the DAO until it
                    // expires or is evicted by weight.
                    mSessionScreenshotsCache.put(screenshot.getSessionId(), screenshot);
                    log.debug("Dcv session screenshot added to local cache: {}.", screenshot.getSessionId());

                    result.add(screenshot);
                } else {
                    final String sessionId = screenshot != null ? screenshot.getSessionId() : "N/A";
                    log.info("Dcv session screenshot found in dao but not valid: {}.", sessionId);
                    log.debug("Dcv session screenshot found in dao but not valid: {}.", screenshot);
                }
            });
        }

        return result;
    }

    /**
     * Returns null both for a miss and for a stale entry, so the caller sends either case to the
     * DAO.
     */
    private DcvSessionScreenshot getScreenshotFromLocalCache(final String dcvSessionId) {
        final DcvSessionScreenshot dcvSessionScreenshot = mSessionScreenshotsCache.getIfPresent(dcvSessionId);

        if (dcvSessionScreenshot == null) {
            return null;
        }

        if (isDcvSessionScreenshotValid(dcvSessionScreenshot)) {
            log.info("Dcv session screenshot found in local cache: {}.", dcvSessionId);
            return dcvSessionScreenshot;
        }

        log.info("Dcv session found in local cache but it is invalid: {}.", dcvSessionScreenshot.getSessionId());
        log.debug("Dcv session found in local cache but it is invalid: {}.", dcvSessionScreenshot);

        // Removing the stale entry means the next lookup misses outright instead of validating it
        // again.
        mSessionScreenshotsCache.invalidate(dcvSessionId);
        log.info("Dcv session invalidated in local cache: {}.", dcvSessionId);

        return null;
    }

    /**
     * These null checks matter for DAO results, which never pass through checkScreenshot.
     * Short-circuit order ensures shouldRefreshScreenshot only runs once the fields it reads are
     * present.
     */
    private boolean isDcvSessionScreenshotValid(final DcvSessionScreenshot dcvSessionScreenshot) {
        return dcvSessionScreenshot != null
                && StringUtils.isNotBlank(dcvSessionScreenshot.getCreationTime())
                && dcvSessionScreenshot.getBrokerReservedProperties() != null
                && dcvSessionScreenshot.getBrokerReservedProperties().getSessionCreationTime() != null
                && !shouldRefreshScreenshot(dcvSessionScreenshot);
    }

    /**
     * A refresh is required only while the session is within the ramp-up duration of its creation
     * and the screenshot is older than the ramp-up expiry. Example: ramp-up 10 min, expiry 1 min.
     * A session created 5 min ago with a 2-min-old screenshot needs a refresh. Once the session is
     * 15 min old, it never does, and the screenshot's local age is then bounded only by the
     * cache's expireAfterWrite.
     */
    private boolean shouldRefreshScreenshot(final DcvSessionScreenshot dcvSessionScreenshot) {
        boolean result = !isSessionOlderThanDuration(dcvSessionScreenshot, mBrokerConfiguration.getSessionScreenshotRamUpDuration())
                && isScreenshotOlderThanDuration(dcvSessionScreenshot,
                mBrokerConfiguration.getSessionScreenshotExpireDuringRamUpDuration());
        if (result) {
            log.info("Dcv session screenshot must be refreshed: session creation time {}, screenshot creation time {}.",
                    dcvSessionScreenshot.getBrokerReservedProperties().getSessionCreationTime(),
                    dcvSessionScreenshot.getCreationTime());
        }
        return result;
    }

    private boolean isScreenshotOlderThanDuration(final DcvSessionScreenshot dcvSessionScreenshot,
                                                  final Duration duration) {
        final String creationTime = dcvSessionScreenshot.getCreationTime();
        // Treated as epoch milliseconds, to match currentTimeMillis. A non-numeric value throws
        // NumberFormatException.
        final long creationMillis = Long.parseLong(creationTime);

        return isTimeOlderThanDuration(creationMillis, duration);
    }

    private boolean isSessionOlderThanDuration(final DcvSessionScreenshot dcvSessionScreenshot,
                                               final Duration duration) {
        return isTimeOlderThanDuration(dcvSessionScreenshot.getBrokerReservedProperties().getSessionCreationTime(),
                duration);
    }

    /**
     * Strictly older: the time plus the duration must fall before now. Example: time 1000 ms,
     * duration 500 ms. At now = 1500 the result is false; at 1501 it is true.
     */
    private boolean isTimeOlderThanDuration(final long timeMillis, final Duration duration) {
        final long cutoffMillis = timeMillis + duration.toMillis();
        final long nowMillis = mTimeProvider.currentTimeMillis();
        return cutoffMillis < nowMillis;
    }
}
