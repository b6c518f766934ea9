/*
 * Keeps the current API request id in the SLF4J MDC under the key "apiRequestId", so log lines on
 * the same thread can carry it. New ids are random UUID strings. The MDC is per thread, so an id
 * stays on that thread until it is replaced or unsetRequestId removes it.
 */
package dcv.sm.api;

import com.google.common.base.Preconditions;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public class ApiRequestIdManager {

    public void setNewRequestId() {
        String apiRequestId = UUID.randomUUID().toString();
        MDC.put("apiRequestId", apiRequestId);
    }

    public String setNewRequestIdAndGet() {
        String apiRequestId = UUID.randomUUID().toString();
        MDC.put("apiRequestId", apiRequestId);
        return apiRequestId;
    }

    /**
     * Returns null when no id has been set on this thread.
     */
    public String getRequestId() {
        return MDC.get("apiRequestId");
    }

    public void setRequestId(String apiRequestId) {
        // Null or blank ids are rejected with IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(apiRequestId));
        MDC.put("apiRequestId", apiRequestId);
    }

    public void unsetRequestId() {
        MDC.remove("apiRequestId");
    }
}
