/*
 * Assigns session-creation requests to DCV servers and reserves capacity for them. placeSessions
 * loads every server, keeps the READY ones as candidates in a shuffled list, and fetches tag data
 * for all servers. For each request it walks the candidates in turn: it skips servers with no data
 * or that are unavailable, checks the request's requirements against the server data, and on a
 * match reserves capacity through the owner counter, an in-flight record and a persisted session
 * count, undoing earlier steps if a later one fails. The candidate list and the servers' in-memory
 * reserved counts are shared across every request of one call, so earlier placements shape later
 * ones.
 */
package dcv.sm.placer;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.InFlightCreateSessionDao;
import dcv.sm.dao.OwnerSessionCounterDao;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;
import dcv.sm.model.InFlightCreateSession;
import dcv.sm.model.ServerData;
import dcv.sm.placer.requirements.RequirementsMatcher;
import dcv.sm.utils.ConverterUtils;

import io.swagger.model.CreateSessionRequestData;
import io.swagger.model.KeyValuePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SessionPlacer {

	/**
	 * Immutable pairing of the request payload with the session id it will create; the constructor
	 * rejects null data and a blank id, and Lombok derives equality from both fields.
	 */
	@EqualsAndHashCode
	@ToString
	public static class PlaceSessionRequest {
		private final CreateSessionRequestData mCreateSessionRequestData;
		private final String mSessionId;

		public PlaceSessionRequest(final CreateSessionRequestData createSessionRequestData, final String sessionId) {
			Preconditions.checkArgument(createSessionRequestData != null, "createSessionRequestData is null.");
			Preconditions.checkArgument(StringUtils.isNotBlank(sessionId), "sessionId is blank");
			mCreateSessionRequestData = createSessionRequestData;
			mSessionId = sessionId;
		}

		public CreateSessionRequestData getCreateSessionRequestData() {
			return mCreateSessionRequestData;
		}

		public String getSessionId() {
			return mSessionId;
		}
	}

	/**
	 * An empty server Optional means no candidate accepted the request; a parse error, when
	 * present, explains why the search stopped early.
	 */
	public static final class PlaceSessionResponse {
		private final Optional<DcvServer> mDcvServer;
		private final PlaceSessionRequest mPlaceSessionRequest;
		private final String mTagExpressionParseError;

		@VisibleForTesting
		public PlaceSessionResponse(final Optional<DcvServer> dcvServer,
				final PlaceSessionRequest placeSessionRequest, final String tagExpressionParseError) {
			mDcvServer = dcvServer;
			mPlaceSessionRequest = placeSessionRequest;
			// Normalises an empty string to null, so getTagExpressionParseError returns an empty
			// Optional for both "" and null.
			mTagExpressionParseError = StringUtils.isEmpty(tagExpressionParseError) ? null : tagExpressionParseError;
		}

		@VisibleForTesting
		public PlaceSessionResponse(final Optional<DcvServer> dcvServer,
				final PlaceSessionRequest placeSessionRequest) {
			mDcvServer = dcvServer;
			mPlaceSessionRequest = placeSessionRequest;
			mTagExpressionParseError = null;
		}

		public Optional<DcvServer> getDcvServer() {
			return mDcvServer;
		}

		public PlaceSessionRequest getPlaceSessionRequest() {
			return mPlaceSessionRequest;
		}

		public Optional<String> getTagExpressionParseError() {
			return Optional.ofNullable(mTagExpressionParseError);
		}
	}

	private final DcvServerDao mDcvServerDao;
	private final InFlightCreateSessionDao mInFlightCreateSessionDao;
	private final RequirementsMatcher mRequirementsMatcher;
	private final OwnerSessionCounterDao mOwnerSessionCounterDao;
	private final DcvServerAvailabilityManager mDcvServerAvailabilityManager;
	private final ServerDataRetriever mServerDataRetriever;

	/**
	 * All six collaborators are required; a null one fails fast with IllegalArgumentException
	 * rather than surfacing later during placement.
	 */
	@Inject
	public SessionPlacer(final DcvServerDao dcvServerDao, final InFlightCreateSessionDao inFlightCreateSessionDao,
			final RequirementsMatcher requirementsMatcher, final OwnerSessionCounterDao ownerSessionCounterDao,
			final DcvServerAvailabilityManager dcvServerAvailabilityManager,
			final ServerDataRetriever serverDataRetriever) {
		Preconditions.checkArgument(dcvServerDao != null, "dcvServerDao is null.");
		Preconditions.checkArgument(inFlightCreateSessionDao != null, "inFlightCreateSessionDao is null.");
		Preconditions.checkArgument(requirementsMatcher != null, "requirementsMatcher is null.");
		Preconditions.checkArgument(ownerSessionCounterDao != null, "ownerSessionCounterDao is null.");
		Preconditions.checkArgument(dcvServerAvailabilityManager != null, "serverAvailabilityManager is null.");
		Preconditions.checkArgument(serverDataRetriever != null, "placementServerDataBuilder is null.");
		mDcvServerDao = dcvServerDao;
		mInFlightCreateSessionDao = inFlightCreateSessionDao;
		mRequirementsMatcher = requirementsMatcher;
		mOwnerSessionCounterDao = ownerSessionCounterDao;
		mDcvServerAvailabilityManager = dcvServerAvailabilityManager;
		mServerDataRetriever = serverDataRetriever;
	}

	/**
	 * For every place request, it tries to find a suitable dcv server where to place it.
	 *
	 * @param requests A list of placement requests.
	 * @return It returns a list of {@link PlaceSessionResponse}, where every element represents the chosen dcv server
	 *         for such placement request.
	 */
	public List<PlaceSessionResponse> placeSessions(final List<PlaceSessionRequest> requests) {
		Preconditions.checkArgument(requests != null, "requests is null.");
		final Collection<DcvServer> dcvServersNotFiltered = mDcvServerDao.getDcvServerList();

		final List<DcvServer> dcvServers = new LinkedList<>();
		dcvServersNotFiltered.stream().filter(server -> server.getServerState() == DcvServer.ServerState.READY)
				.forEach(server -> dcvServers.add(server));

		final Map<String, ServerData> serverDataByDcvServerId = mServerDataRetriever.retrieve(dcvServersNotFiltered);

		final List<PlaceSessionResponse> responses = new ArrayList<>(requests.size());
		// A fresh shuffle per call stops placement from always favouring the DAO's ordering; later
		// reordering within the loop builds on this random start.
		Collections.shuffle(dcvServers, new Random());
		for (final PlaceSessionRequest placeSessionRequest : requests) {
			final CreateSessionRequestData createSessionRequestData = placeSessionRequest
					.getCreateSessionRequestData();
			// Each request restarts from the head of the list; because matched servers were moved
			// to the tail, the next request tries servers not yet used in this call first.
			final Iterator<DcvServer> it = dcvServers.iterator();
			DcvServer foundDcvServer = null;
			String parseError = null;
			while (it.hasNext()) {
				final DcvServer dcvServer = it.next();
				final ServerData serverData = serverDataByDcvServerId.get(dcvServer.getId());
				// A server whose data is missing is skipped with a warning instead of failing the
				// whole batch.
				if (serverData == null) {
					log.warn("no server data associated with dcv server id {}.", dcvServer.getId());
					continue;
				}
				// Availability is checked before the requirements expression, so unavailable
				// servers are never matched against it.
				if (shouldSkipDcvServer(dcvServer, createSessionRequestData, serverData.getTags())) {
					continue;
				} else {
					log.debug("Evaluating tag expression for dcv server {}.", dcvServer.getId());
					final RequirementsMatcher.Result tagMatchResult = mRequirementsMatcher
							.match(createSessionRequestData.getRequirements(), serverData);
					if (tagMatchResult.isMatch()) {
						boolean success = updateDcvServerAndOwnerStats(placeSessionRequest.getSessionId(), dcvServer,
								createSessionRequestData, serverData.getTags());
						// A failed reservation leaves the server in the list and moves on to the
						// next candidate.
						if (!success) {
							log.info(
									"Could not place session on dcv server {}. Update server stats failed. Looking for a different server.",
									dcvServer);
							continue;
						}
						// the list is shuffled, so it preserves the dcv servers round-robin iteration.
						// it also remove and re-add the dcv server to spread sessions over different servers.
						it.remove();
						// Console placements are not re-added, so that server is not offered again
						// for the rest of this call.
						if (!DcvSession.Type.CONSOLE.name().equalsIgnoreCase(createSessionRequestData.getType())) {
							dcvServers.add(dcvServer);
						}
						foundDcvServer = dcvServer;
						break;
					} else if (StringUtils.isNotBlank(tagMatchResult.getParseError())) {
						parseError = tagMatchResult.getParseError();
						break;
					} else {
						log.debug("Dcv server {} doesn't match tags expression: {}.", dcvServer.getId(),
								createSessionRequestData.getRequirements());
					}
				}
			}
			// Optional.ofNullable yields an empty server when the loop exhausted all candidates.
			responses.add(new PlaceSessionResponse(Optional.ofNullable(foundDcvServer), placeSessionRequest,
					parseError));
		}

		return responses;
	}

	/**
	 * Reserves capacity in a fixed order: owner counter, in-memory counts, in-flight record,
	 * persisted session count. A failure at any persisted step undoes the earlier persisted ones,
	 * so the method returns true only if all of them succeeded.
	 */
	private boolean updateDcvServerAndOwnerStats(final String dcvSessionId, final DcvServer dcvServer,
			final CreateSessionRequestData placementRequest, final Map<String, String> dcvServerTags) {
		final Integer maxConcurrentSessionsPerUser = getMaxConcurrentSessionsPerUser(dcvServerTags);
		// The limit is negative only when the tag holds a negative number such as "-1"; in that
		// case there is no per-owner limit and the owner counter is neither incremented nor
		// decremented. A missing tag yields Integer.MAX_VALUE, which still goes through the
		// counter.
		if (maxConcurrentSessionsPerUser >= 0) {
			if (!incrementOwnerSessionCounter(placementRequest.getOwner(), dcvServer.getId(),
					getMaxConcurrentSessionsPerUser(dcvServerTags))) {
				return false;
			}
		}

		// The in-memory counts feed availability checks for later requests in this call. For
		// example, with 2 virtual and 1 console session, a virtual request sets sessionCount to 4
		// and virtualSessionCount to 3.
		final long virtualSessionCount = dcvServer.getBrokerReservedProperties().getVirtualSessionCount();
		final long consoleSessionCount = dcvServer.getBrokerReservedProperties().getConsoleSessionCount();
		dcvServer.getBrokerReservedProperties().setSessionCount(virtualSessionCount + consoleSessionCount + 1);
		if (DcvSession.Type.CONSOLE.name().equalsIgnoreCase(placementRequest.getType())) {
			dcvServer.getBrokerReservedProperties().setConsoleSessionCount(consoleSessionCount + 1);
		} else {
			dcvServer.getBrokerReservedProperties().setVirtualSessionCount(virtualSessionCount + 1);
		}
		// If the in-flight record cannot be written, only the owner counter needs undoing, because
		// the persisted session count has not been touched yet.
		try {
			createInFlightRequest(dcvSessionId, dcvServer.getId(), placementRequest.getType(),
					placementRequest.getOwner());
		} catch (Exception e) {
			log.error("An error occurred while creating in-flight request for dcv session id " + dcvSessionId, e);
			if (maxConcurrentSessionsPerUser >= 0) {
				decrementOwnerSessionCounter(placementRequest.getOwner(), dcvServer.getId());
			}
			return false;
		}

		boolean result = true;
		try {
			long updatedCount = updateSessionCount(dcvServer, placementRequest, dcvServerTags);
			// A non-positive result means the DAO refused the conditional increment, which is
			// treated as another placement having taken the capacity first.
			if (updatedCount <= 0) {
				result = false;
				log.info("Concurrent placement detected on dcv server {} for {} session.", dcvServer,
						placementRequest.getType());
			}
		} catch (Exception e) {
			log.error("An error occurred while trying to update dcv server session count for server " + dcvServer, e);
			result = false;
		}

		// Rollback runs in reverse order of the reservations; both undo helpers swallow their own
		// errors so each step is attempted.
		if (!result) {
			if (maxConcurrentSessionsPerUser >= 0) {
				decrementOwnerSessionCounter(placementRequest.getOwner(), dcvServer.getId());
			}
			removeInFlightRequest(dcvSessionId);
		}
		return result;
	}

	/**
	 * Console requests increment the console count directly. Virtual requests need the
	 * max-virtual-sessions tag: a negative value such as "-1" becomes Integer.MAX_VALUE, meaning
	 * no cap. A missing or non-numeric value throws, which the caller catches and treats as a
	 * failed placement.
	 */
	private long updateSessionCount(final DcvServer dcvServer, final CreateSessionRequestData placementRequest,
			final Map<String, String> dcvServerTags) {
		long updatedCount;
		if (isConsole(placementRequest.getType())) {
			updatedCount = mDcvServerDao.incrementConsoleSessionCount(dcvServer.getId());
		} else {
			Integer maxVirtualSessions = getMaxVirtualSessions(dcvServerTags);
			if (maxVirtualSessions == null) {
				throw new RuntimeException(
						"Max virtual session tag not found for dcv server " + dcvServer + ". Skipping placement.");
			} else {
				if (maxVirtualSessions < 0) {
					maxVirtualSessions = Integer.MAX_VALUE;
				}
				updatedCount = mDcvServerDao.incrementVirtualSessionCount(dcvServer.getId(), maxVirtualSessions);
			}
		}
		return updatedCount;
	}

	/**
	 * The type comparison ignores case, so "console" and "CONSOLE" both produce a console record;
	 * any other type, including null, produces a virtual one.
	 */
	private void createInFlightRequest(final String dcvSessionId, final String dcvServerId, final String sessionType,
			final String dcvSessionOwner) {
		InFlightCreateSession inFlightRequest;
		if (isConsole(sessionType)) {
			inFlightRequest = InFlightCreateSession.newConsole(dcvSessionId, dcvServerId, dcvSessionOwner);
		} else {
			inFlightRequest = InFlightCreateSession.newVirtual(dcvSessionId, dcvServerId, dcvSessionOwner);
		}
		mInFlightCreateSessionDao.updateInFlight(inFlightRequest);
	}

	private boolean isConsole(final String sessionType) {
		return DcvSession.Type.CONSOLE.name().equalsIgnoreCase(sessionType);
	}

	/**
	 * Errors are logged and swallowed so that a failed cleanup does not hide the original
	 * placement failure.
	 */
	private void removeInFlightRequest(final String dcvSessionId) {
		try {
			log.info("Deleting in-flight request for dcv session id {}.", dcvSessionId);
			mInFlightCreateSessionDao.remove(dcvSessionId);
		} catch (Exception e) {
			log.error("An error occurred while trying to delete in-flight request for dcv session id " + dcvSessionId,
					e);
		}
	}

	/**
	 * Returns true only when the DAO reports a positive count; a zero or negative count (limit
	 * reached) and any exception both return false, so the caller tries another server.
	 */
	private boolean incrementOwnerSessionCounter(final String owner, final String dcvServerId,
			final Integer maxConcurrentSessionsPerUser) {
		try {
			final long updatedCount = mOwnerSessionCounterDao.incrementCounter(owner, dcvServerId,
					maxConcurrentSessionsPerUser);
			if (updatedCount > 0) {
				return true;
			} else {
				log.info("More than {} sessions exist for owner {} on server {}.", maxConcurrentSessionsPerUser, owner,
						dcvServerId);
				return false;
			}
		} catch (Exception e) {
			log.error("An error occurred while incrementing owner session counter " + owner + "/" + dcvServerId, e);
			return false;
		}
	}

	/**
	 * Failures are logged and swallowed, matching removeInFlightRequest, so rollback never throws.
	 */
	private void decrementOwnerSessionCounter(final String owner, final String dcvServerId) {
		try {
			log.info("Decrementing owner session counter {}/{}.", owner, dcvServerId);
			mOwnerSessionCounterDao.decrementCounter(owner, dcvServerId);
		} catch (Exception e) {
			log.error("An error occurred while trying to decrement owner session counter " + owner + "/" + dcvServerId,
					e);
		}
	}

	/**
	 * The manager's verdict wins unless it says AVAILABLE; even then, a console request needs a
	 * server whose sessionCount is exactly 0. That count is in-memory and includes reservations
	 * made earlier in the same call.
	 */
	private PlacingAvailability availability(final DcvServer dcvServer, final Map<String, String> dcvServerTags,
			final CreateSessionRequestData placementRequest) {
		final PlacingAvailability availability = mDcvServerAvailabilityManager.availability(dcvServer, dcvServerTags);
		if (availability != PlacingAvailability.AVAILABLE) {
			return availability;
		} else {
			// For console sessions, only consider as available any candidate
			// with 0 sessions (eg. no sessions on it, no in-flight requests).
			if (DcvSession.Type.CONSOLE.name().equalsIgnoreCase(placementRequest.getType())
					&& dcvServer.getBrokerReservedProperties().getSessionCount() > 0) {
				return PlacingAvailability.UNAVAILABLE_DCV_SERVER_FULL;
			}
		}
		return PlacingAvailability.AVAILABLE;
	}

	private boolean shouldSkipDcvServer(final DcvServer dcvServer, final CreateSessionRequestData placementRequest,
			final Map<String, String> tags) {
		final PlacingAvailability availability = availability(dcvServer, tags, placementRequest);
		if (availability != PlacingAvailability.AVAILABLE) {
			logUnavailabilityReason(availability, dcvServer);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An invalid server is logged at error level because no request can ever use it; other reasons
	 * are routine and logged at debug.
	 */
	private void logUnavailabilityReason(final PlacingAvailability availability, final DcvServer dcvServer) {
		if (availability == PlacingAvailability.UNAVAILABLE_DCV_SERVER_NOT_VALID) {
			log.error("The dcvServer {} is not valid, cannot place any session on it.", dcvServer);
		} else {
			log.debug("The dcvServer {} is not available: {}.", dcvServer, availability);
		}

	}

	private Integer getMaxVirtualSessions(final Map<String, String> tags) {
		return tagValueToInteger(tags, "dcv:max-virtual-sessions");
	}

	/**
	 * A missing or non-numeric tag both become Integer.MAX_VALUE, effectively unlimited, while an
	 * explicit negative value passes through unchanged.
	 */
	private Integer getMaxConcurrentSessionsPerUser(final Map<String, String> tags) {
		Integer maxConcurrentSessionsPerUser = tagValueToInteger(tags,
				"dcv:max-concurrent-sessions-per-user");
		if (maxConcurrentSessionsPerUser == null) {
			maxConcurrentSessionsPerUser = Integer.MAX_VALUE;
		}
		return maxConcurrentSessionsPerUser;

	}

	/**
	 * Returns null for an absent key or an unparsable value. Integer.valueOf does not trim, so
	 * "10" gives 10 but " 10" logs an error and gives null.
	 */
	private Integer tagValueToInteger(final Map<String, String> tags, final String tagKey) {
		final String tagValue = tags.get(tagKey);
		if (tagValue == null) {
			return null;
		}
		try {
			return Integer.valueOf(tagValue);
		} catch (NumberFormatException e) {
			log.error("{} tag value is {}, not a valid number", tagKey, tagValue);
			return null;
		}
	}

	/**
	 * Reads from the DAO passed as an argument, not from the injected one. An empty tag list
	 * returns every server; otherwise a server is kept only if its converted tags contain every
	 * requested pair.
	 */
	public List<DcvServer> filterDcvServerList(final List<KeyValuePair> tags, final DcvServerDao serverDao) {
		Preconditions.checkArgument(tags != null, "tags are null");
		Preconditions.checkArgument(serverDao != null, "serverDao is null");
		return serverDao.getDcvServerList().stream()
				.filter(dcvServer -> tags.isEmpty()
						|| ConverterUtils.buildTagsFrom(dcvServer.getTags()).containsAll(tags))
				.collect(Collectors.toList());
	}
}
