/*
 * Keeps the latest screenshot of each session in an Ignite cache keyed by session id. The
 * constructor checks its collaborators and builds one cache configuration. Every operation then
 * fetches the cache through getCache, which creates the cache from that configuration on first
 * use. updateSessionScreenshot validates the screenshot and overwrites the entry.
 */
package dcv.sm.dao.ignite;

import static com.google.common.base.Preconditions.checkArgument;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.DcvSessionScreenshotDao;
import dcv.sm.js2p.DcvSessionScreenshot;

import java.util.concurrent.TimeUnit;

import javax.cache.expiry.Duration;
import javax.cache.expiry.ModifiedExpiryPolicy;
import javax.inject.Inject;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.cache.affinity.rendezvous.RendezvousAffinityFunction;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Ignite implementation of the {@linkplain DcvSessionScreenshotDao}.
 *
 * Stores screenshots off-heap in a dedicated data region without backups. Sets the expiry policy and eager TTL so
 * that screenshots are removed once they have not been modified for the configured duration.
 */
public class DcvSessionScreenshotDaoIgnite extends BaseDaoIgnite<DcvSessionScreenshot> implements DcvSessionScreenshotDao {

    /**
     * Cache name passed to getOrCreateCache; every caller using this name reaches the same
     * cluster-wide cache.
     */
    private static final String CACHE_NAME = "dcvSessionScreenshots";

    private final Ignite mIgnite;
    private final CacheConfiguration<String, DcvSessionScreenshot> mCacheConfiguration;
    private final BrokerConfiguration mBrokerConfiguration;

    @Inject
    public DcvSessionScreenshotDaoIgnite(final Ignite ignite, final BrokerConfiguration brokerConfiguration) {
        checkArgument(ignite != null, "ignite is null.");
        checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");

        mIgnite = ignite;
        mBrokerConfiguration = brokerConfiguration;
        // Must run after mBrokerConfiguration is assigned, because buildCacheConfiguration reads
        // the expiry duration from it.
        mCacheConfiguration = buildCacheConfiguration();
    }

    private CacheConfiguration<String, DcvSessionScreenshot> buildCacheConfiguration() {

        final CacheConfiguration<String, DcvSessionScreenshot> cacheCfg = new CacheConfiguration<>();
        cacheCfg.setName(CACHE_NAME);
        cacheCfg.setAffinity(new RendezvousAffinityFunction());

        // With PRIMARY_SYNC and zero backups, a put returns once the primary node has written it,
        // and that node holds the only copy of the entry.
        cacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.PRIMARY_SYNC);
        cacheCfg.setBackups(0);
        cacheCfg.setDataRegionName("SessionScreenshot");
        // expire entries once the configured duration has passed since their last modification
        cacheCfg.setExpiryPolicyFactory(
                ModifiedExpiryPolicy.factoryOf(new Duration(TimeUnit.MILLISECONDS, mBrokerConfiguration.getSessionScreenshotExpireDuration().toMillis())));
        // Eager TTL makes Ignite purge expired screenshots in the background instead of only when
        // they are next read.
        cacheCfg.setEagerTtl(true);
        cacheCfg.setOnheapCacheEnabled(false);

        return cacheCfg;
    }

    @Override
    IgniteCache<String, DcvSessionScreenshot> getCache() {
        // Returns the existing cache if one with this name exists, otherwise creates it from the
        // prepared configuration.
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }

    @Override
    public void updateSessionScreenshot(final DcvSessionScreenshot dcvSessionScreenshot) {
        checkArgument(dcvSessionScreenshot != null, "dcvSessionScreenshot is null.");
        checkArgument(isNotBlank(dcvSessionScreenshot.getSessionId()), "dcvSessionScreenshot.getSessionId() is blank.");

        // Replaces any earlier screenshot for the same session id, and the write restarts its
        // expiry countdown.
        getCache().put(dcvSessionScreenshot.getSessionId(), dcvSessionScreenshot);
    }
}
