/*
 * Shared numeric limits: caps on the number of items a single request may carry, maximum lengths
 * for session ids, session names, Windows user names and domains, and lower bounds for screenshot
 * dimensions.
 */
package dcv.sm.utils;

/**
 * Numeric constants used across the codebase.
 */
public final class MagicNumbers {

    public static final int MAX_RESULTS_HIGHER_VALUE = 1000;
    public static final int MAX_SESSION_IDS_HIGHER_VALUE = 1000;
    public static final int MAX_FILTERS = 1000;
    public static final int MAX_SESSIONS_TO_DELETE = 100;
    public static final int MAX_SESSION_PERMISSIONS_TO_UPDATE = 100;
    public static final int MAX_SESSIONS_TO_CREATE = 100;
    public static final int SESSION_ID_MAX_LENGTH = 128;
    public static final int MAX_SESSION_SCREENSHOTS_TO_GET = 5;
    public static final int MAX_SERVER_IDS_HIGHER_VALUE = 1000;
    public static final int MAX_SERVERS_TO_OPEN_CLOSE = 100;
    public static final int DCV_SESSION_NAME_MAX_LENGTH = 256;
    public static final int WINDOW_USERNAME_MAX_LENGTH = 20;
    public static final int WINDOWS_DOMAIN_MAX_LENGTH = 15;

    /**
     * Lower bounds for the requested screenshot maximum height and width. These are long, unlike
     * the int limits above.
     */
    public static final long SCREENSHOT_MAX_HEIGHT_MIN = 1;
    public static final long SCREENSHOT_MAX_WIDTH_MIN = 1;

    private MagicNumbers() {
        // Utility class, don't instantiate
    }
}
