package dcv.sm.filters;

import dcv.sm.metrics.BrokerAPI;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.container.ContainerRequestContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to provide the API name of the called API.
 */
public class APINameGetter {

    /** API names. */
    private final Set<String> mApiNames = ConcurrentHashMap.newKeySet();

    public APINameGetter() {
        // Register API names.
        for (BrokerAPI api : BrokerAPI.values()) {
            mApiNames.add(buildApiName(api.getHttpMethod(), api.getPathPrefix()));
        }
    }

    /**
     * Returns the API name of the called API.
     *
     * @param requestContext The request context.
     * @return The optional API name.
     */
    public Optional<String> getAPIName(ContainerRequestContext requestContext) {
        if (requestContext.getUriInfo() == null || StringUtils.isBlank(requestContext.getUriInfo().getPath())) {
            return Optional.empty();
        }

        String path = requestContext.getUriInfo().getPath();

        // Clean up prefix and suffix slashes if present.
        int startIdx = 0;
        int endIdx = path.length();

        if (path.startsWith("/")) {
            startIdx = 1;
        }

        if (path.endsWith("/")) {
            endIdx = path.length() - 1;
        }

        if (endIdx < startIdx) {
            return Optional.empty();
        }

        path = path.substring(startIdx, endIdx);

        if (StringUtils.isBlank(path)) {
            return Optional.empty();
        }

        String apiName = buildApiName(requestContext.getMethod(), path);

        // If the API name is found, we return it immediately.
        if (mApiNames.contains(apiName)) {
            return Optional.of(apiName);
        }

        // Otherwise, we check specific APIs that don't use this pattern.

        if (BrokerAPI.GET_CONNECT_SESSION_DATA.getHttpMethod().equalsIgnoreCase(requestContext.getMethod()) &&
                path.startsWith(BrokerAPI.GET_CONNECT_SESSION_DATA.getPathPrefix())) {
            return Optional.of(buildApiName(
                    BrokerAPI.GET_CONNECT_SESSION_DATA.getHttpMethod(), BrokerAPI.GET_CONNECT_SESSION_DATA.getPathPrefix()));
        }

        return Optional.of(apiName);
    }

    /**
     * Builds an API name from a HTTP method and a path.
     *
     * @param method The HTTP method.
     * @param path The path.
     * @return The API name.
     */
    private String buildApiName(String method, String path) {
        return method.toLowerCase() + " " + path;
    }

}
