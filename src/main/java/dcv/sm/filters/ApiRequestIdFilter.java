/*
 * Brackets every request with a request ID from ApiRequestIdManager. A new ID is set before the
 * request is handled and is unset once the response is produced. Priority 1 places this among the
 * earliest request filters.
 */
package dcv.sm.filters;

import com.google.common.base.Preconditions;

import dcv.sm.api.ApiRequestIdManager;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

import lombok.extern.slf4j.Slf4j;

/**
 * Adds a DCV request ID to each API request. The goal is to improve logging by displaying which API request triggered what.
 */
@Slf4j
@Priority(1)
public class ApiRequestIdFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private final ApiRequestIdManager mApiRequestIdManager;

    @Inject
    public ApiRequestIdFilter(ApiRequestIdManager apiRequestIdManager) {
        Preconditions.checkArgument(apiRequestIdManager != null, "apiRequestIdManager is null.");
        mApiRequestIdManager = apiRequestIdManager;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        mApiRequestIdManager.setNewRequestId();
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        // Unsetting here stops one request's ID from remaining in place after its response.
        mApiRequestIdManager.unsetRequestId();
    }

}
