/*
 * Holds stateless predicates for session properties, each returning true when the value is
 * invalid. Every predicate first rejects blank input, then applies a full-string regex or a length
 * limit taken from MagicNumbers.
 */
package dcv.sm.api.validators;

import dcv.sm.utils.MagicNumbers;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Rules to validate a session property.
 */
public final class SessionPropertiesValidator {

  /**
   * Pattern.matches must match the whole string. The first character may be a letter, digit or
   * underscore, and later characters may also be hyphens. For example, "a-b_1" is accepted and
   * "-ab" is rejected.
   */
  public static final String DCV_SESSION_ID_REGEX = "^[a-zA-Z0-9_][a-zA-Z0-9_\\-]*$";
  /**
   * The name must start with a lowercase letter, followed by lowercase letters, digits or hyphens,
   * with an optional trailing "$". For example, "svc-1$" matches and "Admin" does not.
   */
  private static final String POSIX_USERNAME_REGEX = "[a-z][a-z0-9-]*[$]?";

  public boolean isInvalidDcvSessionId(String sessionId) {
    return StringUtils.isBlank(sessionId) || !Pattern.matches(DCV_SESSION_ID_REGEX, sessionId);
  }

  public boolean isInvalidDcvSessionName(String sessionName) {
    return StringUtils.isBlank(sessionName) || sessionName.length() > MagicNumbers.DCV_SESSION_NAME_MAX_LENGTH;
  }

  public boolean isInvalidWindowsUsername(String username) {
    if (StringUtils.isBlank(username) || StringUtils.containsAny(username, "\"/\\[]:;|=,+*?<>")) {
      return true;
    }
    // Without an '@', only the whole name's length is limited.
    if (!StringUtils.contains(username, '@')) {
      return username.length() > MagicNumbers.WINDOW_USERNAME_MAX_LENGTH;
    }

    // String.split drops trailing empty parts. So "a@b@c" gives three parts and "user@" gives one
    // part, and both are rejected by the count check.
    final String[] split = username.split("@");
    if (split.length != 2) {
      return true;
    }

    final String user = split[0];
    final String domain = split[1];

    return user.length() > MagicNumbers.WINDOW_USERNAME_MAX_LENGTH || domain.length() > MagicNumbers.WINDOWS_DOMAIN_MAX_LENGTH;
  }

  public boolean isInvalidPosixUsername(String username) {
    return StringUtils.isBlank(username) || !Pattern.matches(POSIX_USERNAME_REGEX, username);
  }
}
