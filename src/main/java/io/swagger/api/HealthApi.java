/*
 * Answers GET /health with 200 when the broker can write and delete a file in its home folder and
 * clear a key from the health-check cache, and with 500 otherwise. health runs both probes only
 * when more than the configured minimum duration has passed since the last fully successful run;
 * inside that window it answers 200 at once. Probe file names and cache keys come from
 * per-instance random UUIDs plus a counter suffix, so they differ between calls and between
 * instances. Any exception from a probe is logged and becomes a 500.
 */
package io.swagger.api;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.HealthCheckDao;
import dcv.sm.filters.LogRequest;
import dcv.sm.utils.IOUtils;

import io.swagger.application.AllowGetBaseApi;

import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Path("/health")
public class HealthApi extends AllowGetBaseApi {
    /**
     * Bounds the counter, so suffixes run from 1 to 1000 and then restart at 1.
     */
    private static final int MAX_COUNTS = 1000;

    private final AtomicInteger mCounter = new AtomicInteger(0);
    private final String mCacheKey;
    private final String mDestinationPath;
    private final HealthCheckDao mHealthCheckDao;
    private final BrokerConfiguration mBrokerConfiguration;
    /**
     * Starts at 0, so the first request probes; volatile so that concurrent requests see the
     * latest success time.
     */
    private volatile long lastSuccessfulHealthCheckMillis = 0;

    @Inject
    public HealthApi(final BrokerConfiguration brokerConfiguration, final HealthCheckDao healthCheckDao) {
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(healthCheckDao != null, "healthTestDao is null.");

        mHealthCheckDao = healthCheckDao;
        final String testFilename = "health-test-" + UUID.randomUUID();
        mDestinationPath = Paths.get(brokerConfiguration.getBrokerHomePath().toString(), testFilename).toString();
        mCacheKey = UUID.randomUUID().toString();
        mBrokerConfiguration = brokerConfiguration;
    }

    @GET
    @LogRequest
    public Response health() {
        try {
            final long minSuccessfulHealthChecksMillis = mBrokerConfiguration.getMinHealthCheckAfterSuccessDuration().toMillis();
            // Example: with a 30 s minimum and a success 10 s ago, 10000 > 30000 is false, so the
            // probes are skipped and 200 is returned.
            if (System.currentTimeMillis() - lastSuccessfulHealthCheckMillis > minSuccessfulHealthChecksMillis) {
                if (!testFileSystem()) {
                    return buildErrorResponse();
                }

                if (!testCache()) {
                    return buildErrorResponse();
                }

                // Updated only after both probes pass, so after a failure the next request probes
                // again.
                lastSuccessfulHealthCheckMillis = System.currentTimeMillis();
            }
        } catch (Exception e) {
            log.error("An error occurred with testing server health.", e);
            return buildErrorResponse();
        }

        log.info("Server is healthy.");
        return Response.ok().build();
    }

    private Response buildErrorResponse() {
        log.error("Server is not healthy.");
        return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }

    private boolean testFileSystem() {
        final java.nio.file.Path destinationPath = buildDestinationPath();
        IOUtils.createSecureFileDeleteIfExists(destinationPath, "health-test".getBytes(), mBrokerConfiguration.getTempFolderPath());
        log.debug("Health api file {} created.", destinationPath);

        // File.delete reports failure by returning false rather than throwing, so a failed delete
        // becomes a false result; exceptions from file creation propagate to health's catch.
        final boolean success = destinationPath.toFile().delete();
        log.debug("Health api file {} deleted.", destinationPath);

        if (!success) {
            log.error("Could not delete heath api file {},", destinationPath);
        }

        return success;
    }

    private boolean testCache() {
        final String cacheKey = buildCacheKey();
        // Clearing the key first means that a value found afterwards shows the remove had no
        // effect.
        mHealthCheckDao.remove(cacheKey);

        final Optional<String> value = mHealthCheckDao.get(cacheKey);
        if (value.isPresent()) {
            log.error("Key {} found in cache {} after removal. Not expected.", cacheKey, mHealthCheckDao.getClass());
            return false;
        }

        // The added value is not read back, so success here means the removal was observed and add
        // and remove returned normally.
        mHealthCheckDao.add(cacheKey, "test-value");
        mHealthCheckDao.remove(cacheKey);

        return true;
    }

    private java.nio.file.Path buildDestinationPath() {
        final int count = getCount();
        return Paths.get(mDestinationPath + count);
    }

    private String buildCacheKey() {
        final int count = getCount();
        return mCacheKey + count;
    }

    private int getCount() {
        // Trace: at 999 it returns 999 and keeps counting; at 1000 it returns 1000 and resets the
        // counter to 0, so the next call returns 1.
        final int count = mCounter.incrementAndGet();

        if (count >= MAX_COUNTS) {
            mCounter.set(0);
        }

        return count;
    }
}
