/*
 * Contract for fetching session screenshots: receives the list of requests and the caller's
 * security context and returns the HTTP response.
 */
package io.swagger.api;

import io.swagger.model.GetSessionScreenshotRequestData;

import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public interface GetSessionScreenshotsApiService {
    Response getSessionScreenshots(List<GetSessionScreenshotRequestData> body,SecurityContext securityContext)
        throws NotFoundException;
}
