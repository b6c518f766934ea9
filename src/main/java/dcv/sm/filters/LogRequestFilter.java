/*
 * Logs the method and absolute path of each request at info level, and at debug level adds the
 * request body. Reading the body consumes the entity stream, so getRequestBody replaces it with a
 * new stream over the same bytes for later readers. Any error while logging is caught and logged,
 * so it does not stop the request.
 */
package dcv.sm.filters;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;

/**
 * Logs each requests.
 */
@Slf4j
@Priority(10)
@LogRequest
public class LogRequestFilter implements ContainerRequestFilter {

    public void filter(ContainerRequestContext requestContext) throws IOException {
        logRequest(requestContext, log.isDebugEnabled());
    }

    /**
     * The debug flag is a parameter rather than being read here, so either branch can be driven
     * directly, as in tests.
     */
    @VisibleForTesting
    void logRequest(ContainerRequestContext requestContext, boolean isDebugEnabled) throws IOException {
        try {
            if (isDebugEnabled) {
                String requestBody = getRequestBody(requestContext);
                log.debug("Processing {} / {} / {}.",
                        requestContext.getMethod(), requestContext.getUriInfo().getAbsolutePath(), requestBody);
            } else {
                log.info("Processing {} / {}.",
                        requestContext.getMethod(), requestContext.getUriInfo().getAbsolutePath());
            }
        } catch (Exception e) {
            log.error("An exception occurred while logging the request.", e);
        }
    }

    /**
     * Extracts the request body in a String.
     *
     * @param requestContext The request context.
     * @return The request body.
     */
    private String getRequestBody(ContainerRequestContext requestContext) throws IOException {
        InputStream inputStream = requestContext.getEntityStream();
        // A missing entity stream is logged as an empty body, and the context is left unchanged.
        if (inputStream == null) {
            return "";
        }

        // UTF-8 is the fallback when there is no Content-Type header or when it names no charset.
        // For example, "application/json; charset=ISO-8859-1" is decoded with ISO-8859-1.
        Charset charset = Charsets.UTF_8;
        String contentTypeHeader = requestContext.getHeaderString(HttpHeaders.CONTENT_TYPE);
        if (!StringUtils.isBlank(contentTypeHeader)) {
            ContentType contentType = ContentType.parse(contentTypeHeader);
            if (contentType.getCharset() != null) {
                charset = contentType.getCharset();
            }
        }

        // We read all the content of the request here.
        byte[] inputStreamByteArray = IOUtils.toByteArray(inputStream);
        try {
            // The finally block restores the stream even if decoding throws, so the resource
            // method can still read the full body.
            return new String(inputStreamByteArray, charset);
        } finally {
            // We set back the stream with the newly read content.
            requestContext.setEntityStream(new ByteArrayInputStream(inputStreamByteArray));
        }
    }

}
