/*
 * Turns an Ignite cluster node's addresses into one space-separated string, dropping loopback
 * entries whenever other addresses remain.
 */
package dcv.sm.utils;

import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.ignite.cluster.ClusterNode;

/**
 * Utility functions related to broker nodes
 */
public final class BrokerNodeUtils {

    private BrokerNodeUtils() {
        // NOOP
    }

    public static String getBrokerAddressFromClusterNode(ClusterNode clusterNode) {
        //Remove ipV6 and ipV4 loopback addresses
        Collection<String> addresses = clusterNode.addresses().stream()
                .filter(address -> !address.startsWith("0:0:0:0:0:0:0:1%lo") && !address.equalsIgnoreCase("127.0.0.1"))
                .collect(Collectors.toList());

        if (addresses.isEmpty()) {
            addresses = clusterNode.addresses();
        }

        return Joiner.on(" ")
                .skipNulls()
                .join(addresses);
    }
}
