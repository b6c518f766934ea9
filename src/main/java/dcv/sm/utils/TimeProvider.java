package dcv.sm.utils;

import com.google.common.base.Ticker;

/**
 * Interface for providing time-related functionality
 */
public interface TimeProvider {

    /**
     * See {@link System#currentTimeMillis()}
     * @return system time in milliseconds
     */
    long currentTimeMillis();

    /**
     * See {@link Ticker}
     * @return ticker instance to use for getting the current time from the system
     */
    default Ticker ticker() {
        return Ticker.systemTicker();
    }
}
