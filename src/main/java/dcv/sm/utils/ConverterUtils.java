/*
 * Converts between API shapes and internal types: filter key-value pairs into a SessionFilter,
 * strings into boxed numbers, tags between the swagger KeyValuePair and generated Tag forms, and
 * paging tokens to and from Base64. The number parsers log and return null instead of throwing.
 * encodeMap and decodeMap round-trip a whole string map through JSON via JsonUtils, while
 * encodeString and decodeString carry only the lastId value. Agent errors become a failure-reason
 * description.
 */
package dcv.sm.utils;

import static dcv.sm.utils.StringConstants.OWNER_FILTER_KEY;
import static dcv.sm.utils.StringConstants.TAG_PREFIX_FILTER_KEY;

import dcv.sm.dao.NextTokenAttributesBuilder;
import dcv.sm.exceptions.OwnerFilterDefinedMultipleTimesException;
import dcv.sm.exceptions.UnknownFilterException;
import dcv.sm.js2p.Tag;
import dcv.sm.model.AgentError;
import dcv.sm.model.SessionFilter;

import io.swagger.model.KeyValuePair;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility functions related to the conversion
 */
@Slf4j
public final class ConverterUtils {

    private ConverterUtils() {
        // NOOP
    }

    /**
     * A null list returns a SessionFilter with nothing set. Filter entries that are null, or that
     * have a null key or value, are ignored rather than rejected.
     */
    public static SessionFilter convertToSessionFilters(final List<KeyValuePair> filterList) {

        // Tracks whether owner was already seen, so a second owner is rejected even when both
        // values are equal.
        boolean ownerInFilters = false;

        final SessionFilter sessionFilter = new SessionFilter();

        if (filterList != null) {

            for (final KeyValuePair filter : filterList) {

                // Skip null filters and filters with a null key or value
                if (filter == null) {
                    continue;
                }

                final String key = filter.getKey();
                final String value = filter.getValue();

                if (key == null || value == null) {
                    continue;
                }

                if (OWNER_FILTER_KEY.equals(key)) {
                    if (ownerInFilters) {
                        throw new OwnerFilterDefinedMultipleTimesException();
                    }
                    sessionFilter.setOwner(value);
                    ownerInFilters = true;
                } else if (key.startsWith(TAG_PREFIX_FILTER_KEY)) {

                    final KeyValuePair tag = new KeyValuePair();
                    // The prefix is cut off by length, so "tag:env" with value "prod" becomes a
                    // tag with key "env" and value "prod".
                    tag.setKey(key.substring(TAG_PREFIX_FILTER_KEY.length()));
                    tag.setValue(value);
                    sessionFilter.getTagList().add(tag);

                } else {
                    // Any other key aborts the whole conversion, and the partly filled filter is
                    // discarded.
                    throw new UnknownFilterException("The filter " + filter.getKey() + " is unknown.", filter.getKey());
                }
            }
        }

        return sessionFilter;
    }


    /**
     * Returns null instead of throwing on null or unparsable input. For example, "12a" or " 5"
     * (parseLong does not trim) gives null and a warning, so callers must check for null.
     */
    public static Long buildLongFrom(String str) {

        if (str == null) {
            log.warn("Cannot build a long from a null string");
            return null;
        }

        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            log.warn("{} is not a parsable long: {}", str, e.getMessage());
            return null;
        }
    }

    /**
     * Same contract as buildLongFrom. Values beyond int range, such as "3000000000", fail to parse
     * and give null.
     */
    public static Integer buildIntegerFrom(String str) {

        if (str == null) {
            log.warn("Cannot build an integer from a null string");
            return null;
        }

        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            log.warn("{} is not a parsable int: {}", str, e.getMessage());
            return null;
        }
    }

    /**
     * Unlike the long and int parsers, parseFloat trims whitespace and accepts forms such as
     * "1e3", "NaN" and "Infinity", so these return values rather than null.
     */
    public static Float buildFloatFrom(String str) {
        if (str == null) {
            log.warn("Cannot build a float from a null string");
            return null;
        }

        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            log.warn("{} is not a parsable float: {}", str, e.getMessage());
            return null;
        }
    }

    /**
     * A null list gives an empty list. The elements must be non-null, because buildTagFrom
     * dereferences each one.
     */
    public static List<KeyValuePair> buildTagsFrom(final List<Tag> tags) {
        final List<KeyValuePair> resultList = new ArrayList<>();
        if (tags != null) {
            tags.forEach(generatedTag -> resultList.add(buildTagFrom(generatedTag)));
        }
        return resultList;
    }

    public static List<Tag> buildGeneratedTagsFrom(List<KeyValuePair> tags) {
        List<Tag> resultList = new ArrayList<>();
        if (tags != null) {
            tags.forEach(tag -> resultList.add(buildGeneratedTagFrom(tag)));
        }
        return resultList;
    }

    /**
     * The Tag's name becomes the key and its value stays the value. buildGeneratedTagFrom performs
     * the reverse mapping.
     */
    public static KeyValuePair buildTagFrom(final Tag generatedTag) {
        final KeyValuePair tag = new KeyValuePair();
        tag.setValue(generatedTag.getValue());
        tag.setKey(generatedTag.getName());
        return tag;
    }

    public static Tag buildGeneratedTagFrom(KeyValuePair requestedTag) {
        Tag tag = new Tag();
        tag.setValue(requestedTag.getValue());
        tag.setName(requestedTag.getKey());
        return tag;
    }

    /**
     * The token is Base64 of the UTF-8 lastId string alone. Decoding rebuilds an attribute map
     * holding only that id, and malformed Base64 makes the decoder throw IllegalArgumentException.
     */
    public static Map<String, String> decodeString(final String toDecode) {
        return new NextTokenAttributesBuilder().withLastId(new String(Base64.getDecoder().decode(toDecode), Charset.forName("UTF-8"))).build();
    }

    public static String encodeString(final Map<String, String> toEncode) {
        // Only the "lastId" entry is encoded and every other entry is dropped. If the key is
        // absent, get returns null and getBytes throws NullPointerException.
        return Base64.getEncoder().encodeToString(toEncode.get("lastId").getBytes(Charset.forName("UTF-8")));
    }

    public static String encodeMap(Map<String, String> toEncode) {
        // The whole map becomes pretty-printed JSON before Base64, and decodeMap reverses both
        // steps.
        return Base64.getEncoder().encodeToString(JsonUtils.toJsonString(toEncode).getBytes(StandardCharsets.UTF_8));
    }

    public static Map<String, String> decodeMap(final String toDecode) {
        return JsonUtils.toStringMap(new String(Base64.getDecoder().decode(toDecode), StandardCharsets.UTF_8));
    }

    /**
     * Starts from the generic internal-error description. Only the three listed error types
     * replace it, and only DCV_CLI_ERROR includes the agent's own description text. A null error
     * or any other type keeps the default.
     */
    public static String buildFailureReasonFromAgentError(dcv.sm.js2p.Error error) {

        String failureReason;

        failureReason = AgentError.INTERNAL_ERROR.getDescription();

        if (error != null) {

            if (error.getErrorType() == dcv.sm.js2p.Error.ErrorType.DCV_NOT_RUNNING) {
                failureReason = AgentError.DCV_NOT_RUNNING.getDescription();
            } else if (error.getErrorType() == dcv.sm.js2p.Error.ErrorType.DCV_VERSION_NOT_SUPPORTED) {
                failureReason = AgentError.DCV_VERSION_NOT_SUPPORTED.getDescription();
            } else if (error.getErrorType() == dcv.sm.js2p.Error.ErrorType.DCV_CLI_ERROR) {
                failureReason = AgentError.DCV_CLI_ERROR.getDescription(error.getDescription());
            }
        }

        return failureReason;
    }

    /**
     * Returns null if string is blank
     *
     * @param string the string to check
     * @return the string as the input, except null if it was blank
     */
    public static String nullIfBlank(String string) {
        return StringUtils.isNotBlank(string) ? string : null;
    }
}
