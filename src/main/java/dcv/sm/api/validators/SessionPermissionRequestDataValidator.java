/*
 * Checks a batch of session-permission update requests before they are applied. A null list or one
 * longer than MagicNumbers.MAX_SESSION_PERMISSIONS_TO_UPDATE fails with the illegal-number
 * message. Otherwise each entry's session id is handed to SessionPropertiesValidator, and the
 * first bad id fails the batch. A list that passes every check gets the shared SUCCESS result.
 */
package dcv.sm.api.validators;

import static com.google.common.base.Preconditions.checkArgument;

import dcv.sm.model.UpdateSessionPermissionsApiMessage;
import dcv.sm.utils.MagicNumbers;

import io.swagger.model.UpdateSessionPermissionsRequestData;

import java.util.List;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Validation on {@link UpdateSessionPermissionsRequestData}.
 */
@Slf4j
public class SessionPermissionRequestDataValidator {

  /**
   * One result instance is returned for every passing call, so a successful validation allocates
   * nothing.
   */
  private static final ValidationResult SUCCESS = new ValidationResult(true);

  private final SessionPropertiesValidator mSessionPropertiesValidator;

  /**
   * Constructor.
   *
   * @param sessionPropertiesValidator non null {@link SessionPropertiesValidator}
   */
  @Inject
  public SessionPermissionRequestDataValidator(SessionPropertiesValidator sessionPropertiesValidator) {
    checkArgument(sessionPropertiesValidator != null, "sessionPropertiesValidator is null.");

    mSessionPropertiesValidator = sessionPropertiesValidator;
  }

  /**
   * Validate a list of {@link UpdateSessionPermissionsRequestData}.
   *
   * @param requestDataList list of {@link UpdateSessionPermissionsRequestData}
   *
   * @return non null {@link ValidationResult}
   */
  public ValidationResult validate(List<UpdateSessionPermissionsRequestData> requestDataList) {
    // A missing list gets the same message as an oversized one, so callers cannot tell the two
    // apart.
    if (requestDataList == null) {
      return new ValidationResult(false,
        UpdateSessionPermissionsApiMessage.ILLEGAL_NUMBER_OF_PERMISSIONS.getDescription());
    }

    // The check is strictly greater-than, so a list exactly at the limit passes. An empty list
    // also passes, and its loop below runs zero times.
    if (requestDataList.size() > MagicNumbers.MAX_SESSION_PERMISSIONS_TO_UPDATE) {
      log.info("Too much sessions in the request: {} while limit is: {}",
        requestDataList.size(), MagicNumbers.MAX_SESSION_PERMISSIONS_TO_UPDATE);

      return new ValidationResult(false,
        UpdateSessionPermissionsApiMessage.ILLEGAL_NUMBER_OF_PERMISSIONS.getDescription());
    }

    // The loop stops at the first invalid id, so later entries are never checked. Only the first
    // failure is reported.
    for (UpdateSessionPermissionsRequestData requestData : requestDataList) {
      if (mSessionPropertiesValidator.isInvalidDcvSessionId(requestData.getSessionId())) {
        return new ValidationResult(false, UpdateSessionPermissionsApiMessage.INVALID_DCV_SESSION_ID.getDescription());
      }
    }

    return SUCCESS;
  }
}
