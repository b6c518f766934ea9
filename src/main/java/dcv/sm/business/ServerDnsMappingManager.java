/*
 * Keeps a DAO-backed cache of server-to-DNS mappings keyed by id type and id, and resolves a DCV
 * server to its internal DNS name. updateMapping stamps each incoming mapping with one shared
 * timestamp, writes them in batches, then removes entries stamped earlier, dropping those absent
 * from this update. getInternalDnsName tries the IP address, then the agent server id, then the
 * EC2 instance id, returning the first mapping with a non-blank internal DNS name.
 */
package dcv.sm.business;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import dcv.sm.dao.ServerDnsMappingDao;
import dcv.sm.js2p.DcvServer;
import dcv.sm.model.ServerDnsMapping;
import dcv.sm.model.ServerIdType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Keep cached the mapping from server ids to server DNS names
 */
@Slf4j
public class ServerDnsMappingManager {

    /**
     * Caps each addAll batch at 1000 mappings; the last chunk from Lists.partition may be smaller.
     */
    private static final Integer MAX_UPDATE_BATCH_SIZE = 1000;

    private final ServerDnsMappingDao mServerDnsMappingDao;

    @Inject
    public ServerDnsMappingManager(final ServerDnsMappingDao serverDnsMappingDao) {
        Preconditions.checkArgument(serverDnsMappingDao != null, "serverDnsMappingDao is null.");
        this.mServerDnsMappingDao = serverDnsMappingDao;
    }

    public void updateMapping(final List<ServerDnsMapping> serverDnsMappingList) {
        Preconditions.checkArgument(serverDnsMappingList != null, "serverDnsMappingList is null.");
        final long now = System.currentTimeMillis();
        // Stamp and store the mappings in chunks, then drop every mapping older than this update
        final List<List<ServerDnsMapping>> mappingChunks = Lists.partition(serverDnsMappingList, MAX_UPDATE_BATCH_SIZE);
        // peek sets the timestamp on the caller's own mapping objects; within one chunk, mappings
        // sharing a cache key collapse to the last one.
        mappingChunks.stream()
                .map(mappingChunk -> mappingChunk.stream().peek(mapping -> mapping.setTimestamp(now))
                        .collect(Collectors.toMap(mapping -> mServerDnsMappingDao.buildCacheKey(mapping.getServerIdType(), mapping.getServerId()), Function.identity(), (first, last) -> last)))
                .forEach(mServerDnsMappingDao::addAll);
        // An empty input list yields no chunks, so this call alone runs and clears every earlier
        // entry.
        mServerDnsMappingDao.removeAllBefore(now);
    }


    public Collection<ServerDnsMapping> getMappings(){
        return mServerDnsMappingDao.getMappings();
    }

    public Optional<String> getInternalDnsName(final DcvServer dcvServer) {
        Optional<String> dnsNameFromMapping = getInternalDnsNameForType(ServerIdType.IP_ADDRESS, dcvServer.getIp());
        if (dnsNameFromMapping.isPresent()) {
            return dnsNameFromMapping;
        }

        dnsNameFromMapping = getInternalDnsNameForType(ServerIdType.AGENT_SERVER_ID, dcvServer.getId());
        if (dnsNameFromMapping.isPresent()) {
            return dnsNameFromMapping;
        }

        // The instance id lookup is skipped when host or system details are absent; dcvServer
        // itself must be non-null.
        if (dcvServer.getDcvHost() != null && dcvServer.getDcvHost().getSystem() != null) {
            dnsNameFromMapping = getInternalDnsNameForType(ServerIdType.INSTANCE_ID, dcvServer.getDcvHost().getSystem().getEc2InstanceId());
            if (dnsNameFromMapping.isPresent()) {
                return dnsNameFromMapping;
            }
        }
        log.debug("No server id - dns name mapping found for server id: " + dcvServer.getId());
        return Optional.empty();
    }

    @VisibleForTesting
    Optional<String> getInternalDnsNameForType(final ServerIdType serverIdType, final String serverId) {
        // A null id gives empty without querying the DAO.
        if (serverId != null) {
            ServerDnsMapping dnsMapping = mServerDnsMappingDao.get(serverIdType, serverId);
            if (isInternalDnsNameValid(dnsMapping)) {
                log.debug("Found server id - dns name mapping for "  + serverId);
                return Optional.of(dnsMapping.getDnsNames().getInternalDnsName());
            }
        }
        return Optional.empty();
    }

    @VisibleForTesting
    boolean isInternalDnsNameValid(final ServerDnsMapping serverDnsMapping) {
        // A mapping with a blank internal name counts as missing, so getInternalDnsName falls
        // through to the next id type.
        return serverDnsMapping != null && StringUtils.isNotBlank(serverDnsMapping.getDnsNames().getInternalDnsName());
    }
}
