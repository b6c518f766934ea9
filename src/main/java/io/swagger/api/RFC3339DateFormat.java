package io.swagger.api;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The RFC 3339 format of the dates in the api json, in UTC with milliseconds: 2021-05-04T10:20:30.123Z.
 */
public class RFC3339DateFormat extends SimpleDateFormat {

    public RFC3339DateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
