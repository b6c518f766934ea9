package dcv.sm.model;

import lombok.Value;

/**
 * Session counts of a dcv server, as reported by its agent.
 */
@Value
public class DcvServerStatistics {

    long consoleSessionCount;
    long virtualSessionCount;
}
