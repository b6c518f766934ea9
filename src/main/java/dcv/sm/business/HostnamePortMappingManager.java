/*
 * Translates a hostname and port into a destination hostname and port using mappings held in a DAO
 * cache that is filled from a configuration file. loadFromDisk reads the file, parses its
 * "mapping" list into HostnamePortMapping objects, removes cached entries not in the new set, then
 * adds each parsed entry. mappingFor first tries an exact lookup by hostname, then falls back to
 * scanning for a wildcard source hostname ending in "*". The destination port is shifted by the
 * same offset the input port has from the source port.
 */
package dcv.sm.business;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import dcv.sm.dao.HostnamePortMappingDao;
import dcv.sm.exceptions.SessionManagerRuntimeException;
import dcv.sm.model.HostnamePort;
import dcv.sm.model.HostnamePortMapping;
import dcv.sm.utils.JsonUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class HostnamePortMappingManager {
    private static final String MAPPING = "mapping";

    private final HostnamePortMappingDao mHostnamePortMappingDao;

    public HostnamePortMappingManager(HostnamePortMappingDao hostnamePortMappingDao) {
        Preconditions.checkArgument(hostnamePortMappingDao != null, "ipMappingDao is null.");
        mHostnamePortMappingDao = hostnamePortMappingDao;
    }

    /**
     * Returns the first cached mapping whose source hostname ends in "*" and whose text before the
     * "*" is a prefix of hostname, so a source "host-*" matches "host-12". Matching is
     * case-sensitive, and when several wildcards match, the one returned depends on the order
     * getAll yields them.
     */
    private Optional<HostnamePortMapping> wildcardMappingFor(String hostname) {
        log.info("Looking wildcard mapping for {}.", hostname);
        for (HostnamePortMapping hostnamePortMapping : mHostnamePortMappingDao.getAll()) {
            if (hostnamePortMapping.getSrc().getHostname().endsWith("*")) {
                // Strips the trailing "*"; a source of just "*" leaves an empty prefix that
                // matches every hostname.
                String hostnamePrefix = hostnamePortMapping.getSrc().getHostname().substring(0, hostnamePortMapping.getSrc().getHostname().length() - 1);
                if (hostname.startsWith(hostnamePrefix)) {
                    log.info("Found wildcard mapping for {}: {}.", hostname, hostnamePortMapping);
                    return Optional.of(hostnamePortMapping);
                } else {
                    log.debug("hostname {} does not map on {}.", hostname, hostnamePortMapping);
                }
            }
        }
        return Optional.empty();
    }

    public Optional<HostnamePort> mappingFor(String hostname, int port) {
        Preconditions.checkArgument(StringUtils.isNotBlank(hostname), "hostname is blank.");
        Preconditions.checkArgument(port > 0, "port must be a positive number.");

        Optional<HostnamePortMapping> mappingOpt = mHostnamePortMappingDao.get(hostname);
        if (!mappingOpt.isPresent()) {
            mappingOpt = wildcardMappingFor(hostname);
            if (!mappingOpt.isPresent()) {
                return Optional.empty();
            }
        } else if (!hostname.equalsIgnoreCase(mappingOpt.get().getSrc().getHostname())) {
            log.error("Hostname port mapping, is not mapped in cache to the src hostname: {}.", mappingOpt.get());
            return Optional.empty();
        }

        HostnamePortMapping hostnamePortMapping = mappingOpt.get();
        // Ports below the source port fall outside the mapping and give empty; when the source has
        // no port, any port passes.
        if(hostnamePortMapping.getSrc().getPort().isPresent() && port < hostnamePortMapping.getSrc().getPort().get()) return Optional.empty();
        // With source port 8443, destination port 9000 and input 8445, the delta is 2 and the
        // result is 9002. If the destination has no port the input port is kept; if only the
        // destination has one, the delta stays 0 and every input maps to that port.
        int destPort = port;
        if (hostnamePortMapping.getDest().getPort().isPresent()) {
            int portDelta = 0;
            if (hostnamePortMapping.getSrc().getPort().isPresent()) {
                portDelta = port - hostnamePortMapping.getSrc().getPort().get();
            }
            destPort = hostnamePortMapping.getDest().getPort().get() + portDelta;
        }
        return Optional.of(new HostnamePort(hostnamePortMapping.getDest().getHostname(), destPort));

    }

    public void loadFromDisk(Path configuration) {
        Preconditions.checkArgument(configuration != null, "configuration is null.");

        try {
            final List<String> lines = Files.readAllLines(configuration, Charsets.UTF_8);
            if (lines != null) {
                final String confStr = Joiner.on("\n").join(lines);
                Map<String, Object> map = JsonUtils.toMap(confStr);
                Set<HostnamePortMapping> mapping = getMappingFromConfigurationMap(map);
                // Stale entries are removed before the new set is added, so a mapping whose fields
                // changed under the same source hostname is deleted and then re-added rather than
                // left missing.
                removeStaleMapping(mapping);
                loadIntoCache(mapping);
            }
        } catch (IOException e) {
            // Read failures surface as an unchecked SessionManagerRuntimeException, leaving the
            // cache unchanged.
            throw new SessionManagerRuntimeException(e);
        }
    }

    private Set<HostnamePortMapping> getMappingFromConfigurationMap(Map<String, Object> conf) {
        Set<HostnamePortMapping> result = new HashSet<>();

        final Object obj = conf.get(MAPPING);
        // A missing or non-list "mapping" key aborts the load before the cache is touched.
        if (obj == null) throw new SessionManagerRuntimeException("Invalid json hostname.conf mapping is not present.");
        if (!(obj instanceof List))
            throw new SessionManagerRuntimeException("Invalid json hostname.conf mapping is not a list.");

        // Each list element is taken to be a JSON object; equal mappings collapse into one entry
        // in the result set.
        final List<Map<String, Object>> mappings = (List<Map<String, Object>>) obj;
        for (final Map<String, Object> aMapping : mappings) {
            final HostnamePortMapping hostnamePortMapping = JsonUtils.toObject(aMapping, HostnamePortMapping.class);
            result.add(hostnamePortMapping);
            log.info("Loaded mapping: {}.", hostnamePortMapping);
        }
        return result;
    }

    private void loadIntoCache(Set<HostnamePortMapping> mappingFromConfiguration) {
        log.info("Loading hostname port mapping into cache.");
        for (final HostnamePortMapping hostnamePortMapping : mappingFromConfiguration) {
            mHostnamePortMappingDao.add(hostnamePortMapping);
            log.info("hostnamePort {} added to cache.", hostnamePortMapping);
        }
    }

    private void removeStaleMapping(Set<HostnamePortMapping> mappingFromConfiguration) {
        log.info("Removing stale hostname port mapping.");
        // Entries cached now but not equal to any entry from the configuration are removed by
        // their source hostname.
        for (final HostnamePortMapping hostnamePortMapping : Sets.difference(mHostnamePortMappingDao.getAll(), mappingFromConfiguration)) {
            mHostnamePortMappingDao.remove(hostnamePortMapping.getSrc().getHostname());
            log.info("hostnamePort {} is stale: removed from cache.", hostnamePortMapping);
        }
    }
}
