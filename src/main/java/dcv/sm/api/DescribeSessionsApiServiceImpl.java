/*
 * Serves the describe-sessions call. It obtains the request id, validates the body (an absent body
 * counts as an empty request), converts the filters into a SessionFilter, and picks a DAO query:
 * by session ids, else by the owner filter, else all sessions. After pagination, the page is
 * filtered in memory by server tags and owner, using servers loaded in one batch from the
 * sessions' server ids. The survivors are built into Session models. Any session that is not
 * DELETED and has an in-progress delete request is reported as DELETING. Because filtering follows
 * pagination, a page may hold fewer than maxResults sessions while a next token is still returned.
 */
package dcv.sm.api;

import static com.google.common.base.Preconditions.checkArgument;

import dcv.sm.api.validators.DescribeSessionRequestDataValidator;
import dcv.sm.api.validators.ValidationResult;
import dcv.sm.business.DescribeNextTokenManager;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.dao.DeleteSessionCustomerRequestDao;
import dcv.sm.dao.PaginatedQueryRequest;
import dcv.sm.dao.PaginatedQueryResponse;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;
import dcv.sm.model.SessionFilter;
import dcv.sm.model.builders.SessionBuilder;
import dcv.sm.utils.ConverterUtils;

import io.swagger.api.DescribeSessionsApiService;
import io.swagger.model.DescribeSessionsRequestData;
import io.swagger.model.DescribeSessionsResponse;
import io.swagger.model.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DescribeSessionsApiServiceImpl implements DescribeSessionsApiService {

  /**
   * The injected collaborators are final and non-null after construction; the delete-request DAO
   * is used only to override displayed states.
   */
  private final DcvSessionDao mDcvSessionDao;
  private final DcvServerDao mServerDao;
  private final ApiRequestIdManager mApiRequestIdManager;
  private final DeleteSessionCustomerRequestDao mDeleteSessionCustomerRequestDao;
  private final DescribeSessionRequestDataValidator mDescribeSessionRequestDataValidator;
  private final SessionBuilder mSessionBuilder;
  private final DescribeNextTokenManager mDescribeNextTokenManager;

  @Inject
  public DescribeSessionsApiServiceImpl(
      DcvSessionDao dcvSessionDao,
      DcvServerDao serverDao,
      DeleteSessionCustomerRequestDao deleteSessionCustomerRequestDao,
      DescribeSessionRequestDataValidator describeSessionRequestDataValidator,
      ApiRequestIdManager apiRequestIdManager,
      SessionBuilder sessionBuilder,
      DescribeNextTokenManager describeNextTokenManager) {
    // Each null dependency is rejected with IllegalArgumentException, so a wiring error surfaces
    // at construction.
    checkArgument(dcvSessionDao != null, "dcvSessionDao is null.");
    checkArgument(serverDao != null, "serverDao is null.");
    checkArgument(deleteSessionCustomerRequestDao != null, "deleteSessionCustomerRequestDao is null.");
    checkArgument(describeSessionRequestDataValidator != null, "describeSessionRequestDataValidator is null.");
    checkArgument(apiRequestIdManager != null, "apiRequestIdManager is null.");
    checkArgument(sessionBuilder != null, "sessionBuilder is null.");
    checkArgument(describeNextTokenManager != null, "describeNextTokenManager is null.");
    mDcvSessionDao = dcvSessionDao;
    mServerDao = serverDao;
    mDeleteSessionCustomerRequestDao = deleteSessionCustomerRequestDao;
    mDescribeSessionRequestDataValidator = describeSessionRequestDataValidator;
    mApiRequestIdManager = apiRequestIdManager;
    mSessionBuilder = sessionBuilder;
    mDescribeNextTokenManager = describeNextTokenManager;
  }

  /**
   * A session passes only if it names a server, that server was loaded, and the server's converted
   * tags contain every filter tag. For example, filter tags {a} against server tags {a, b} pass,
   * while {a, c} fail. A missing server id or a server absent from the map also fails.
   */
  private boolean hasAllFilterTags(
      DcvSession dcvSession,
      SessionFilter sessionFilters,
      Map<String, DcvServer> dcvServersById) {

    if (dcvSession.getBrokerReservedProperties() != null
        && dcvSession.getBrokerReservedProperties().getDcvServerId() != null) {
      DcvServer dcvServer =
          dcvServersById.get(dcvSession.getBrokerReservedProperties().getDcvServerId());
      if (dcvServer == null) {
        return false;
      }
      return ConverterUtils.buildTagsFrom(dcvServer.getTags())
          .containsAll(sessionFilters.getTagList());
    } else {
      return false;
    }
  }

  /**
   * The tag check runs only for a non-empty tag list, and the owner check is ANDed in only for a
   * non-blank owner. With neither set, every session is kept. The owner match uses String.equals,
   * so it is case-sensitive.
   */
  private Collection<DcvSession> filterSessions(
      Collection<DcvSession> dcvSessions,
      SessionFilter sessionFilters,
      Map<String, DcvServer> dcvServersById) {
    Collection<DcvSession> dcvSessionsFiltered = new ArrayList<>(dcvSessions.size());
    for (DcvSession dcvSession : dcvSessions) {
      boolean shouldKeep = true;
      if (CollectionUtils.isNotEmpty(sessionFilters.getTagList())) {
        shouldKeep = hasAllFilterTags(dcvSession, sessionFilters, dcvServersById);
      }

      if (StringUtils.isNotBlank(sessionFilters.getOwner())) {
        shouldKeep = shouldKeep && sessionFilters.getOwner().equals(dcvSession.getOwner());
      }

      if (shouldKeep) {
        dcvSessionsFiltered.add(dcvSession);
      }
    }
    return dcvSessionsFiltered;
  }

  @Override
  public Response describeSessions(DescribeSessionsRequestData body, SecurityContext securityContext) {
    log.info("Processing DescribeSessions.");
    // first get request id, then proceed
    String customerRequestId = mApiRequestIdManager.getRequestId();
    // A blank request id returns an empty 500 before validation or any query.
    if (StringUtils.isBlank(customerRequestId)) {
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    DescribeSessionsRequestData requestData = new DescribeSessionsRequestData();
    if (body != null) {
      requestData = body;
    }

    // The token and limit are read here but used only after validation passes.
    Integer maxResults = requestData.getMaxResults();
    String nextToken = requestData.getNextToken();
    ValidationResult validationResult = mDescribeSessionRequestDataValidator.validate(requestData);
    if (!validationResult.isValid()) {
      log.info(validationResult.getErrorMessage());
      return Response.status(Response.Status.BAD_REQUEST).entity(validationResult.getErrorMessage()).build();
    }
    // Filters are converted only after validation, so the conversion sees validated input.
    SessionFilter sessionFilters = ConverterUtils.convertToSessionFilters(requestData.getFilters());

    DescribeSessionsResponse describeResponse = new DescribeSessionsResponse();

    PaginatedQueryRequest req = buildPaginatedRequest(nextToken, maxResults);
    PaginatedQueryResponse<DcvSession> dcvSessionsPaginated;
    // Session ids take precedence over the owner filter. When ids are given, the owner is still
    // enforced afterwards by filterSessions. When the owner query is used, the later owner check
    // repeats a condition the query already applied.
    if (CollectionUtils.isNotEmpty(requestData.getSessionIds())) {
      log.info("Processing describe with sessionIds in the request.");
      log.debug("Processing describe with sessionIds in the request. {}.", requestData.getSessionIds());
      dcvSessionsPaginated = mDcvSessionDao.getSessionList(req, requestData.getSessionIds());
    } else if (StringUtils.isNotBlank(sessionFilters.getOwner())) {
      dcvSessionsPaginated = mDcvSessionDao.getSessionListByOwner(sessionFilters.getOwner(), req);
    } else {
      dcvSessionsPaginated = mDcvSessionDao.getSessionList(req);
    }

    // A token is set only when the DAO reports further items.
    dcvSessionsPaginated.getNextTokenAttributes()
            .ifPresent(val -> describeResponse.setNextToken(mDescribeNextTokenManager.encode(val)));

    Collection<DcvSession> resultSessions = dcvSessionsPaginated.getItems();
    //apply filters
    Map<String, DcvServer> dcvServersById = getAllDcvServerByIdForDcvSessions(resultSessions);
    Collection<DcvSession> resultSessionsFiltered =
        filterSessions(resultSessions, sessionFilters, dcvServersById);

    // Because the builder may drop sessions, the response can be shorter than the filtered page.
    List<Session> responseSessions = buildCompleteSessionList(resultSessionsFiltered, dcvServersById);
    describeResponse.setSessions(responseSessions);
    describeResponse.setRequestId(customerRequestId);
    // Only sessions actually in the response are checked for pending delete requests.
    List<String> describedSessionIds = describeResponse.getSessions().stream()
            .map(Session::getId)
            .collect(Collectors.toList());
    // Session ids with an in-progress delete request are gathered into a set. Any listed session
    // that is not DELETED and appears in that set then has its displayed state replaced by
    // DELETING. A DELETED session keeps its state even when a request is pending.
    Set<String> sessionIdsWithDeletingRequests = mDeleteSessionCustomerRequestDao
            .getBySessionIdsInProgressState(describedSessionIds)
            .stream()
            .map(request -> request.getDeleteSessionRequestData().getSessionId())
            .collect(Collectors.toSet());
    // modify state only for non-DELETED sessions
    describeResponse.getSessions().stream()
            .filter(session -> !DcvSession.State.DELETED
                    .name().equalsIgnoreCase(session.getState()) &&
                    sessionIdsWithDeletingRequests.contains(session.getId()))
            .forEach(session -> session.setState(DcvSession.State.DELETING.name()));
    log.info(
            "Found {} sessions. Next token is {}.",
            describeResponse.getSessions().size(),
            describeResponse.getNextToken());
    log.debug("DescribeSessions. Sessions found: {}.", describeResponse.getSessions());
    return Response.ok().entity(describeResponse).build();
  }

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

  /**
   * An empty page returns an immutable empty map without calling the DAO. Sessions lacking a
   * server id are logged as errors and skipped. Shared ids collapse in the set, so each server is
   * fetched once, and the result is keyed by server id.
   */
  private Map<String, DcvServer> getAllDcvServerByIdForDcvSessions(
      Collection<DcvSession> dcvSessions) {
    log.info("Building dcv servers by ids for describe sessions.");
    if (dcvSessions.isEmpty()) {
      return Collections.emptyMap();
    }

    Set<String> serverIds = new HashSet<>();
    for (DcvSession dcvSession : dcvSessions) {
      if (dcvSession.getBrokerReservedProperties() != null
              && StringUtils.isNotBlank(dcvSession.getBrokerReservedProperties().getDcvServerId())) {
        serverIds.add(dcvSession.getBrokerReservedProperties().getDcvServerId());
      } else {
        log.error("Session {} has no dcv server associated.", dcvSession);
      }
    }
    Collection<DcvServer> dcvServers = mServerDao.getByKeys(serverIds);
    return dcvServers.stream().collect(Collectors.toMap(DcvServer::getId, dcvServer -> dcvServer));
  }

  /**
   * CREATING sessions keep their substate and always get an empty server Optional. Every other
   * session has its substate cleared on the DcvSession itself and is given its server from the
   * map; the Optional is empty when the id is blank or the server was not loaded. A null from the
   * builder drops the session.
   */
  private List<Session> buildCompleteSessionList(
      Collection<DcvSession> dcvSessions, Map<String, DcvServer> dcvServersById) {
    log.info("Processing dcv servers.");
    List<Session> sessions = new ArrayList<>(dcvSessions.size());

    for (DcvSession dcvSession : dcvSessions) {
      String dcvServerId = null;
      if (dcvSession.getBrokerReservedProperties() != null) {
        dcvServerId = dcvSession.getBrokerReservedProperties().getDcvServerId();
      }

      Optional<DcvServer> dcvServerOpt = Optional.empty();

      if (dcvSession.getState() != DcvSession.State.CREATING) {
        // the substate is only described for CREATING sessions
        dcvSession.setSubstate(null);
        if (StringUtils.isBlank(dcvServerId)) {
          // A blank server id is expected for DELETED sessions, so only other states log an error.
          if (dcvSession.getState() != DcvSession.State.DELETED) {
            // deleted sessions may have no dcv server assigned
            log.error("Dcv server is unknown for dcv session {}.", dcvSession.getId());
          }
        } else {
          dcvServerOpt = Optional.ofNullable(dcvServersById.get(dcvServerId));
        }
      }

      Session session = mSessionBuilder.build(dcvSession, dcvServerOpt);
      if (session != null) {
        sessions.add(session);
      }
    }
    log.info("Processing dcv servers completed.");
    return sessions;
  }
}
