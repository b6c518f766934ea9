package dcv.sm.dao;

import dcv.sm.js2p.DcvSessionScreenshot;

/**
 * Interface to DcvSessionScreenshot table
 */
public interface DcvSessionScreenshotDao extends Dao<DcvSessionScreenshot> {

    /**
     * Update session's thumbnail
     *
     * @param dcvSessionScreenshot the session to update
     */
    void updateSessionScreenshot(DcvSessionScreenshot dcvSessionScreenshot);
}
