package dcv.sm.agent.handlers;

import com.google.common.base.Preconditions;

import dcv.sm.agent.AgentFacade;
import dcv.sm.business.SessionScreenshotCacheManager;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.js2p.DcvSession;
import dcv.sm.js2p.DcvSessionScreenshot;
import dcv.sm.js2p.DcvSessionScreenshotBrokerReservedProperties;
import dcv.sm.js2p.GetScreenshotResponse;
import dcv.sm.model.DcvSessionScreenshotDelegate;
import dcv.sm.utils.TimeProvider;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The handler responsible for GetScreenshotResponse messages.
 */
@Slf4j
public class GetScreenshotResponseHandler {

    private final TimeProvider mTimeProvider;
    private final DcvSessionDao mDcvSessionDao;
    private final SessionScreenshotCacheManager mSessionScreenshotCacheManager;
    private final AgentFacade mAgentFacade;
    private final GetScreenshotResponseValidator mGetScreenshotResponseValidator;

    @Inject
    public GetScreenshotResponseHandler(
            final TimeProvider timeProvider,
            final DcvSessionDao dcvSessionDao,
            final SessionScreenshotCacheManager sessionScreenshotCacheManager,
            final AgentFacade agentFacade,
            final GetScreenshotResponseValidator getScreenshotResponseValidator) {

        Preconditions.checkArgument(timeProvider != null, "timeProvider is null.");
        Preconditions.checkArgument(dcvSessionDao != null, "dcvSessionDao is null.");
        Preconditions.checkArgument(sessionScreenshotCacheManager != null, "sessionScreenshotCacheManager is null.");
        Preconditions.checkArgument(agentFacade != null, "agentFacade is null.");
        Preconditions.checkArgument(getScreenshotResponseValidator != null, "getScreenshotResponseValidator is null.");

        mTimeProvider = timeProvider;
        mDcvSessionDao = dcvSessionDao;
        mSessionScreenshotCacheManager = sessionScreenshotCacheManager;
        mAgentFacade = agentFacade;
        mGetScreenshotResponseValidator = getScreenshotResponseValidator;
    }

    /**
     * Handler for GetScreenshotResponse message from the agent.
     * @param response the response
     */
    public void handle(final GetScreenshotResponse response) {

        Preconditions.checkArgument(response != null, "response is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(response.getRequestId()), "response.getRequestId() is blank.");

        log.info("Handling GetScreenshotResponse.");

        // The screenshot is wrapped before anything else so that logging, forwarding and caching
        // all work on the DcvSessionScreenshotDelegate rather than the raw agent object.
        replaceDcvSessionScreenshotWithProxy(response);

        // This must run before sending, so the broker receives the filled-in creation time. It
        // runs before validation, so it checks every field for null itself.
        updateCreationTimeIfNotSet(response);

        // send the agent response back to the broker
        sendAgentResponseToBroker(response);

        // The response has already been forwarded at this point, so an invalid or failed response
        // still reaches the broker. Only caching depends on the checks below.
        if (!mGetScreenshotResponseValidator.isValid(response)) {
            log.error("The response is not valid: {}.", response);
        } else if (!response.getResult().getSuccess()) {
            log.info("get screenshot request {} failed with reason {}.",
                    response.getRequestId(), response.getResult().getError());
        } else {
            log.info("Get screenshot request {} succeeded.", response.getRequestId());
            handleSuccess(response.getDcvSessionScreenshot());
        }
    }

    /**
     * Replaces the dcvSessionScreenshot in the response with a DcvSessionScreenshotDelegate proxy,
     * then logs the response.
     * @param response the response whose screenshot is replaced
     */
    private void replaceDcvSessionScreenshotWithProxy(final GetScreenshotResponse response) {
        final DcvSessionScreenshot dcvSessionScreenshot = response.getDcvSessionScreenshot();
        // will be null if result is failure or can't find screenshot
        if (dcvSessionScreenshot != null) {
            //replace with proxy
            response.setDcvSessionScreenshot(new DcvSessionScreenshotDelegate(dcvSessionScreenshot));
        }
        //log the response after the screenshot has been replaced
        log.info("Received message {}", response);
    }

    private void updateCreationTimeIfNotSet(final GetScreenshotResponse response) {
        // Update creationTime if not previously done by the Agent
        if (response.getResult() != null
                && BooleanUtils.isTrue(response.getResult().getSuccess())
                && response.getDcvSessionScreenshot() != null
                && StringUtils.isBlank(
                response.getDcvSessionScreenshot().getCreationTime())) {
            // TODO CleanCode assumption: creationTime is a String containing a number. Should this be an attribute of the DcvSessionScreenshot, instead of ImageData ?
            response.getDcvSessionScreenshot().setCreationTime("" + mTimeProvider.currentTimeMillis());
        }
    }

    /**
     * Handle success new screenshot.
     * @param dcvSessionScreenshot the screenshot to retain
     */
    private void handleSuccess(final DcvSessionScreenshot dcvSessionScreenshot) {

        // set shared DcvSessionScreenshot properties
        final Optional<DcvSession> dcvSession =
                mDcvSessionDao.get(dcvSessionScreenshot.getSessionId());
        // Without a known session the screenshot is not cached, although the broker has already
        // received the response.
        if (!dcvSession.isPresent()) {
            log.error("Received from agent screenshot for session {}, but session not found in cache.",
                    dcvSessionScreenshot.getSessionId());
            // TODO: we probably want to return an error if the DcvSession is not found
            return;
        }
        // This replaces any broker reserved properties the agent sent, so only values set here are
        // kept.
        dcvSessionScreenshot.setBrokerReservedProperties(new DcvSessionScreenshotBrokerReservedProperties());
        // The session creation time must be decimal text. Otherwise a NumberFormatException leaves
        // handle, after the response was sent, and the screenshot is not cached.
        long sessionCreationTime = Long.parseLong(dcvSession.get().getCreationTime());
        dcvSessionScreenshot.getBrokerReservedProperties().setSessionCreationTime(sessionCreationTime);

        mSessionScreenshotCacheManager.updateScreenshotInCaches(dcvSessionScreenshot);
    }

    /**
     * Send back to the broker the agent response.
     * @param response agent response
     */
    private void sendAgentResponseToBroker(final GetScreenshotResponse response) {
        // Every exception is caught and logged so that a failure to forward does not stop the
        // screenshot from being cached.
        try {
            mAgentFacade.sendGetScreenshotResponse(response);
        } catch (final Exception e) {
            log.error("An error occurred while send the agent screenshot response to the broker.", e);
        }
    }
}
