package dcv.sm.dao;

import dcv.sm.model.ServerDnsMapping;
import dcv.sm.model.ServerIdType;

import java.util.Collection;
import java.util.Map;

/**
 * Server DNS Mapping DAO
 */
public interface ServerDnsMappingDao extends Dao<ServerDnsMapping> {
    /**
     * Add a new DNS mapping
     *
     * @param mapping the mapping to add
     */
    void add(ServerDnsMapping mapping);

    /**
     * Adds multiple DNS mappings
     *
     * @param dnsMappings map of dns mappings
     */
    void addAll(Map<String, ServerDnsMapping> dnsMappings);

    /**
     * Get a ServerDnsMapping give the id
     *
     * @param idType the type of id
     * @param id     the id
     * @return the mapping
     */
    ServerDnsMapping get(ServerIdType idType, String id);

    /**
     * Get all mapped servers
     * @return all currently mapped servers
     */
    Collection<ServerDnsMapping> getMappings();

    /**
     * Removes all mapping that is stale (i.e. last updated "before")
     * @param before mapping last updated earlier than this time will be deleted
     */
    void removeAllBefore(Long before);

    /**
     * Builds the cache key given an id type and an id
     * @param idType the id type
     * @param id the id
     * @return the cache key
     */
    String buildCacheKey(ServerIdType idType, String id);
}
