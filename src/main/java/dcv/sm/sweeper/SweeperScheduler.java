/*
 * Runs each registered sweeper on its own single-thread scheduled executor at a fixed rate, after
 * a randomized start delay taken from the broker configuration. Every executor is kept in a shared
 * list, and shutdown stops them all. Both public methods are synchronized, so scheduling and
 * shutdown never touch the list at the same time.
 */
package dcv.sm.sweeper;

import static com.google.common.base.Preconditions.checkArgument;

import dcv.sm.BrokerConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Sweeper scheduler is configured to schedule sweepers.
 * Upon shutdown, it shuts down all scheduled sweepers.
 *
 */
@Slf4j
public class SweeperScheduler {
    // List of ExecutorService to be able to shutdown them later
    private final List<ExecutorService> services = new ArrayList<>();
    /**
     * Supplies the base sweeper start delay.
     */
    private final BrokerConfiguration mBrokerConfiguration;

    @Inject
    public SweeperScheduler(final BrokerConfiguration brokerConfiguration) {
        checkArgument(brokerConfiguration != null, "brokerConfiguration is null");
        mBrokerConfiguration = brokerConfiguration;
    }

    public synchronized void schedule(final Sweeper sweeper,
                                      final Duration period) {
        // Each sweeper gets its own thread, so one sweeper's runs never overlap. At a fixed rate,
        // a slow run delays the next run instead of overlapping it.
        final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
        final long delay = getStartDelayInMillis();
        service.scheduleAtFixedRate(
                () -> {
                    // Exceptions must be caught here, because scheduleAtFixedRate cancels all
                    // later runs once a task throws.
                    try {
                        sweeper.sweep();
                    } catch (Exception e) {
                        log.error("An error occurred while executing " + sweeper.getClass().getSimpleName(), e);
                    }
                }, delay, period.toMillis(), TimeUnit.MILLISECONDS);
        services.add(service);
        log.info("Scheduled sweeper {}. Period {}ms. Delay {}ms.",
                sweeper.getClass().getSimpleName(), period.toMillis(), delay);
    }

    // Configured start delay plus a random extra of up to the same amount
    private long getStartDelayInMillis() {
        final long startDelayMillis = mBrokerConfiguration.getSweeperStartDelay().toMillis();
        // Masking with Long.MAX_VALUE clears the sign bit, so the random value is never negative
        // and the modulo below stays non-negative.
        final long aLongPositiveNumber = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
        // A zero delay returns 0 directly, which avoids a modulo by zero. For example, a 1000 ms
        // configured delay yields a value from 1000 to 1999 ms.
        return startDelayMillis == 0 ? 0 : startDelayMillis + (aLongPositiveNumber % startDelayMillis);
    }

    /**
     * shutdown lets a running sweep finish but stops further runs. The executors stay in the list
     * afterwards.
     */
    public synchronized void shutdown() {
        services.forEach(ExecutorService::shutdown);
        log.info("Sweepers shut down.");
    }
}
