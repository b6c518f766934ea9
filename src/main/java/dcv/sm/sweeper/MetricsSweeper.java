/*
 * Gathers node metrics and posts them to CloudWatch on each sweep. The DCV server ids known to the
 * agent manager are loaded from the DAO and fed into a fresh BrokerNodeStats, the local Ignite
 * node's metrics are added, and then node, broker API and certificate stats are posted. The broker
 * API and certificate stats are shared accumulators that each sweep resets afterwards, even when
 * posting fails or no CloudWatch logger is configured.
 */
package dcv.sm.sweeper;

import com.google.common.base.Preconditions;

import dcv.sm.agent.AgentManager;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.js2p.DcvServer;
import dcv.sm.metrics.BrokerApiStats;
import dcv.sm.metrics.BrokerNodeStats;
import dcv.sm.metrics.BrokerNodeStatsFactory;
import dcv.sm.metrics.CertificateStats;
import dcv.sm.metrics.CloudWatchMetricsLogger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.Ignite;

/**
 * This class implements a Sweeper that is responsible for collecting the DCV server, broker API and certificate
 * metrics and sending them to CloudWatch.
 */
@Slf4j
public class MetricsSweeper implements Sweeper {

    private final AgentManager mAgentManager;
    private final DcvServerDao mDcvServerDao;
    private final Ignite mIgnite;
    private final BrokerApiStats mBrokerApiStats;
    private final BrokerNodeStatsFactory mBrokerNodeStatsFactory;
    /**
     * May be null, since it is injected as nullable and not checked; when null, handleSweep does
     * nothing.
     */
    private final CloudWatchMetricsLogger mCloudWatchMetricsLogger;
    private final CertificateStats mCertificateStats;

    @Inject
    public MetricsSweeper(AgentManager agentManager, DcvServerDao dcvServerDao, Ignite ignite, BrokerApiStats brokerApiStats, BrokerNodeStatsFactory brokerNodeStatsFactory, CertificateStats certificateStats,
                          @Nullable CloudWatchMetricsLogger cloudWatchMetricsLogger) {
        Preconditions.checkArgument(agentManager != null, "agentManager is null.");
        Preconditions.checkArgument(dcvServerDao != null, "dcvServerDao is null.");
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerApiStats != null, "brokerApiStats is null.");
        Preconditions.checkArgument(brokerNodeStatsFactory != null, "brokerNodeStatsFactory is null.");
        Preconditions.checkArgument(certificateStats != null, "certificateStats is null.");

        mAgentManager = agentManager;
        mDcvServerDao = dcvServerDao;
        mIgnite = ignite;
        mBrokerApiStats = brokerApiStats;
        mBrokerNodeStatsFactory = brokerNodeStatsFactory;
        mCertificateStats = certificateStats;

        mCloudWatchMetricsLogger = cloudWatchMetricsLogger;
    }

    @Override
    public void sweep() {
        log.info("Starting to sweep.");

        // Any failure is logged instead of thrown, so the resets below still run on every sweep.
        try {
            handleSweep();
        } catch (Exception e) {
            log.error("An error occurred while processing metrics.", e);
        }

        // Resetting after every attempt means each post covers only the stats gathered since the
        // previous sweep, and anything gathered during a failed or skipped post is discarded.
        mBrokerApiStats.reset();
        mCertificateStats.reset();

        log.info("Sweep completed.");
    }

    private void handleSweep() {
        if (mCloudWatchMetricsLogger != null) {
            // The HashSet drops duplicate ids before the bulk lookup by key.
            Set<String> dcvServerIds = new HashSet<>(mAgentManager.getAllDcvServerIds());
            // A new BrokerNodeStats per sweep keeps server figures from earlier sweeps out of this
            // post.
            BrokerNodeStats brokerNodeStats = mBrokerNodeStatsFactory.newBrokerNodeStats();
            Collection<DcvServer> dcvServers = mDcvServerDao.getByKeys(dcvServerIds);
            for (DcvServer dcvServer : dcvServers) {
                brokerNodeStats.addServer(dcvServer);
            }
            // Node-level figures come from the local Ignite cluster node only, matching the
            // node-local scope of the server ids.
            brokerNodeStats.setMetricsFromIgniteNode(mIgnite.cluster().localNode());

            log.info("Processed {} dcv servers. Collected {}.", dcvServers.size(), brokerNodeStats);
            log.info("Posting metrics to CloudWatch.");
            mCloudWatchMetricsLogger.postMetrics(brokerNodeStats, mBrokerApiStats);
            mCloudWatchMetricsLogger.postCertificateMetrics(mIgnite.cluster().localNode(), mCertificateStats);
            log.info("Metrics posted to CloudWatch.");
        }
    }
}
