/*
 * Checks that the ObjectMapper from JacksonConfig writes a Session with its date as RFC 3339 text
 * in UTC with milliseconds, leaves out null fields, and reads the JSON back into an equal Session.
 */
package io.swagger.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.model.Session;

import java.util.Date;

import org.junit.jupiter.api.Test;

class JacksonConfigTest {

    @Test
    void datesAreRfc3339InUtcAndNullsLeftOut() throws Exception {
        final ObjectMapper mapper = new JacksonConfig().getContext(Session.class);
        final Session session = new Session();
        session.setId("session1");
        // 1620123630123 ms since the epoch is 2021-05-04T10:20:30.123Z, the value the expected
        // JSON holds.
        session.setCreationTime(new Date(1620123630123L));

        final String json = mapper.writeValueAsString(session);

        assertEquals("{\"Id\":\"session1\",\"CreationTime\":\"2021-05-04T10:20:30.123Z\"}", json);
        // Reading the JSON back must give an equal Session, so the date format is accepted on
        // input too.
        assertEquals(session, mapper.readValue(json, Session.class));
    }
}
