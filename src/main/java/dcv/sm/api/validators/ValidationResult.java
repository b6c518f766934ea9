/*
 * Immutable outcome of a validation check, pairing a validity flag with an error message that is
 * never null.
 */
package dcv.sm.api.validators;

import java.util.Objects;

import lombok.ToString;

@ToString
public class ValidationResult {

  private final boolean mIsValid;
  private final String mErrorMessage;

  public ValidationResult(boolean isValid) {
    this(isValid, "");
  }

  public ValidationResult(boolean isValid, String errorMessage) {
    mIsValid = isValid;
    // A null message throws NullPointerException here, so getErrorMessage never returns null.
    mErrorMessage = Objects.requireNonNull(errorMessage);
  }

  public boolean isValid() {
    return mIsValid;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }
}
