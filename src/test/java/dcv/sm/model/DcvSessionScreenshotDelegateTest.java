/*
 * Checks that DcvSessionScreenshotDelegate, once set on a parsed GetScreenshotResponse, keeps the
 * image data out of the response's toString while the session id still prints, and that setters on
 * the wrapper write through to the screenshot it wraps.
 */
package dcv.sm.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import dcv.sm.js2p.GetScreenshotResponse;

import org.junit.jupiter.api.Test;

class DcvSessionScreenshotDelegateTest {

    @Test
    void hidesTheImageDataOfTheLoggedResponseAndWritesThroughToTheScreenshot() throws Exception {
        GetScreenshotResponse response = new ObjectMapper().readValue("{\"requestId\": \"b$$r1\", \"result\": {\"success\": true},"
                + " \"dcvSessionScreenshot\": {\"sessionId\": \"s1\", \"imageData\": \"SECRETIMAGEDATA\", \"imageFormat\": \"png\"}}",
                GetScreenshotResponse.class);
        var screenshot = response.getDcvSessionScreenshot();

        // From here on the response's getter returns the wrapper, so the setter on the next line
        // goes through the delegate and not straight to the parsed object.
        response.setDcvSessionScreenshot(new DcvSessionScreenshotDelegate(screenshot));
        response.getDcvSessionScreenshot().setCreationTime("42");

        assertFalse(response.toString().contains("SECRETIMAGEDATA"), response.toString());
        assertTrue(response.toString().contains("s1"), response.toString());
        // The parsed object is read, not the wrapper, so this shows the delegate's setter wrote
        // through to it.
        assertEquals("42", screenshot.getCreationTime());
    }
}
