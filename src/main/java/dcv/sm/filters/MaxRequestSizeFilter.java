/*
 * Rejects requests by their Content-Length header before they reach the resource. A missing header
 * gives 411, a value that does not parse as a long gives 400, and a value above the configured
 * body maximum gives 403. A length equal to the maximum is allowed.
 */
package dcv.sm.filters;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import lombok.extern.slf4j.Slf4j;

/**
 * Filter to configure the maximum request size.
 */
@Slf4j
@MaxRequestSize
@Priority(1)
public class MaxRequestSizeFilter implements ContainerRequestFilter {

    private final BrokerConfiguration mBrokerConfiguration;

    @Inject
    public MaxRequestSizeFilter(BrokerConfiguration brokerConfiguration) {
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        mBrokerConfiguration = brokerConfiguration;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // Only the header's presence is checked here, so a header with an empty or non-numeric
        // value falls through to the parse below.
        if (!hasContentLength(requestContext)) {
            log.info("Request {} {} has no content length header. Aborting.", requestContext.getMethod(),
                    requestContext.getUriInfo().getAbsolutePath());
            requestContext.abortWith(Response.status(Status.LENGTH_REQUIRED).build());
            return;
        }

        Long contentLength = getContentLength(requestContext);
        log.debug("Request {} {} has size of {} bytes.",
                requestContext.getMethod(), requestContext.getUriInfo().getAbsolutePath(), contentLength);

        // A null here means parsing failed. For example, "abc" ends as 400, while "2048" against a
        // 1024-byte limit ends as 403.
        if (contentLength == null) {
            log.info("Could not get content length header. Aborting.");
            requestContext.abortWith(Response.status(Status.BAD_REQUEST).build());
        } else if (contentLength > mBrokerConfiguration.getRequestBodyMaxSizeBytes()) {
            log.info("Request {} {} is more than {} bytes. Aborting.",
                    requestContext.getMethod(), requestContext.getUriInfo().getAbsolutePath(),
                    mBrokerConfiguration.getRequestBodyMaxSizeBytes());
            // abortWith ends processing with this response in place of the resource method.
            requestContext.abortWith(Response.status(Status.FORBIDDEN).build());
        }
    }

    /**
     * Parses the first Content-Length value. Any failure, including a missing value, is logged and
     * turned into null rather than thrown.
     */
    private Long getContentLength(ContainerRequestContext requestContext) {
        try {
            String contentLength = requestContext.getHeaders().getFirst(HttpHeaders.CONTENT_LENGTH);
            return Long.parseLong(contentLength);
        } catch (Exception e) {
            log.error("An error occurred while getting {} header: {}.", HttpHeaders.CONTENT_LENGTH, e.getMessage());
            return null;
        }
    }

    private boolean hasContentLength(ContainerRequestContext requestContext) {
        return requestContext.getHeaders().containsKey(HttpHeaders.CONTENT_LENGTH);
    }

}
