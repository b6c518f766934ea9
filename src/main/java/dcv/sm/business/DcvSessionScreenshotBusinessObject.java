/*
 * Answers a batch of session screenshot requests by first serving what the cache manager holds and
 * then asking the agent retriever for the rest. Requests are keyed by session id in one map that
 * both steps shrink as they find screenshots. Screenshots fetched from the agent are written back
 * to the local cache. Any request still left in the map at the end is reported as unsuccessful
 * with the internal error message.
 */
package dcv.sm.business;

import com.google.common.base.Preconditions;

import dcv.sm.js2p.DcvSessionScreenshot;
import dcv.sm.model.GetSessionScreenshotsApiMessage;

import io.swagger.model.GetSessionScreenshotRequestData;
import io.swagger.model.GetSessionScreenshotSuccessfulResponse;
import io.swagger.model.GetSessionScreenshotUnsuccessfulResponse;
import io.swagger.model.GetSessionScreenshotsResponse;
import io.swagger.model.SessionScreenshot;
import io.swagger.model.SessionScreenshotImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Combines two injected screenshot sources into one success/failure response; it keeps no
 * per-request state between calls.
 */
@Slf4j
public class DcvSessionScreenshotBusinessObject {
    /**
     * Consulted first for every call, and also updated with each screenshot the agent retriever
     * returns successfully.
     */
    private final SessionScreenshotCacheManager mSessionScreenshotCacheManager;

    /**
     * Queried only for the session ids the caches did not return.
     */
    private final DcvSessionScreenshotAgentRetriever mDcvSessionScreenshotAgentRetriever;

    @Inject
    public DcvSessionScreenshotBusinessObject(final SessionScreenshotCacheManager sessionScreenshotCacheManager,
                                              final DcvSessionScreenshotAgentRetriever dcvSessionScreenshotAgentRetriever) {
        // A null collaborator fails construction with IllegalArgumentException rather than failing
        // later inside a request.
        Preconditions.checkArgument(sessionScreenshotCacheManager != null, "sessionScreenshotCacheManager is null.");
        Preconditions.checkArgument(dcvSessionScreenshotAgentRetriever != null, "dcvSessionScreenshotAgentRetriever is null.");
        this.mSessionScreenshotCacheManager = sessionScreenshotCacheManager;
        this.mDcvSessionScreenshotAgentRetriever = dcvSessionScreenshotAgentRetriever;
    }

    /**
     * Successful entries come from cache hits first, then agent hits; the unsuccessful list gets
     * agent failures, then leftover requests.
     */
    public GetSessionScreenshotsResponse getSessionScreenshots(final List<GetSessionScreenshotRequestData> requestDataList) {
        Preconditions.checkArgument(requestDataList != null, "requestDataList is null.");

        // Sized for the case where every request succeeds.
        final List<GetSessionScreenshotSuccessfulResponse> successfulList = new ArrayList<>(requestDataList.size());
        //Build a map of the remaining candidates from which screenshot must be retrieved
        final Map<String, GetSessionScreenshotRequestData> requestsNotFoundBySessionId = requestDataList.stream()
                .collect(Collectors.toMap(GetSessionScreenshotRequestData::getSessionId, Function.identity(), (requestData1, requestData2) -> {
                    // Only the first request per session id is kept; for two entries with id "s1",
                    // the second is logged and gets no entry in the response at all.
                    log.info("Duplicated session ids found in get screenshot request data list: {}:{}.", requestData1, requestData2);
                    return requestData1;
                }));
        //Retrieve from the caches
        final List<DcvSessionScreenshot> dcvSessionScreenshotsInCache = mSessionScreenshotCacheManager.getScreenshotsFromCaches(requestsNotFoundBySessionId.keySet());
        // Removing each cache hit leaves the map holding only the ids still to fetch.
        dcvSessionScreenshotsInCache.forEach(screenshot -> {
            requestsNotFoundBySessionId.remove(screenshot.getSessionId());
            successfulList.add(buildSessionScreenshotResponse(screenshot));
        });
        // Both lists are attached before the agent step because it appends to them through the
        // response getters.
        final List<GetSessionScreenshotUnsuccessfulResponse> unsuccessfulList = new ArrayList<>();
        final GetSessionScreenshotsResponse response = new GetSessionScreenshotsResponse();
        response.setSuccessfulList(successfulList);
        response.setUnsuccessfulList(unsuccessfulList);
        processRequestsNotFoundInCache(requestsNotFoundBySessionId, response);
        // Whatever is still in the map got no result from either source, so each becomes an
        // internal error failure.
        for (final GetSessionScreenshotRequestData requestData : requestsNotFoundBySessionId.values()) {
            log.error("Request not found neither in cache nor in agent: {}.", requestData);
            response.getUnsuccessfulList().add(buildUnsuccessfulResponse(requestData, GetSessionScreenshotsApiMessage.INTERNAL_ERROR.getDescription()));
        }
        return response;
    }

    private void processRequestsNotFoundInCache(final Map<String, GetSessionScreenshotRequestData> requestsNotFoundBySessionId,
                                                final GetSessionScreenshotsResponse response) {
        // Skips the agent call when the caches served every request.
        if (requestsNotFoundBySessionId.isEmpty()) return;
        //Retrieve the remaining session screenshots requested from the DCV host agent
        final List<DcvSessionScreenshotAgentRetriever.ScreenshotResult> screenshotResults = mDcvSessionScreenshotAgentRetriever.retrieve(requestsNotFoundBySessionId);
        for (final DcvSessionScreenshotAgentRetriever.ScreenshotResult screenshotResult : screenshotResults) {
            // The lookup happens before the removal, so a null here means the id was never
            // requested or an earlier result already consumed it.
            final GetSessionScreenshotRequestData requestData = requestsNotFoundBySessionId.get(screenshotResult.getSessionId());
            // Removing the id keeps it out of the leftover loop in the caller, so it is not
            // reported twice.
            requestsNotFoundBySessionId.remove(screenshotResult.getSessionId());
            if (requestData == null) {
                log.error("Dcv session screenshot retrieved returned {} but not requested.", screenshotResult);
            } else if (screenshotResult.getDcvSessionScreenshot().isPresent() &&
                    screenshotResult.getSessionId().equals(screenshotResult.getDcvSessionScreenshot().get().getSessionId())) {
                // Reached only when a screenshot is present and its session id matches the
                // result's id.
                response.getSuccessfulList().add(buildSessionScreenshotResponse(screenshotResult.getDcvSessionScreenshot().get()));
                mSessionScreenshotCacheManager.updateScreenshotInLocalCache(screenshotResult.getDcvSessionScreenshot().get());
            } else {
                // A present screenshot with a mismatched id is rejected like a missing one and
                // only logged as an extra signal.
                if (screenshotResult.getDcvSessionScreenshot().isPresent() &&
                        !screenshotResult.getSessionId().equals(screenshotResult.getDcvSessionScreenshot().get().getSessionId())) {
                    //For bug checking only code should never get here
                    log.error("The session ids in the agent retriever screenshot do not match: {}", screenshotResult);
                }
                // Uses the agent's own error message when it gives one, otherwise the generic
                // internal error description.
                response.getUnsuccessfulList().add(buildUnsuccessfulResponse(requestData, screenshotResult.getErrorMessage().orElse(GetSessionScreenshotsApiMessage.INTERNAL_ERROR.getDescription())));
            }
        }
    }

    private GetSessionScreenshotSuccessfulResponse buildSessionScreenshotResponse(final DcvSessionScreenshot dcvSessionScreenshot) {
    	final SessionScreenshotImage sessionScreenshotImage = new SessionScreenshotImage();
    	// The creation time is a string of epoch milliseconds; "1000" becomes one second after the
    	// epoch, and a non-numeric value throws NumberFormatException.
    	sessionScreenshotImage.setCreationTime(new Date(Long.parseLong(dcvSessionScreenshot.getCreationTime())));
    	sessionScreenshotImage.setData(dcvSessionScreenshot.getImageData());
    	// The image format enum constant's name is lowercased for the API model.
    	sessionScreenshotImage.setFormat(dcvSessionScreenshot.getImageFormat().name().toLowerCase());
        // Each response carries exactly one image, so it is always the primary one.
        sessionScreenshotImage.setPrimary(true);

        final SessionScreenshot sessionScreenshot = new SessionScreenshot();
        sessionScreenshot.setSessionId(dcvSessionScreenshot.getSessionId());
        sessionScreenshot.getImages().add(sessionScreenshotImage);

        final GetSessionScreenshotSuccessfulResponse response = new GetSessionScreenshotSuccessfulResponse();
        response.setSessionScreenshot(sessionScreenshot);
        return response;
    }

    private GetSessionScreenshotUnsuccessfulResponse buildUnsuccessfulResponse(final GetSessionScreenshotRequestData requestData,
                                       final String failureReason) {
        // The failure echoes the original request data so callers can match it to what they asked
        // for.
        final GetSessionScreenshotUnsuccessfulResponse result = new GetSessionScreenshotUnsuccessfulResponse();
        result.setFailureReason(failureReason);
        result.setGetSessionScreenshotRequestData(requestData);
        return result;
    }
}
