/*
 * Times matched broker API calls and reports each duration to BrokerApiStats. The request pass
 * looks up the BrokerAPI for the HTTP method and path, then stores it and a start timestamp as
 * request properties. The response pass reads both back and records nothing when either is absent,
 * as happens for paths that no BrokerAPI matches.
 */
package dcv.sm.filters;

import com.google.common.base.Preconditions;

import dcv.sm.metrics.BrokerAPI;
import dcv.sm.metrics.BrokerApiStats;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

import lombok.extern.slf4j.Slf4j;

/**
 * Gets the API stats at every request.
 */
@Slf4j
public class ApiMetricsLoggerFilter implements ContainerRequestFilter, ContainerResponseFilter {

    /** The API. */
    private static final String API_PROPERTY = "dcv_broker_api";
    /** The API start time property. */
    private static final String API_START_PROPERTY = "dcv_broker_api_start";
    private final BrokerApiStats mBrokerApiStats;

    @Inject
    public ApiMetricsLoggerFilter(BrokerApiStats brokerApiStats) {
        Preconditions.checkArgument(brokerApiStats != null, "brokerApiStats is null.");
        mBrokerApiStats = brokerApiStats;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext) {
        BrokerAPI api = getAPI(requestContext);
        if (api == null) {
            if (requestContext.getUriInfo() != null) {
                log.debug("No API stats recording for {}.", requestContext.getUriInfo().getPath());
            }
            return;
        }

        log.info("called API {}.", api.getApiNameHumanReadable());
        requestContext.setProperty(API_PROPERTY, api);
        requestContext.setProperty(API_START_PROPERTY, System.currentTimeMillis());
    }

    /**
     * Returns the first BrokerAPI, in enum order, whose HTTP method matches case-insensitively and
     * whose prefix starts the path. It returns null when none matches or when the URI info or path
     * is missing.
     */
    private BrokerAPI getAPI(final ContainerRequestContext requestContext) {
        if (requestContext.getUriInfo() == null || requestContext.getUriInfo().getPath() == null) {
            return null;
        }

        String path = requestContext.getUriInfo().getPath();
        // The leading slash is dropped before prefix matching, so a path of "/x/1" is compared as
        // "x/1".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        for (BrokerAPI api : BrokerAPI.values()) {
            if (api.getHttpMethod().equalsIgnoreCase(requestContext.getMethod()) && path.startsWith(api.getPathPrefix())) {
                return api;
            }
        }

        return null;
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        BrokerAPI api = (BrokerAPI) requestContext.getProperty(API_PROPERTY);
        Long start = (Long) requestContext.getProperty(API_START_PROPERTY);
        if (api == null || start == null) {
            log.debug("No api property found in request context.");
            return;
        }

        // Elapsed wall-clock milliseconds since the request pass; for example, a start of 1000 and
        // an end of 1250 records 250.
        long took = System.currentTimeMillis() - start;
        mBrokerApiStats.addAPIRequest(api, took);
        log.debug("API '{}' took {}ms.", api.getApiNameHumanReadable(), took);
    }

}
