/*
 * Accumulates one broker node's figures for metrics. addServer is called once per DCV server and
 * adds to the server, ready-server and session counters. setMetricsFromIgniteNode overwrites CPU
 * load, heap and non-heap memory and the address from an Ignite cluster node. The counters only
 * grow and there is no reset, so an instance holds the totals of every server ever added to it.
 * CloudWatchMetricsLogger.postMetrics reads everything back through the getters.
 */
package dcv.sm.metrics;

import com.google.common.base.Preconditions;

import dcv.sm.js2p.DcvServer;
import dcv.sm.utils.BrokerNodeUtils;

import org.apache.ignite.cluster.ClusterNode;

/**
 * Class for capturing metrics about a broker node.
 */
public class BrokerNodeStats
{
    private long mNumberOfDcvServers = 0L;

    /**
     * Counts only servers whose state is READY; because each increment happens alongside one of
     * mNumberOfDcvServers, it never exceeds that counter.
     */
    private long mNumberOfReadyDcvServers = 0L;

    /**
     * These three are sums of the per-server counts read from broker reserved properties; servers
     * without those properties add nothing to them.
     */
    private long mNumberOfDcvSessions = 0L;

    private long mNumberOfConsoleDcvSessions = 0L;

    private long mNumberOfVirtualDcvSessions = 0L;

    /**
     * CPU load scaled to a percentage, so an Ignite fraction of 0.37 becomes 37.0; a negative
     * reading stays negative, and postMetrics then leaves the CPU metric out.
     */
    private double mCurrentCpuLoad = 0L;

    private long mHeapMemoryUsed = 0L;

    private long mOffHeapMemoryUsed = 0L;

    /**
     * Null until setMetricsFromIgniteNode runs; it becomes the Broker Address dimension value.
     */
    private String mAddress;

    public void addServer(final DcvServer dcvServer)
    {
        Preconditions.checkArgument(dcvServer != null,"dcvServer is null.");

        // Counted before the early return below, so a server without reserved properties still
        // counts as a server.
        mNumberOfDcvServers++;

        if ((dcvServer.getServerState() != null) &&
                (dcvServer.getServerState() == DcvServer.ServerState.READY))
        {
            mNumberOfReadyDcvServers++;
        }

        // Without reserved properties there are no session counts to read, and the helpers below
        // would dereference null.
        if (dcvServer.getBrokerReservedProperties() == null)
        {
            return;
        }

        mNumberOfDcvSessions += getSessionCount(dcvServer);
        mNumberOfConsoleDcvSessions += getConsoleSessionCount(dcvServer);
        mNumberOfVirtualDcvSessions += getVirtualSessionCount(dcvServer);
    }

    /**
     * Fetch stats that we need from ignite's node metrics: CPU load (as a percentage), heap and non heap memory
     * used, and the broker address.
     *
     * @param clusterNode The ignite cluster node. Not <code>null</code>.
     */
    public void setMetricsFromIgniteNode(final ClusterNode clusterNode)
    {
        // Must run before getAddress is used to build dimensions, otherwise the address is still
        // null.
        Preconditions.checkArgument(clusterNode != null,"clusterNode is null.");

        mCurrentCpuLoad = clusterNode.metrics().getCurrentCpuLoad() * 100;
        mHeapMemoryUsed = clusterNode.metrics().getHeapMemoryUsed();
        mOffHeapMemoryUsed = clusterNode.metrics().getNonHeapMemoryUsed();

        mAddress = BrokerNodeUtils.getBrokerAddressFromClusterNode(clusterNode);
    }

    public double getCurrentCpuLoad()
    {
        return mCurrentCpuLoad;
    }

    public long getHeapMemoryUsed()
    {
        return mHeapMemoryUsed;
    }

    public long getOffHeapMemoryUsed()
    {
        return mOffHeapMemoryUsed;
    }

    /**
     * A null count is read as zero, so a server that reports only a total session count adds 0 to
     * the console and virtual counters.
     */
    private long getSessionCount(final DcvServer dcvServer)
    {
        if (dcvServer.getBrokerReservedProperties().getSessionCount() == null)
        {
            return 0L;
        }

        return dcvServer.getBrokerReservedProperties().getSessionCount();
    }

    private long getConsoleSessionCount(final DcvServer dcvServer)
    {
        if (dcvServer.getBrokerReservedProperties().getConsoleSessionCount() == null)
        {
            return 0L;
        }

        return dcvServer.getBrokerReservedProperties().getConsoleSessionCount();

    }

    private long getVirtualSessionCount(final DcvServer dcvServer)
    {
        if (dcvServer.getBrokerReservedProperties().getVirtualSessionCount() == null)
        {
            return 0L;
        }

        return dcvServer.getBrokerReservedProperties().getVirtualSessionCount();
    }

    public long getNumberOfDcvServers()
    {
        return mNumberOfDcvServers;
    }

    public long getNumberOfReadyDcvServers()
    {
        return mNumberOfReadyDcvServers;
    }

    public long getNumberOfDcvSessions()
    {
        return mNumberOfDcvSessions;
    }

    public long getNumberOfConsoleDcvSessions()
    {
        return mNumberOfConsoleDcvSessions;
    }

    public long getNumberOfVirtualDcvSessions()
    {
        return mNumberOfVirtualDcvSessions;
    }

    public String getAddress()
    {
        return mAddress;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("BrokerNodeStats{");
        sb.append("mNumberOfDcvServer=").append(mNumberOfDcvServers);
        sb.append(", mNumberOfReadyDcvServer=").append(mNumberOfReadyDcvServers);
        sb.append(", mNumberOfDcvSession=").append(mNumberOfDcvSessions);
        sb.append(", mNumberOfConsoleDcvSession=").append(mNumberOfConsoleDcvSessions);
        sb.append(", mNumberOfVirtualDcvSession=").append(mNumberOfVirtualDcvSessions);
        sb.append(", mCurrentCpuLoad=").append(mCurrentCpuLoad);
        sb.append(", mHeapMemoryUsed=").append(mHeapMemoryUsed);
        sb.append(", mOffHeapMemoryUsed=").append(mOffHeapMemoryUsed);
        sb.append(", mAddress=").append(mAddress);
        sb.append('}');
        return sb.toString();
    }
}
