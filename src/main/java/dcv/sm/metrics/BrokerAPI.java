package dcv.sm.metrics;

/**
 * Enumeration of the broker APIs.
 */
public enum BrokerAPI
{
    //CHECKSTYLE:OFF - do not format
    DESCRIBE_SESSIONS("describeSessions", "post", "Describe Sessions"),
    DELETE_SESSION("deleteSessions", "post", "Delete Sessions"),
    CREATE_SESSIONS("createSessions", "post", "Create Sessions"),
    GET_CONNECT_SESSION_DATA("sessionConnectionData", "get", "Get Session Connection Data"),
    UPDATE_SESSION_PERMISSIONS("sessionPermissions", "put", "Update Session Permissions"),
    GET_SESSION_SCREENSHOTS("getSessionScreenshots", "post", "Get Session Screenshots"),
    DESCRIBE_SERVERS("describeServers", "post", "Describe Servers"),
    OPEN_SERVERS("openServers", "post", "Open Servers"),
    CLOSE_SERVERS("closeServers", "post", "Close Servers");
    //CHECKSTYLE:ON

    private final String mPathPrefix;
    private final String mHttpMethod;
    private final String mApiNameHumanReadable;

    /**
     * Parameterised constructor
     *
     * @param pathPrefix           Root URL path mapping.
     * @param httpMethod           the http method name (lower case).
     * @param apiNameHumanReadable Human readable API for the system admin.
     *
     */
    BrokerAPI(String pathPrefix,String httpMethod,String apiNameHumanReadable)
    {
        mPathPrefix = pathPrefix;
        mHttpMethod = httpMethod;
        mApiNameHumanReadable = apiNameHumanReadable;
    }

    /**
     * Get the API's root URL path mapping.
     *
     * @return String The API's root URL path mapping.
     */
    public String getPathPrefix()
    {
        return mPathPrefix;
    }

    /**
     * Get the HTTP method used to call the API.
     *
     * @return String The API's HTTP method.
     */
    public String getHttpMethod()
    {
        return mHttpMethod;
    }

    /**
     * Get the API name human readable to use in metrics.
     *
     * @return String The API name human readable.
     */
    public String getApiNameHumanReadable()
    {
        return mApiNameHumanReadable;
    }
}
