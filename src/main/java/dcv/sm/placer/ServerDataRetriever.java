/*
 * Combines each requested dcv server with its stored host record to produce server data keyed by
 * server id. The ids of the given servers are looked up in the host DAO in one batch. For every
 * host record found, the server builder converts the matching server, which is then given the host
 * built from the record and paired with a name-to-value tag map. Servers with no host record are
 * left out of the returned map.
 */
package dcv.sm.placer;

import com.google.common.base.Preconditions;

import dcv.sm.dao.DcvHostDao;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.Tag;
import dcv.sm.model.DcvHostHolder;
import dcv.sm.model.ServerData;
import dcv.sm.model.builders.HostBuilder;
import dcv.sm.model.builders.ServerBuilder;

import io.swagger.model.Host;
import io.swagger.model.Server;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Gathers the server, host and tag data of dcv servers.
 */
@Slf4j
public class ServerDataRetriever {

    private final DcvHostDao mDcvHostDao;
    private final ServerBuilder mServerBuilder;
    private final HostBuilder mHostBuilder;

    @Inject
    public ServerDataRetriever(final DcvHostDao dcvHostDao,
                               final ServerBuilder serverBuilder,
                               final HostBuilder hostBuilder) {
        Preconditions.checkArgument(dcvHostDao != null, "dcvHostDao is null.");
        Preconditions.checkArgument(serverBuilder != null, "serverBuilder is null.");
        Preconditions.checkArgument(hostBuilder != null, "hostBuilder is null.");

        mDcvHostDao = dcvHostDao;
        mServerBuilder = serverBuilder;
        mHostBuilder = hostBuilder;
    }

    /**
     * Gets the server, host and tag data for the passed in dcvServers that have a known dcv host.
     *
     * @return a map of dcvServerId and server data.
     */
    public Map<String, ServerData> retrieve(final Collection<DcvServer> dcvServers) {
        Preconditions.checkArgument(dcvServers != null, "dcvServers is null.");

        final Map<String, ServerData> serverDataById = new HashMap<>();
        // Indexes the servers by id so each host record can find its server; Collectors.toMap
        // throws IllegalStateException if two servers share an id.
        final Map<String, DcvServer> dcvServersById = dcvServers.stream()
                .collect(Collectors.toMap(DcvServer::getId, s -> s));
        final Collection<DcvHostHolder> dcvHostHolders = mDcvHostDao.getByKeys(dcvServersById.keySet());

        log.debug("Found {} dcv hosts for {} server ids.", dcvHostHolders.size(), dcvServersById.size());
        for (final DcvHostHolder dcvHostHolder : dcvHostHolders) {
            final DcvServer dcvServer = dcvServersById.get(dcvHostHolder.getDcvServerId());
            
            // A host record whose server id is not among the requested servers is logged and
            // skipped rather than failing the whole retrieval.
            if ( dcvServer == null ) {
                log.warn("Dcv server not found for id {}.", dcvHostHolder.getDcvServerId() );
                continue;
            }
            final Server server = mServerBuilder.build(dcvServer);
            final Host host = mHostBuilder.build(dcvHostHolder.getDcvHost());
            
            // The host is attached to the built server, so callers reach host details through the
            // server inside ServerData.
            server.setHost(host);
            
            final Map<String,String> tags = buildTags(dcvServer);
            
            final ServerData serverData = ServerData.builder()
                    .server(server)
                    .tags(tags)
                    .build();

            serverDataById.put(dcvServer.getId(), serverData);
        }
        return serverDataById;
    }

    private Map<String, String> buildTags(final DcvServer dcvServer) {
        // Servers without a tag list get an empty immutable map instead of null.
        if (dcvServer.getTags() == null) {
            return Collections.emptyMap();
        }
        final Map<String, String> tags = new HashMap<>();

        // Tags with the same name overwrite each other, so the last one in the list wins; for
        // example, two tags named env keep the second value.
        for (Tag tag : dcvServer.getTags()) {
            tags.put(tag.getName(), tag.getValue());
        }
        return tags;
    }

}
