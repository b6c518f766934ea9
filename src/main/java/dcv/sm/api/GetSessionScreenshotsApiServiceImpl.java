/*
 * Serves the batch session-screenshot call. It requires a non-blank request id (500 otherwise) and
 * validates the list body (400 with the message on failure). It then hands the list to the
 * screenshot business object, stamps the request id on its result, and returns 200. Any exception
 * raised while producing or logging the result is logged and turned into an empty 500.
 */
package dcv.sm.api;

import static com.google.common.base.Preconditions.checkArgument;

import dcv.sm.api.validators.GetSessionScreenshotRequestBodyValidator;
import dcv.sm.api.validators.ValidationResult;
import dcv.sm.business.DcvSessionScreenshotBusinessObject;

import io.swagger.api.GetSessionScreenshotsApiService;
import io.swagger.model.GetSessionScreenshotRequestData;
import io.swagger.model.GetSessionScreenshotsResponse;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class GetSessionScreenshotsApiServiceImpl implements GetSessionScreenshotsApiService {

  /**
   * All three collaborators are final and checked non-null in the constructor.
   */
  private final ApiRequestIdManager mApiRequestIdManager;
  private final GetSessionScreenshotRequestBodyValidator mGetSessionScreenshotRequestBodyValidator;
  private final DcvSessionScreenshotBusinessObject mDcvSessionScreenshotBusinessObject;

  @Inject
  public GetSessionScreenshotsApiServiceImpl(
      ApiRequestIdManager apiRequestIdManager,
      GetSessionScreenshotRequestBodyValidator getSessionScreenshotRequestBodyValidator,
      DcvSessionScreenshotBusinessObject dcvSessionScreenshotBusinessObject) {
    checkArgument(apiRequestIdManager != null, "apiRequestIdManager is null.");
    checkArgument(
        getSessionScreenshotRequestBodyValidator != null,
        "getSessionScreenshotRequestBodyValidator is null.");
    checkArgument(
        dcvSessionScreenshotBusinessObject != null, "dcvSessionScreenshotBusinessObject is null.");
    mApiRequestIdManager = apiRequestIdManager;
    mGetSessionScreenshotRequestBodyValidator = getSessionScreenshotRequestBodyValidator;
    mDcvSessionScreenshotBusinessObject = dcvSessionScreenshotBusinessObject;
  }
  
  @Override
  public Response getSessionScreenshots(List<GetSessionScreenshotRequestData> body, SecurityContext securityContext) {
    log.info("Processing getSessionScreenshots.");
    String customerRequestId = mApiRequestIdManager.getRequestId();
    if (StringUtils.isBlank(customerRequestId)) {
      log.error("Customer request not set.");
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    // The body is passed unchanged, including a null list, so the validator alone decides what
    // counts as acceptable input.
    ValidationResult validationResult =
        mGetSessionScreenshotRequestBodyValidator.validate(body);
    if (!validationResult.isValid()) {
      log.info(validationResult.getErrorMessage());
      return Response.status(Response.Status.BAD_REQUEST)
          .entity(validationResult.getErrorMessage())
          .build();
    }

    // Catching Exception means any runtime failure, including one while reading the successful or
    // unsuccessful lists for the log line, becomes a 500 instead of propagating.
    try {
      GetSessionScreenshotsResponse response = mDcvSessionScreenshotBusinessObject
          .getSessionScreenshots(body);
      response.setRequestId(customerRequestId);
      log.info(
          "getSessionScreenshots processing finished. {} successful requests, {} unsuccessful requests.",
          response.getSuccessfulList().size(),
          response.getUnsuccessfulList().size());
      return Response.ok(response).build();
    } catch (Exception e) {
      log.error("An error occurred while processing get session screenshots.", e);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
  }
}
