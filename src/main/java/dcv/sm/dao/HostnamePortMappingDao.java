package dcv.sm.dao;

import dcv.sm.model.HostnamePortMapping;

import java.util.Set;

/**
 * DAO interface for the hostname - port mappings
 */
public interface HostnamePortMappingDao extends Dao<HostnamePortMapping> {
    /**
     * Add a new HostnamePortMapping
     *
     * @param hostnamePortMapping the host name port mapping
     */
    void add(HostnamePortMapping hostnamePortMapping);

    /**
     * Get all hostname - port mappings
     *
     * @return a Set of all the hostname - port mappings
     */
    Set<HostnamePortMapping> getAll();
}
