/*
 * Fetches screenshots of DCV sessions from their agents in two phases. First it loads the
 * requested sessions and their servers in bulk, validates each request, and sends one asynchronous
 * agent request per session that passes. Then it waits on the futures against one shared deadline
 * and checks each response. One results list is threaded through both phases. Validation failures
 * are appended during the send phase, and agent outcomes are appended afterwards in send order.
 * retrieve is the only entry point, and it calls every other method in that sequence.
 */
package dcv.sm.business;

import static com.google.common.base.Preconditions.checkArgument;

import dcv.sm.BrokerConfiguration;
import dcv.sm.agent.AgentFacade;
import dcv.sm.agent.handlers.GetScreenshotResponseValidator;
import dcv.sm.concurrent.FutureUtils;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;
import dcv.sm.js2p.DcvSessionScreenshot;
import dcv.sm.js2p.DcvSessionScreenshotBrokerReservedProperties;
import dcv.sm.js2p.GetScreenshotRequest;
import dcv.sm.js2p.GetScreenshotResponse;
import dcv.sm.model.GetSessionScreenshotsApiMessage;
import dcv.sm.utils.ConverterUtils;
import dcv.sm.utils.MagicNumbers;
import dcv.sm.utils.TimeProvider;

import io.swagger.model.GetSessionScreenshotRequestData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@Slf4j
public class DcvSessionScreenshotAgentRetriever {

  private final TimeProvider mTimeProvider;
  private final BrokerConfiguration mBrokerConfiguration;
  private final DcvSessionDao mDcvSessionDao;
  private final DcvServerDao mDcvServerDao;
  private final GetScreenshotResponseValidator mGetScreenshotResponseValidator;
  private final AgentFacade mAgentFacade;
  private final FutureUtils mFutureUtils;

  @Inject
  public DcvSessionScreenshotAgentRetriever(TimeProvider timeProvider,
                                            BrokerConfiguration brokerConfiguration,
                                            DcvSessionDao dcvSessionDao,
                                            DcvServerDao dcvServerDao,
                                            GetScreenshotResponseValidator getScreenshotResponseValidator,
                                            AgentFacade agentFacade,
                                            FutureUtils futureUtils) {
    checkArgument(timeProvider != null, "timeProvider is null.");
    checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
    checkArgument(dcvSessionDao != null, "dcvSessionDao is null.");
    checkArgument(dcvServerDao != null, "dcvServerDao is null.");
    checkArgument(getScreenshotResponseValidator != null, "getScreenshotResponseValidator is null.");
    checkArgument(agentFacade != null, "agentFacade is null.");
    checkArgument(futureUtils != null, "futureUtils is null.");

    mTimeProvider = timeProvider;
    mBrokerConfiguration = brokerConfiguration;
    mDcvSessionDao = dcvSessionDao;
    mDcvServerDao = dcvServerDao;
    mGetScreenshotResponseValidator = getScreenshotResponseValidator;
    mAgentFacade = agentFacade;
    mFutureUtils = futureUtils;
  }

  /**
   * Retrieve dcv session screenshot from agent.
   *
   * @param requestsBySessionId the map of {@link GetSessionScreenshotRequestData} by session id
   * @return list of {@link ScreenshotResult}
   */
  public List<ScreenshotResult> retrieve(Map<String, GetSessionScreenshotRequestData> requestsBySessionId) {
    // An empty map returns before any lookup, so neither DAO is queried.
    checkArgument(requestsBySessionId != null, "requestsBySessionId is null.");

    final Set<String> sessionIds = requestsBySessionId.keySet();
    log.info("Retrieving session screenshots from agent for sessionIds: {}.", sessionIds);

    if (sessionIds.isEmpty()) {
      return Collections.emptyList();
    }

    // The DAO may return fewer sessions than were requested. Ids with no stored session are
    // reported later by validateRequest as not found.
    final Collection<DcvSession> dcvSessions = mDcvSessionDao.getByKeys(sessionIds);
    final Map<String, DcvSession> dcvSessionsById = buildDcvSessionsByIdMap(dcvSessions);
    // Servers are looked up from the sessions already loaded, so only servers referenced by
    // well-formed sessions are fetched.
    final Map<String, DcvServer> dcvServersById = buildDcvServersByIdMap(dcvSessions);

    // The capacity is the number of requested ids. Failures from validation are added first and
    // agent outcomes after them, so the list does not follow the map's key order.
    final List<ScreenshotResult> results = new ArrayList<>(sessionIds.size());
    final List<Pair<String, Future<GetScreenshotResponse>>> futureResponses =
      processSessionIds(requestsBySessionId, dcvSessionsById, dcvServersById, results);

    processFutureResponses(futureResponses, dcvSessionsById, results);
    return results;
  }

  private void processFutureResponses(List<Pair<String, Future<GetScreenshotResponse>>> futureResponses,
                                      Map<String, DcvSession> dcvSessionsById, List<ScreenshotResult> responses) {
    // The deadline is absolute and computed once, so every future is given the same cutoff. For
    // example, a 5000 ms timeout computed at time T gives all futures the cutoff T+5000, and time
    // spent waiting on earlier futures is not granted again to later ones.
    final long cutoffMillis = mTimeProvider.currentTimeMillis() + mBrokerConfiguration
        .getScreenshotFromAgentTimeout().toMillis();

    futureResponses.forEach(pair -> {
      final String sessionId = pair.getLeft();
      final Future<GetScreenshotResponse> futureResponse = pair.getRight();

      final Optional<GetScreenshotResponse> getScreenshotResponse =
        mFutureUtils.getFromFuture(futureResponse, cutoffMillis);

      // The conditions are ordered so that get() runs only when a response is present. The
      // null-screenshot check runs only after the response has passed validation.
      if (!getScreenshotResponse.isPresent() ||
        !isGetScreenshotResponseValid(sessionId, getScreenshotResponse.get()) ||
        getScreenshotResponse.get().getDcvSessionScreenshot() == null) {

        final String failureReason = getFailureReasonFromAgentResponse(sessionId, getScreenshotResponse);
        responses.add(ScreenshotResult.newFailure(sessionId, failureReason));
        log.info("No valid screenshot received from agent for session: {}, failureReason: {}.",
          sessionId, failureReason);

      } else {
        final DcvSessionScreenshot dcvSessionScreenshot = getScreenshotResponse.get().getDcvSessionScreenshot();

        updateSessionCreationTime(dcvSessionScreenshot, dcvSessionsById);
        responses.add(ScreenshotResult.newSuccess(sessionId, dcvSessionScreenshot));

        log.info("Received valid screenshot from agent for session: {}.", sessionId);
      }
    });
  }

  private String getFailureReasonFromAgentResponse(String requestSessionId,
                                                   Optional<GetScreenshotResponse> getScreenshotResponse) {
    // An empty Optional from the future helper maps to the generic internal-error message.
    if (!getScreenshotResponse.isPresent()) {
      log.error("Could not get screenshot response from the future for session id: {}.", requestSessionId);
      return GetSessionScreenshotsApiMessage.INTERNAL_ERROR.getDescription();
    }

    final GetScreenshotResponse response = getScreenshotResponse.get();
    // The agent's own error is surfaced only when success is explicitly false. Any other invalid
    // response, such as one with a null result or a null success flag, becomes an internal error.
    if (response.getResult() != null
      && response.getResult().getSuccess() != null
      && !response.getResult().getSuccess()) {

      log.info("An error occurred while getting the session screenshot from dcv for session id {}: {}.",
        requestSessionId, getScreenshotResponse);
      return ConverterUtils.buildFailureReasonFromAgentError(response.getResult().getError());
    }

    return GetSessionScreenshotsApiMessage.INTERNAL_ERROR.getDescription();
  }

  private void updateSessionCreationTime(DcvSessionScreenshot dcvSessionScreenshot,
                                         Map<String, DcvSession> dcvSessionsById) {
    // Any broker-reserved properties already present on the screenshot are replaced by a fresh
    // object.
    dcvSessionScreenshot.setBrokerReservedProperties(new DcvSessionScreenshotBrokerReservedProperties());
    // The screenshot's session id equals the requested one, which isGetScreenshotResponseValid
    // checked. The session's creation time is non-blank, which validateRequest checked.
    // Long.parseLong still throws NumberFormatException if the stored value is not a decimal
    // number.
    final long sessionCreationTime = Long.parseLong(dcvSessionsById
      .get(dcvSessionScreenshot.getSessionId()).getCreationTime());

    dcvSessionScreenshot.getBrokerReservedProperties().setSessionCreationTime(sessionCreationTime);
  }

  private List<Pair<String, Future<GetScreenshotResponse>>> processSessionIds(
    Map<String, GetSessionScreenshotRequestData> requestsBySessionId, Map<String, DcvSession> dcvSessionsById,
    Map<String, DcvServer> dcvServersById, List<ScreenshotResult> unsuccessfulList) {

    final List<Pair<String, Future<GetScreenshotResponse>>> futureResponses =
      new ArrayList<>(requestsBySessionId.size());

    for (Map.Entry<String, GetSessionScreenshotRequestData> entry : requestsBySessionId.entrySet()) {
      final String sessionId = entry.getKey();
      final GetSessionScreenshotRequestData requestData = entry.getValue();

      // A missing dimension in the request falls back to the broker configuration. For example, a
      // null maxHeight with a configured 600 yields 600. The fallback is applied before
      // validation, so the configured value must also meet the minimum.
      final Optional<Long> optionalScreenshotMaxHeight = Optional.ofNullable(requestData.getMaxHeight());
      final Optional<Long> optionalScreenshotMaxWidth = Optional.ofNullable(requestData.getMaxWidth());

      final long screenshotMaxHeight = optionalScreenshotMaxHeight
        .orElse(mBrokerConfiguration.getSessionScreenshotMaxHeight());

      final long screenshotMaxWidth = optionalScreenshotMaxWidth
        .orElse(mBrokerConfiguration.getSessionScreenshotMaxWidth());

      // A null or blank message means every check passed.
      final String errorMessage =
        validateRequest(sessionId, dcvSessionsById, dcvServersById, screenshotMaxHeight, screenshotMaxWidth);

      if (StringUtils.isNotBlank(errorMessage)) {
        unsuccessfulList.add(ScreenshotResult.newFailure(sessionId, errorMessage));
        continue;
      }

      // validateRequest has already confirmed that this session and its server are present in both
      // maps.
      final DcvSession dcvSession = dcvSessionsById.get(sessionId);
      final DcvServer dcvServer = dcvServersById.get(dcvSession.getBrokerReservedProperties().getDcvServerId());

      // The image format always comes from configuration; the request data cannot choose it.
      final Future<GetScreenshotResponse> futureResponse = sendGetScreenshotRequestToAgent(dcvServer, sessionId,
        screenshotMaxHeight, screenshotMaxWidth, mBrokerConfiguration.getSessionScreenshotFormat());
      futureResponses.add(Pair.of(sessionId, futureResponse));
    }
    return futureResponses;
  }

  private Future<GetScreenshotResponse> sendGetScreenshotRequestToAgent(DcvServer dcvServer, String sessionId,
                                                                        long maxHeight, long maxWidth,
                                                                        GetScreenshotRequest.Format format) {

    log.info("Sending GetSessionRequest to agent for sessionId: {}.", sessionId);
    // Each agent request gets a fresh random request id, even for repeated sessions.
    final GetScreenshotRequest request = new GetScreenshotRequest()
      .withRequestId(UUID.randomUUID().toString())
      .withSessionId(sessionId)
      .withMaxHeight(maxHeight)
      .withMaxWidth(maxWidth)
      .withFormat(format);

    return mAgentFacade.getScreenshot(dcvServer, request);
  }

  /**
   * Sessions with a blank id are logged and dropped. If two sessions share an id, the later one
   * overwrites the earlier.
   */
  private Map<String, DcvSession> buildDcvSessionsByIdMap(Collection<DcvSession> dcvSessions) {
    final Map<String, DcvSession> dcvSessionsById = new HashMap<>();
    for (DcvSession dcvSession : dcvSessions) {
      if (StringUtils.isNotBlank(dcvSession.getId())) {
        dcvSessionsById.put(dcvSession.getId(), dcvSession);
      } else {
        log.error("Dcv session does not have the session id, skipping {}.", dcvSession);
      }
    }
    return dcvSessionsById;
  }

  /**
   * Only sessions passing isDcvSessionValid contribute server ids. Collecting into a set means a
   * server shared by several sessions is fetched once.
   */
  private Map<String, DcvServer> buildDcvServersByIdMap(Collection<DcvSession> dcvSessions) {
    final Set<String> dcvServerIds = dcvSessions
      .stream()
      .filter(this::isDcvSessionValid)
      .map(dcvSession -> dcvSession.getBrokerReservedProperties().getDcvServerId())
      .collect(Collectors.toSet());

    final Collection<DcvServer> dcvServers = mDcvServerDao.getByKeys(dcvServerIds);

    // Collectors.toMap throws IllegalStateException if two returned servers share an id.
    return dcvServers
      .stream()
      .collect(Collectors.toMap(DcvServer::getId, dcvServer -> dcvServer));
  }

  /**
   * A session is usable only if it has broker-reserved properties, a creation time and a server
   * id. The creation time is parsed later, and the server id is used to find the agent.
   */
  private boolean isDcvSessionValid(DcvSession dcvSession) {
    return dcvSession.getBrokerReservedProperties() != null
      && StringUtils.isNotBlank(dcvSession.getCreationTime())
      && StringUtils.isNotBlank(dcvSession.getBrokerReservedProperties().getDcvServerId());
  }

  /**
   * A server needs both an agent id and a broker id to be usable.
   */
  private boolean isDcvServerValid(DcvServer dcvServer) {
    return dcvServer.getBrokerReservedProperties() != null
      && StringUtils.isNotBlank(dcvServer.getBrokerReservedProperties().getAgentId())
      && StringUtils.isNotBlank(dcvServer.getBrokerReservedProperties().getBrokerId());
  }

  /**
   * The checks run in a fixed order, and the first failure decides the message returned: session
   * missing, session not READY, session without a server link, server missing, server incomplete,
   * height below minimum, then width below minimum. Null is returned on success. The Long
   * parameters receive primitive longs from processSessionIds, so they are never null here.
   */
  private String validateRequest(String sessionId, Map<String, DcvSession> dcvSessionsByIds,
                                 Map<String, DcvServer> dcvServersById, Long screenshotMaxHeight,
                                 Long screenshotMaxWidth) {

    final DcvSession dcvSession = dcvSessionsByIds.get(sessionId);
    if (dcvSession == null) {
      log.info("Dcv session not found: {}.", sessionId);
      return GetSessionScreenshotsApiMessage.DCV_SESSION_NOT_FOUND.getDescription();
    } else if (dcvSession.getState() != DcvSession.State.READY) {
      log.info("Cannot get session screenshot, the session {} is not in {} state.", dcvSession.getId(),
        DcvSession.State.READY);
      return GetSessionScreenshotsApiMessage.DCV_SESSION_IS_NOT_IN_READY_STATE.getDescription();
    } else if (!isDcvSessionValid(dcvSession)) {
      log.error("Dcv session {} is not associated to a dcv server.", dcvSession);
      return GetSessionScreenshotsApiMessage.INTERNAL_ERROR.getDescription();
    }

    final DcvServer dcvServer = dcvServersById.get(dcvSession.getBrokerReservedProperties().getDcvServerId());
    if (dcvServer == null) {
      log.error("Not Dcv server for dcv session {}.", dcvSession);
      return GetSessionScreenshotsApiMessage.INTERNAL_ERROR.getDescription();
    } else if (!isDcvServerValid(dcvServer)) {
      log.error("Dcv server {} is not valid.", dcvServer);
      return GetSessionScreenshotsApiMessage.INTERNAL_ERROR.getDescription();
    }

    if (screenshotMaxHeight < MagicNumbers.SCREENSHOT_MAX_HEIGHT_MIN) {
      log.error("Invalid screenshot max height: {}.", screenshotMaxHeight);
      return GetSessionScreenshotsApiMessage.INVALID_SCREENSHOT_MAX_HEIGHT.getDescription();
    }

    if (screenshotMaxWidth < MagicNumbers.SCREENSHOT_MAX_WIDTH_MIN) {
      log.error("Invalid screenshot max width: {}.", screenshotMaxWidth);
      return GetSessionScreenshotsApiMessage.INVALID_SCREENSHOT_MAX_WIDTH.getDescription();
    }

    return null;
  }

  /**
   * The injected validator checks the response structure first. Only after that is the result's
   * success flag read.
   */
  private boolean isGetScreenshotResponseValid(String requestedSessionId, GetScreenshotResponse response) {
    if (!mGetScreenshotResponseValidator.isValid(response)) {
      return false;
    }

    // When the agent reports success, its screenshot must belong to the requested session.
    // Otherwise the result would be filed under the wrong id, and updateSessionCreationTime would
    // look up a different session.
    if (response.getResult().getSuccess() && !requestedSessionId.equals(response.getDcvSessionScreenshot().getSessionId())) {
      log.error("Dcv session id in request and screenshot do not match: {}, {}.", requestedSessionId, response);
      return false;
    }

    return true;
  }

  /**
   * Holds one session's outcome. Exactly one of the screenshot or the error message is set,
   * depending on which factory built it. The Optional getters expose that choice. Lombok equality
   * compares all three fields.
   */
  @EqualsAndHashCode
  @ToString
  public static final class ScreenshotResult {

    private final String mSessionId;
    private final DcvSessionScreenshot mDcvSessionScreenshot;
    private final String mErrorMessage;

    private ScreenshotResult(String sessionId, DcvSessionScreenshot dcvSessionScreenshot, String errorMessage) {
      mSessionId = sessionId;
      mDcvSessionScreenshot = dcvSessionScreenshot;
      mErrorMessage = errorMessage;
    }

    /**
     * The factories are package-private, so results are built only inside this package.
     */
    static ScreenshotResult newSuccess(String sessionId, DcvSessionScreenshot dcvSessionScreenshot) {
      return new ScreenshotResult(sessionId, dcvSessionScreenshot, null);
    }

    static ScreenshotResult newFailure(String sessionId, String errorMessage) {
      return new ScreenshotResult(sessionId, null, errorMessage);
    }

    public String getSessionId() {
      return mSessionId;
    }

    public Optional<DcvSessionScreenshot> getDcvSessionScreenshot() {
      return Optional.ofNullable(mDcvSessionScreenshot);
    }

    public Optional<String> getErrorMessage() {
      return Optional.ofNullable(mErrorMessage);
    }
  }
}
