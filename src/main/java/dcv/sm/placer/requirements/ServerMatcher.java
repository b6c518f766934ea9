/*
 * Decides whether one comparison from a requirements expression holds, either for a server
 * property reached through a dotted getter path or for a tag looked up in a string map. Both
 * public entry points follow the same order: they validate arguments, reject an operator that does
 * not suit a numeric comparison, fetch the value, check that its type can be compared with the
 * requested value, then hand off to a shared dispatcher. That dispatcher maps the parser's
 * operator codes onto a single comparison routine, which tries long, then double, then plain
 * string ordering.
 */
package dcv.sm.placer.requirements;

import static dcv.sm.javacc.requirementsparser.JavaccRequirementsParserMatcherConstants.CONTAINS;
import static dcv.sm.javacc.requirementsparser.JavaccRequirementsParserMatcherConstants.EQ;
import static dcv.sm.javacc.requirementsparser.JavaccRequirementsParserMatcherConstants.GT;
import static dcv.sm.javacc.requirementsparser.JavaccRequirementsParserMatcherConstants.GTE;
import static dcv.sm.javacc.requirementsparser.JavaccRequirementsParserMatcherConstants.LT;
import static dcv.sm.javacc.requirementsparser.JavaccRequirementsParserMatcherConstants.LTE;
import static dcv.sm.javacc.requirementsparser.JavaccRequirementsParserMatcherConstants.NOT_EQ;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import dcv.sm.exceptions.NotAllowedServerRequirementPropertyException;
import dcv.sm.exceptions.ServerPropertyNotComparableException;
import dcv.sm.exceptions.TagNotComparableException;
import dcv.sm.exceptions.UnexpectedOperatorException;
import dcv.sm.exceptions.UnexpectedOperatorInternalException;

import io.swagger.model.Server;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Matches server properties and tags.
 * </p>
 */

@Slf4j
public class ServerMatcher {
	/**
	 * Server property names must carry this prefix. The remainder becomes a getter path, so
	 * "server:Host.Os" is resolved as getHost() followed by getOs().
	 */
	private static final String SERVER_PROPERTY_PREFIX = "server:";
	/**
	 * Unlike the server prefix, this tag prefix is optional and is stripped only when present.
	 */
	private static final String TAG_PREFIX = "tag:";
	private final ObjectPropertyGetter mObjectPropertyGetter;
	private final AllowedServerRequirementsManager mAllowedServerRequirementsManager;

	/**
	 * Creates the server matcher.
	 *
	 * @param objectPropertyGetter
	 * @param allowedServerRequirementsManager
	 */
	@Inject
	public ServerMatcher(final ObjectPropertyGetter objectPropertyGetter,
			final AllowedServerRequirementsManager allowedServerRequirementsManager) {
		Preconditions.checkArgument(objectPropertyGetter != null, "objectPropertyGetter is null.");
		Preconditions.checkArgument(allowedServerRequirementsManager != null,
				"allowedServerRequirementsManager is null.");
		mObjectPropertyGetter = objectPropertyGetter;
		mAllowedServerRequirementsManager = allowedServerRequirementsManager;
	}

	/**
	 * Returns whether the server property matches the requested value.
	 *
	 * @param isNumberProperty
	 * @param property
	 * @param op
	 * @param requestedValue
	 * @param server
	 * @return whether the server property matches the requested value
	 */
	public boolean isServerPropertyMatched(final boolean isNumberProperty, final String property, final int op,
			final String requestedValue, final Server server) {
		Preconditions.checkArgument(StringUtils.isNotBlank(property), "property is blank.");
		Preconditions.checkArgument(property.startsWith(SERVER_PROPERTY_PREFIX),
				"property does not start with " + SERVER_PROPERTY_PREFIX);
		Preconditions.checkArgument(requestedValue != null, "requestedValue is null.");
		Preconditions.checkArgument(server != null, "server is null.");

		// Numeric means parsable as a double, so "1.5" and "1e3" both count as numbers, not only
		// integers.
		final boolean isRequestedValueNumber = isNumberParsable(requestedValue);
		if (isNumberProperty) {
			Preconditions.checkArgument(isRequestedValueNumber,
					"requestedValue " + requestedValue + " is not a number.");
		}

		// This check runs before the allow-list check, so "contains" on a numeric property fails
		// with UnexpectedOperatorException even when the property is not allowed.
		checkOperator(op, isNumberProperty);

		// The allow-list is consulted with the full prefixed name, not the stripped path.
		if (!mAllowedServerRequirementsManager.isAllowed(property)) {
			throw new NotAllowedServerRequirementPropertyException("Property " + property + " not found.");
		}

		final String propsString = property.substring(SERVER_PROPERTY_PREFIX.length());
		// The result is null when any getter on the path is missing, cannot be invoked, or returns
		// null.
		final Object serverValue = mObjectPropertyGetter.getProperty(server, propsString);

		// This throws whenever the value is a Long, Double, Integer or Float and the request is
		// not numeric, even if the caller did not flag a numeric property. Other number types such
		// as Short are not treated as numbers here.
		if (isNumberObject(serverValue) && !isRequestedValueNumber) {
			throw new ServerPropertyNotComparableException(
					property + " is a number, cannot be compared to " + requestedValue);
		}

		// A null value is let through on purpose, because isMatched turns it into a non-match.
		if (serverValue != null && isNumberProperty && !isNumberObject(serverValue)) {
			throw new ServerPropertyNotComparableException(
					property + " is not a number, cannot be compared to " + requestedValue);
		}

		return isMatched(serverValue, op, requestedValue);
	}

	private boolean isNumberParsable(final String value) {
		return toDouble(value) != null;
	}

	private boolean isNumberObject(final Object obj) {
		return obj instanceof Long || obj instanceof Double || obj instanceof Integer || obj instanceof Float;
	}

	private void checkOperator(final int op, final boolean numberProperty) {
		if (op == CONTAINS && numberProperty) {
			throw new UnexpectedOperatorException("Unexpected contains operator");
		}
	}

	/**
	 * Returns whether the tag matches the requested value.
	 *
	 * @param isNumberTag
	 * @param tagKey
	 * @param op
	 * @param requestedValue
	 * @param tags
	 * @return whether the tag matches the requested value
	 */
	public boolean isTagMatched(final boolean isNumberTag, final String tagKey, final int op,
			final String requestedValue, final Map<String, String> tags) {
		Preconditions.checkArgument(StringUtils.isNotBlank(tagKey), "tagKey is blank.");
		Preconditions.checkArgument(requestedValue != null, "requestedValue is null.");
		Preconditions.checkArgument(tags != null, "tags is null.");
		// A numeric tag requires a numeric request, which is the same rule the property path
		// enforces.
		Preconditions.checkArgument(!isNumberTag || isNumberParsable(requestedValue),
				"requestedValue " + requestedValue + " is not a number.");

		checkOperator(op, isNumberTag);

		String tagKeyNoPrefix = tagKey;
		// Tags are stored without the prefix, so "tag:gpu" and "gpu" both look up the key "gpu".
		if (tagKey.startsWith(TAG_PREFIX)) {
			tagKeyNoPrefix = tagKey.substring(TAG_PREFIX.length());
		}

		final String tagValue = tags.get(tagKeyNoPrefix);
		// A non-numeric tag value is rejected only when the tag is flagged numeric. Otherwise it
		// falls through to the string ordering in compare.
		if ((tagValue != null) && isNumberTag && !isNumberParsable(tagValue)) {
			throw new TagNotComparableException(
					tagKey + "=" + tagValue + " is not a number, cannot be compared to " + requestedValue);
		}

		return isMatched(tagValue, op, requestedValue);
	}

	/**
	 * A missing value fails every operator, including NOT_EQ, so "!=" never matches an absent tag
	 * or property.
	 */
	private boolean isMatched(final Object serverValue, final int op, final String requestedValue) {
		if (serverValue == null) {
			// If tag or property does not exist, then it is not a match.
			// Also, if there is a comparison with "", we will treat it as a valid comparison.
			return false;
		}

		// Number objects are compared through their string form, which compare parses again. For
		// example, Integer 8 becomes "8" and is then compared as a long.
		final String serverValueStr = serverValue.toString();

		if (op == EQ) {
			return isEqualMatched(serverValueStr, requestedValue);
		}

		if (op == NOT_EQ) {
			return !isEqualMatched(serverValueStr, requestedValue);
		}

		if (op == GT) {
			return isGreaterThanMatched(serverValueStr, requestedValue);
		}

		if (op == LT) {
			return isLessThanMatched(serverValueStr, requestedValue);
		}

		// GTE and LTE each make two compare calls and combine the results with OR.
		if (op == GTE) {
			return isEqualMatched(serverValueStr, requestedValue)
					|| isGreaterThanMatched(serverValueStr, requestedValue);
		}

		if (op == LTE) {
			return isEqualMatched(serverValueStr, requestedValue) || isLessThanMatched(serverValueStr, requestedValue);
		}

		if (op == CONTAINS) {
			// This check uses the original object rather than its string form, so only String
			// values can match. The substring test is case-sensitive.
			return isContainsMatched(serverValue, requestedValue);
		}

		// This is reached for any operator code other than the seven handled above.
		throw new UnexpectedOperatorInternalException();
	}

	private boolean isContainsMatched(final Object serverValue, final String requestedValue) {
		if (serverValue instanceof String) {
			return ((String) serverValue).contains(requestedValue);
		}

		// Only String support 'contains' for now.
		return false;
	}

	private boolean isEqualMatched(final String serverValue, final String requestedValue) {
		return compare(serverValue, requestedValue) == 0;
	}

	private boolean isGreaterThanMatched(final String serverValue, final String requestedValue) {
		return compare(serverValue, requestedValue) > 0;
	}

	private boolean isLessThanMatched(final String serverValue, final String requestedValue) {
		return compare(serverValue, requestedValue) < 0;
	}

	/**
	 * Compares the two values as longs if both parse as longs, otherwise as
	 * doubles if both parse as doubles, otherwise as strings.
	 *
	 * @param serverValue
	 * @param requestedValue
	 * @return result of comparison
	 */
	private int compare(final String serverValue, final String requestedValue) {
		// Longs are tried first so that large integers keep full precision. For example, "10"
		// against "9" gives 10 > 9, whereas string order would put "10" before "9".
		final Long requestedValueLong = toLong(requestedValue);
		final Long serverValueLong = toLong(serverValue);
		if ((requestedValueLong != null) && (serverValueLong != null)) {
			return serverValueLong.compareTo(requestedValueLong);
		}

		// This handles mixed forms. For example, "2.0" does not parse as a long, but both "2.0"
		// and "2" parse as 2.0, so they compare equal.
		final Double requestedValueDouble = toDouble(requestedValue);
		final Double serverValueDouble = toDouble(serverValue);
		log.debug("Eval double server value {}, requested value {}.", serverValueDouble, requestedValueDouble);
		if ((requestedValueDouble != null) && (serverValueDouble != null)) {
			return serverValueDouble.compareTo(requestedValueDouble);
		}

		// The fallback is lexicographic and case-sensitive. For example, "abc" against "abd" is
		// negative, and "B" sorts before "a".
		return serverValue.compareTo(requestedValue);
	}

	/**
	 * Any parse failure, including a value with a decimal point or exponent, yields null and does
	 * not propagate.
	 */
	private Long toLong(final String value) {
		try {
			return Long.parseLong(value);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Catching Exception also covers a null argument, which makes parseDouble throw
	 * NullPointerException. That case, too, is reported as "not a number".
	 */
	private Double toDouble(final String value) {
		try {
			return Double.parseDouble(value);
		} catch (final Exception e) {
			return null;
		}
	}
}
