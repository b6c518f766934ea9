/*
 * Shared string keys: session filter keys, request attribute names, topic names, component and DAO
 * identifiers, DCV server tag keys, configuration property names, token claim names and
 * persistence field names.
 */
package dcv.sm.utils;

/**
 * String constants used across the codebase.
 */
public final class StringConstants {

    /**
     * ConverterUtils matches the owner key exactly and removes the tag prefix from tag keys, so
     * "tag:env" filters on the tag "env".
     */
    public static final String OWNER_FILTER_KEY = "owner";
    public static final String TAG_PREFIX_FILTER_KEY = "tag:";

    public static final String API_REQUEST_ID = "apiRequestId";

    /**
     * Topic names. Each string is the shared identifier for its topic, so changing a value renames
     * that topic.
     */
    public static final String CONNECT_SESSION_ROTATION_TOPIC = "ConnectSessionKeysRotationTopic";
    public static final String AGENT_KEYS_ROTATION_TOPIC = "AgentKeysRotationTopic";
    public static final String AGENT_OAUTH2_CLIENTS_UPDATE_TOPIC = "AgentOAuth2ClientUpdateTopic";
    public static final String PORTAL_OAUTH2_CLIENTS_UPDATE_TOPIC = "PortalOAuth2ClientUpdateTopic";
    public static final String SOFTWARE_STATEMENT_UPDATE_TOPIC = "SoftwareStatementUpdateTopic";
    public static final String REGISTER_JWK_URL_TOPIC = "RegisterJwlUrlTopic";
    public static final String DELETE_JWK_URL_TOPIC = "DeleteJwlUrlTopic";
    public static final String AGENT_OAUTH2_CLIENT_DELETE_TOPIC = "AgentOAuth2ClientDeleteTopic";
    public static final String BROKER_AUTH_SERVER_KEYS_RENEWED_TOPIC = "BrokerAuthServerKeysRenewed";

    /**
     * Identifier strings for the portal and agent OAuth2 client DAOs, managers and authenticators,
     * one per role.
     */
    public static final String PORTAL_OAUTH2_CLIENT_DAO = "PortalOAuth2ClientDao";
    public static final String AGENT_OAUTH2_CLIENT_DAO = "AgentOAuth2ClientDao";
    public static final String PORTAL_OAUTH2_CLIENT_MANAGER = "PortalOAuth2ClientManager";
    public static final String PORTAL_OAUTH2_CLIENT_AUTHENTICATOR = "PortalOAuth2ClientAuthenticator";
    public static final String AGENT_OAUTH2_CLIENT_AUTHENTICATOR = "AgentOAuth2ClientAuthenticator";
    public static final String AGENT_OAUTH2_CLIENT_MANAGER = "AgentOAuth2ClientManager";

    /**
     * Identifiers for the DAOs that hold the agent, describe-next-token and connect-session key
     * pairs.
     */
    public static final String AGENT_KEY_PAIR_DAO = "AgentKeyPairDao";
    public static final String DESCRIBE_NEXT_TOKEN_KEY_PAIR_DAO = "DescribeTokenKeyPairDao";
    public static final String CONNECT_SESSION_KEY_PAIR_DAO = "ConnectSessionKeyPairDao";

    /**
     * Tag keys in the "dcv:" namespace. WINDOWS_OS_FAMILY is a value for the os-family tag, not a
     * key.
     */
    public static final String OS_FAMILY_TAG = "dcv:os-family";
    public static final String WINDOWS_OS_FAMILY = "windows";
    public static final String MAX_VIRTUAL_SESSIONS_TAG = "dcv:max-virtual-sessions";
    public static final String MAX_CONCURRENT_SESSIONS_PER_USER_TAG = "dcv:max-concurrent-sessions-per-user";

    public static final String BROKER_WORKING_PATH_PROPERTY = "WORKING_PATH";
    public static final String IGNITE_CONF_SYSTEM_VARIABLE = "ignite.config";

    /**
     * Claim names that carry the DCV session user and session id inside a token.
     */
    public static final String DCV_SESSION_TOKEN_USER_CLAIM = "dcvSessionUser";
    public static final String DCV_SESSION_TOKEN_ID_CLAIM = "dcvSessionId";

    public static final String NEXT_TOKEN_ATTRIBUTES_CLAIM = "nextTokenAttributes";

    public static final String OPEN_API_YAML_NAME = "dcv-session-manager-api.yaml";

    public static final String SESSION_SCREENSHOT_DATA_REGION = "SessionScreenshot";

    /**
     * Generic message returned to API callers in place of internal error details.
     */
    public static final String CUSTOMER_FACING_INTERNAL_ERROR = "An internal error occurred. Try again.";

    public static final String REQUEST_CLIENT_ID = "clientId";

    /**
     * Field names for the key and the value of persisted entries.
     */
    public static final String PERSISTENCE_KEY_NAME = "akey";
    public static final String PERSISTENCE_VALUE_NAME = "val";

    private StringConstants() {
        // Utility class, don't instantiate
    }

}
