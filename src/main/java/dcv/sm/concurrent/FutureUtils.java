/*
 * Waits on a list of futures under one shared deadline and turns each outcome into an Optional.
 * getFromFutures computes one absolute cutoff from the injected time provider and passes it to
 * getFromFuture for each future in order, so later futures get only the time left. Failures,
 * timeouts and interrupts yield empty results.
 */
package dcv.sm.concurrent;

import com.google.common.base.Preconditions;

import dcv.sm.utils.TimeProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FutureUtils {

    private final TimeProvider mTimeProvider;

    @Inject
    public FutureUtils(final TimeProvider timeProvider) {
        Preconditions.checkArgument(timeProvider != null, "timeProvider is null.");
        mTimeProvider = timeProvider;
    }

    public <T> List<Optional<T>> getFromFutures(final List<Future<T>> futures,
                                                final Duration timeout) {
        Preconditions.checkArgument(futures != null, "futures is null.");
        Preconditions.checkArgument(timeout != null, "timeout is null.");

        final List<Optional<T>> result = new ArrayList<>(futures.size());

        // For example, a 500 ms timeout at time 1000 gives cutoff 1500; if the first get returns
        // at 1300, the next waits at most 200 ms.
        final long cutoffMillis = mTimeProvider.currentTimeMillis() + timeout.toMillis();

        for (final Future<T> future : futures) {
            result.add(getFromFuture(future, cutoffMillis));
        }

        return result;
    }

    public <T> Optional<T> getFromFuture(final Future<T> future, final long cutoffMillis) {
        Preconditions.checkArgument(future != null, "future is null.");
        Preconditions.checkArgument(cutoffMillis >= 0, "cutoffMillis is negative.");

        try {
            // The clamp to 0 makes a passed cutoff poll once instead of waiting a negative time; a
            // null value also becomes empty.
            final T obj = future.get(
                    Math.max(0, cutoffMillis - mTimeProvider.currentTimeMillis()),
                    TimeUnit.MILLISECONDS);
            return Optional.ofNullable(obj);
        } catch (final InterruptedException | ExecutionException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
            }
            log.debug("Future get interrupted.", e);
            return Optional.empty();
        }
    }
}
