/*
 * Keeps DCV host records in a distributed Ignite cache keyed by DCV server id. The constructor
 * builds the cache configuration once, and each update fetches or creates the cache from it before
 * writing.
 */
package dcv.sm.dao.ignite;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.DcvHostDao;
import dcv.sm.model.DcvHostHolder;

import javax.inject.Inject;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.cache.affinity.rendezvous.RendezvousAffinityFunction;
import org.apache.ignite.configuration.CacheConfiguration;

public class DcvHostDaoIgnite extends BaseDaoIgnite<DcvHostHolder> implements DcvHostDao {

  private static final String DCV_HOST_CACHE = "dcvHost";

  private final Ignite mIgnite;
  private final CacheConfiguration<String, DcvHostHolder> mCacheConfiguration;
  private final BrokerConfiguration mBrokerConfiguration;

  @Inject
  public DcvHostDaoIgnite(Ignite ignite, BrokerConfiguration brokerConfiguration) {
    Preconditions.checkArgument(ignite != null, "ignite is null.");
    Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");

    mIgnite = ignite;
    mBrokerConfiguration = brokerConfiguration;
    // Must run after mBrokerConfiguration is assigned, because building the configuration reads
    // its backup count.
    mCacheConfiguration = buildCacheConfiguration();
  }

  private CacheConfiguration<String, DcvHostHolder> buildCacheConfiguration() {

    CacheConfiguration<String, DcvHostHolder> cacheCfg = new CacheConfiguration<>();

    cacheCfg.setName(DCV_HOST_CACHE);
    cacheCfg.setAffinity(new RendezvousAffinityFunction());
    cacheCfg.setAtomicityMode(CacheAtomicityMode.ATOMIC);
    // Puts return once the primary node has written; backup copies are updated without waiting.
    cacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.PRIMARY_SYNC);
    // A count of 1 keeps one extra copy of each entry on another node.
    cacheCfg.setBackups(mBrokerConfiguration.getBackupCount());

    return cacheCfg;
  }

  @Override
  public void updateDcvHost(DcvHostHolder dcvHostHolder) {
    Preconditions.checkArgument(dcvHostHolder != null, "dcvHostHolder is null.");
    // A holder with an existing server id overwrites the earlier entry.
    getCache().put(dcvHostHolder.getDcvServerId(), dcvHostHolder);
  }

  @Override
  @VisibleForTesting
  IgniteCache<String, DcvHostHolder> getCache() {
    // Runs on every access; if a cache named "dcvHost" already exists, it is returned as is.
    return mIgnite.getOrCreateCache(mCacheConfiguration);
  }
}
