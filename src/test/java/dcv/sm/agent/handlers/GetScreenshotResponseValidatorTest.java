/*
 * Runs GetScreenshotResponseValidator over agent screenshot responses built from JSON rows and
 * checks the accept or refuse result for each row. The rows show that a failed result needs no
 * screenshot. A successful result needs a screenshot with a session id, non-blank image data, a
 * format and a numeric creation time that is not negative. Each row is parsed into
 * GetScreenshotResponse by Jackson before validation, so the rows also exercise how missing fields
 * arrive as nulls.
 */
package dcv.sm.agent.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import dcv.sm.js2p.GetScreenshotResponse;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class GetScreenshotResponseValidatorTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Each row is an agent response (single quotes for double quotes): the result, then the screenshot.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
        "valid screenshot            | true  | 'result': {'success': true}, 'dcvSessionScreenshot': {'sessionId': 's1', 'imageData': 'aGk=', 'imageFormat': 'jpeg', 'creationTime': '0'}",
        "failure without screenshot  | true  | 'result': {'success': false, 'error': {'errorType': 'OTHER'}}",
        "no result                   | false | 'dcvSessionScreenshot': {'sessionId': 's1'}",
        "no success flag             | false | 'result': {}",
        "success without screenshot  | false | 'result': {'success': true}",
        "no session id               | false | 'result': {'success': true}, 'dcvSessionScreenshot': {'imageData': 'aGk=', 'imageFormat': 'png', 'creationTime': '1'}",
        "no image data               | false | 'result': {'success': true}, 'dcvSessionScreenshot': {'sessionId': 's1', 'imageData': ' ', 'imageFormat': 'png', 'creationTime': '1'}",
        "no image format             | false | 'result': {'success': true}, 'dcvSessionScreenshot': {'sessionId': 's1', 'imageData': 'aGk=', 'creationTime': '1'}",
        "no creation time            | false | 'result': {'success': true}, 'dcvSessionScreenshot': {'sessionId': 's1', 'imageData': 'aGk=', 'imageFormat': 'png'}",
        "creation time not a number  | false | 'result': {'success': true}, 'dcvSessionScreenshot': {'sessionId': 's1', 'imageData': 'aGk=', 'imageFormat': 'png', 'creationTime': 'now'}",
        "negative creation time      | false | 'result': {'success': true}, 'dcvSessionScreenshot': {'sessionId': 's1', 'imageData': 'aGk=', 'imageFormat': 'png', 'creationTime': '-1'}",
    })
    void isValid(String name, boolean expected, String fields) throws Exception {
        // The fields are wrapped with the request id first, then every single quote becomes a
        // double quote, so the rows stay readable inside the CSV source. For example, 'result': {}
        // becomes the JSON object with requestId b$$r1 and an empty result.
        GetScreenshotResponse response = MAPPER.readValue(
                ("{'requestId': 'b$$r1', " + fields + "}").replace('\'', '"'), GetScreenshotResponse.class);

        // A new validator is built for each row, so no row depends on another; the name column
        // only labels the test.
        assertEquals(expected, new GetScreenshotResponseValidator().isValid(response));
    }
}
