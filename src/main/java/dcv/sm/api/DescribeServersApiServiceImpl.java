/*
 * Serves the describe-servers call: it checks for a request id, validates the body (an absent body
 * counts as an empty request), and turns the next token and max results into a paginated DAO
 * query. The query is restricted to the requested server ids when any are given, and unrestricted
 * otherwise. Hosts for the returned page are loaded in one batch keyed by server id and attached
 * to each built Server. The DAO's continuation attributes are encoded back into the response
 * token. A missing request id yields 500, a failed validation yields 400 with the message, and
 * otherwise 200 carries the response.
 */
package dcv.sm.api;

import static com.google.common.base.Preconditions.checkArgument;

import dcv.sm.api.validators.DescribeServerRequestDataValidator;
import dcv.sm.api.validators.ValidationResult;
import dcv.sm.business.DescribeNextTokenManager;
import dcv.sm.dao.DcvHostDao;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.PaginatedQueryRequest;
import dcv.sm.dao.PaginatedQueryResponse;
import dcv.sm.js2p.DcvServer;
import dcv.sm.model.DcvHostHolder;
import dcv.sm.model.builders.HostBuilder;
import dcv.sm.model.builders.ServerBuilder;

import io.swagger.api.DescribeServersApiService;
import io.swagger.model.DescribeServersRequestData;
import io.swagger.model.DescribeServersResponse;
import io.swagger.model.Host;
import io.swagger.model.Server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DescribeServersApiServiceImpl implements DescribeServersApiService {
  /**
   * Collaborators are injected once and never reassigned; the constructor guarantees none of them
   * is null, so the methods below use them without checks.
   */
  private final DcvServerDao mDcvServerDao;
  private final DcvHostDao mDcvHostDao;
  private final DescribeServerRequestDataValidator mDescribeServerRequestDataValidator;
  private final ApiRequestIdManager mApiRequestIdManager;
  private final ServerBuilder mServerBuilder;
  private final HostBuilder mHostBuilder;
  private final DescribeNextTokenManager mDescribeNextTokenManager;

  @Inject
  public DescribeServersApiServiceImpl(
          DcvServerDao dcvServerDao,
          DcvHostDao dcvHostDao,
          DescribeServerRequestDataValidator describeServerRequestDataValidator,
          ApiRequestIdManager apiRequestIdManager,
          ServerBuilder serverBuilder,
          HostBuilder hostBuilder,
          DescribeNextTokenManager describeNextTokenManager) {
    // Guava's checkArgument throws IllegalArgumentException, so wiring with any null dependency
    // fails at construction rather than on the first request.
    checkArgument(dcvServerDao != null, "dcvServerDao is null.");
    checkArgument(dcvHostDao != null, "dcvHostDao is null.");
    checkArgument(describeServerRequestDataValidator != null, "describeServerRequestDataValidator is null.");
    checkArgument(apiRequestIdManager != null, "apiRequestIdManager is null.");
    checkArgument(serverBuilder != null, "serverBuilder is null.");
    checkArgument(hostBuilder != null, "hostBuilder is null.");
    checkArgument(describeNextTokenManager != null, "describeNextTokenManager is null.");
    mDescribeServerRequestDataValidator = describeServerRequestDataValidator;
    mDcvServerDao = dcvServerDao;
    mDcvHostDao = dcvHostDao;
    mApiRequestIdManager = apiRequestIdManager;
    mServerBuilder = serverBuilder;
    mHostBuilder = hostBuilder;
    mDescribeNextTokenManager = describeNextTokenManager;
  }
  
  @Override
  public Response describeServers(DescribeServersRequestData body, SecurityContext securityContext) {
    checkArgument(securityContext != null, "securityContext is null.");
    log.info("Processing describeServers");
    //get id and then proceed with the request
    String customerRequestId = mApiRequestIdManager.getRequestId();
    // The request id is checked before anything else, so a blank id returns an empty 500 without
    // validating or querying.
    if (StringUtils.isBlank(customerRequestId)) {
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    // Substituting an empty request keeps the validator and the getters below free of null checks;
    // an absent body therefore means no ids, no token and no limit.
    DescribeServersRequestData requestData = new DescribeServersRequestData();
    if (body != null) {
      requestData = body;
    }

    ValidationResult validationResult = mDescribeServerRequestDataValidator.validate(requestData);
    if (!validationResult.isValid()) {
      log.info(validationResult.getErrorMessage());
      return Response.status(Response.Status.BAD_REQUEST).entity(validationResult.getErrorMessage()).build();
    }

    DescribeServersResponse describeResponse = new DescribeServersResponse();

    Integer maxResults = requestData.getMaxResults();
    String nextToken = requestData.getNextToken();
    // A blank token starts from the first page, and a null maxResults leaves the request's page
    // size untouched.
    PaginatedQueryRequest request = buildPaginatedRequest(nextToken, maxResults);
    PaginatedQueryResponse<DcvServer> dcvServersPaginated;
    // Both a null and an empty id list fall through to the unrestricted listing.
    if (CollectionUtils.isNotEmpty(requestData.getServerIds())) {
      log.info("Processing describe servers with serverIds in the request");
      log.debug("Processing describe with serverIds in the request. {}.", requestData.getServerIds());
      dcvServersPaginated = mDcvServerDao.getDcvServerList(request, requestData.getServerIds());
    } else {
      dcvServersPaginated =
              mDcvServerDao.getDcvServerList(request);
    }
    // The token is set only when the DAO reports more items; a response without a token marks the
    // last page.
    dcvServersPaginated.getNextTokenAttributes()
            .ifPresent(val -> describeResponse.setNextToken(mDescribeNextTokenManager.encode(val)));

    Collection<DcvServer> resultServers = dcvServersPaginated.getItems();
    List<Server> responseServers = new ArrayList<>(resultServers.size());
    // One batch lookup for the whole page replaces a host query per server; the loop then only
    // reads from this map.
    Map<String, DcvHostHolder> dcvHostHolders = getAllDcvHostHolders(resultServers);
    for (DcvServer dcvServer : resultServers) {
      Server server = buildServerFrom(dcvServer, dcvHostHolders);
      responseServers.add(server);
    }
    describeResponse.setServers(responseServers);
    describeResponse.setRequestId(customerRequestId);
    log.info(
            "Found {} servers. Next token is {}.",
            describeResponse.getServers().size(),
            describeResponse.getNextToken());
    log.debug("DescribeServers. Servers found: {}.", describeResponse.getServers());
    return Response.ok().entity(describeResponse).build();
  }

  /**
   * The port and web URL path are always cleared on described servers. The host is matched by
   * server id, because the map is keyed by each holder's server id. A server without a holder is
   * still returned, just without a host, and only a warning is logged.
   */
  private Server buildServerFrom(DcvServer dcvServer, Map<String, DcvHostHolder> dcvHostHolders) {
    Server server = mServerBuilder.build(dcvServer);
    server.setPort(null);
    server.setWebUrlPath(null);

    DcvHostHolder dcvHostHolder = dcvHostHolders.get(server.getId());
    if (dcvHostHolder != null) {
      Host host = mHostBuilder.build(dcvHostHolder.getDcvHost());
      server.setHost(host);
    } else {
      log.warn("Dcv host not found for server {}", server.getId());
    }
    return server;
  }

  /**
   * Duplicate ids collapse in the set before a single getByKeys call. Collectors.toMap throws
   * IllegalStateException if two holders report the same server id.
   */
  private Map<String, DcvHostHolder> getAllDcvHostHolders(Collection<DcvServer> servers) {
    Set<String> serverIds = servers.stream()
            .map(DcvServer::getId)
            .collect(Collectors.toSet());
    Collection<DcvHostHolder> dcvHosts = mDcvHostDao.getByKeys(serverIds);
    return dcvHosts.stream().collect(Collectors.toMap(DcvHostHolder :: getDcvServerId, dcvHost -> dcvHost));
  }

  /**
   * Only the values actually supplied are written to the request, so the DAO's own defaults apply
   * to anything left unset.
   */
  private PaginatedQueryRequest buildPaginatedRequest(String nextToken, Integer maxResults) {
    PaginatedQueryRequest req = new PaginatedQueryRequest();
    if (StringUtils.isNotBlank(nextToken)) {
      req.withNextTokenAttributes(mDescribeNextTokenManager.decode(nextToken));
    }
    if (maxResults != null) {
      req.withMaxItems(maxResults);
    }
    return req;
  }
}
